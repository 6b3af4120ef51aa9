/*
 * Empty class that MainApplication passes to ACRA as its build-config class.
 */
package com.melvimex.ggwin.app;

public final class AppBuildConfig {
}
