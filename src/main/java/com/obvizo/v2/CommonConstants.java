/*
 * Holds the custom scheme that starts the app's deep link URIs.
 */
package com.obvizo.v2;

public class CommonConstants {

    /** The scheme of the app's deep links, such as "jbmusic://#!section=12&item=345". */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "jbmusic://";
}
