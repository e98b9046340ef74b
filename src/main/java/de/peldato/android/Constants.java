package de.peldato.android;

import java.io.File;

/**
 * global application constants
 */
public class Constants {

    /**
     * Null until Application.onCreate sets it to the app's files directory.
     */
    public static File DATA_DIR;

    /**
     * Set in Application.onCreate together with DATA_DIR, as capture.jpg inside it; null before
     * that.
     */
    public static File IMAGE_CAPTURE_FILE;

    /**
     * extra key, hand the next activity class in by name
     */
    public static final String EXTRA_NEXT_ACTIVITY_CLASS = "next.activity.class";

    /**
     * preference key to the session id
     */
    public static final String PREF_KEY_SESSION = "session";

    /**
     * preference key to the name of the user
     */
    public static final String PREF_KEY_NAME = "name";

    /**
     * shared preference key for the galleries
     */
    public static final String PREF_KEY_GALLERIES = "galleries";

    /**
     * Base address of the peldato API, read on every request; the system property peldato.api
     * points the app at another server.
     */
    public static String apiUrl() {
        return System.getProperty("peldato.api", "https://www.peldato.de/api/");
    }
}
