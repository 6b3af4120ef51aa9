/*
 * Stand-in for the Android framework's hidden com.android.internal.util.Predicate, which ACRA 4.x
 * (org.acra.util.IOUtils) implements and which the Robolectric SDK 35 host lacks. Test host only.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
