/*
 * Section types that Settings parses from each entry's "type" string.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    public enum ModuleType {
        ON_DEMAND,
        LIVE
    }
}
