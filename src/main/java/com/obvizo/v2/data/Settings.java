/*
 * Answers per-section questions from the "sections" array of the classpath resource
 * gbsettings.json, which is loaded on first use and kept for the process. Each getter looks the
 * section up by its "id" string and reads one field; an id that is not listed gives null or false.
 */
package com.obvizo.v2.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The per-section settings, read once from gbsettings.json. A section that is not listed has no
 * type and both flags off.
 */
public class Settings {

    private static JSONArray sSections;

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // The "type" value must name a ModuleType constant exactly, such as "LIVE", or valueOf
        // throws IllegalArgumentException.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    /**
     * Synchronized so that concurrent first calls parse the file once. A failed parse leaves
     * sSections null, so each later call retries and throws again.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = Settings.class.getResourceAsStream("/gbsettings.json")) {
                sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                        .getJSONArray("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("gbsettings.json cannot be read", e);
            }
        }
        for (int i = 0; i < sSections.length(); i++) {
            JSONObject section = sSections.optJSONObject(i);
            if (section.optString("id").equals(sectionId))
                return section;
        }
        return null;
    }
}
