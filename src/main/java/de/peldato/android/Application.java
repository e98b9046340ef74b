/*
 * Points the shared Constants file paths at the app's private files directory when the process
 * starts, before any activity reads them.
 */
package de.peldato.android;

import java.io.File;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // init constants
        Constants.DATA_DIR = getFilesDir();
        Constants.IMAGE_CAPTURE_FILE = new File(Constants.DATA_DIR, "capture.jpg");
    }
}
