/*
 * Checks Settings against the gbsettings.json on the test classpath, including that unknown ids
 * give a null type and false flags.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void lookupsBySection() {
        assertEquals(SettingsConstants.ModuleType.ON_DEMAND, Settings.getGbsettingsSectionsType("1"));
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("3"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("3"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("2"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("4"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("1"));
        // Neither "99" nor the string "null" is a listed id, so type lookups give null and flag
        // lookups give false.
        assertNull(Settings.getGbsettingsSectionsType("99"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("null"));
    }
}
