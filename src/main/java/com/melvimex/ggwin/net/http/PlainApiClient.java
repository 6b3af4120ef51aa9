/*
 * Adds no members; it is a concrete ApiClient carrying the parent's configured client.
 */
package com.melvimex.ggwin.net.http;

public class PlainApiClient extends ApiClient {
}
