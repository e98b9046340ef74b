package de.peldato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import de.peldato.android.data.Gallery;
import de.peldato.android.helper.DatabaseHelper;
import host.ApiStubServer;

/** Runs each test against a fresh API stand-in, with helpers to wait for the app's tasks */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected ApiStubServer server;
    /** where the stand-in stores uploaded pictures */
    protected File uploads;

    @Before
    public void startServer() throws IOException {
        uploads = folder.newFolder("uploads");
        server = new ApiStubServer(ApiStubServer.loadAccounts(new File("stubs/host/accounts.properties")), uploads);
        System.setProperty("peldato.api", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("peldato.api");
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Leaves the preferences as a good log-in of the demo account does */
    protected void logIn() {
        preferences().edit().putString(Constants.PREF_KEY_NAME, "demo")
                .putString(Constants.PREF_KEY_SESSION, server.login("demo", "demo")).commit();
    }

    /** Adds a gallery to the cached gallery list */
    protected static void cacheGallery(long id, String name) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Gallery gallery = new Gallery();
        gallery.id = id;
        gallery.name = name;
        DatabaseHelper.insert(db, gallery);
        db.close();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the app's tasks started so far: AsyncTask runs them one after another */
    protected static void waitForTasks() throws Exception {
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Writes a JPEG picture of the given size */
    protected static void writePicture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A picture of the given size, as a picker hands it back */
    protected Uri picture(int width, int height) throws IOException {
        File file = folder.newFile();
        writePicture(file, width, height);
        return Uri.fromFile(file);
    }

    /** Picks the pictures on the main screen through its add images item */
    protected static void queuePictures(Activity main, Uri... uris) {
        shadowOf(main).clickMenuItem(R.id.add_images);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, pickResult(uris));
    }

    /** The result of picking the pictures: several as clip data, as a picker returns them */
    protected static Intent pickResult(Uri... uris) {
        Intent data = new Intent();
        data.setClipData(android.content.ClipData.newRawUri(null, uris[0]));
        for (int i = 1; i < uris.length; i++) {
            data.getClipData().addItem(new android.content.ClipData.Item(uris[i]));
        }
        return data;
    }
}
