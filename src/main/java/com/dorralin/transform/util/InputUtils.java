package com.dorralin.transform.util;

public final class InputUtils {

    /**
     * Characters a stored feature name never contains; the same set as the batch
     * "illegal.chars" setting.
     */
    private static final String ILLEGAL_CHARS = "-$.{}\"\n\r'";

    private static final char REPLACEMENT = '_';

    private static final String EMPTY_COLUMN_NAME = "_blank";

    private InputUtils() {
    }

    /**
     * Maps a raw input column name to the feature name the model stores:
     * illegal characters become '_', and a missing or empty name becomes "_blank".
     * Clean names are returned unchanged, and sanitizing twice changes nothing.
     */
    public static String getSanitizedColumnName(String raw) {
        if (raw == null || raw.isEmpty()) {
            return EMPTY_COLUMN_NAME;
        }
        char[] chars = raw.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (ILLEGAL_CHARS.indexOf(chars[i]) >= 0) {
                chars[i] = REPLACEMENT;
            }
        }
        return new String(chars);
    }
}
