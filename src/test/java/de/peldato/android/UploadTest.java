/*
 * Runs uploads through MainActivity against the test server and checks what is stored on disk,
 * what stays in the queue and what the result dialog offers. Each test waits for the alert dialog
 * that ends an upload, then checks the upload table, the server's upload folder (account, then
 * gallery id or "none"), and the result dialog's rows, link type and clipboard. The sizing test
 * skips the start button and runs ApplySettingsAsyncTask directly for each box and mode. It
 * deletes the stored pictures after each run, so every run's sizes stand alone.
 */
package de.peldato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.peldato.android.activities.ChooseLinkTypeActivity;
import de.peldato.android.activities.MainActivity;
import de.peldato.android.async.ApplySettingsAsyncTask;
import de.peldato.android.data.LinkType;
import de.peldato.android.data.Scale;
import de.peldato.android.data.Shrink;
import de.peldato.android.data.Upload;
import de.peldato.android.helper.DatabaseHelper;

public class UploadTest extends AppTestBase {

    private static long queued() {
        // Counts the rows left in the upload table. The database is closed again, so each call
        // opens a fresh one.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "upload");
        db.close();
        return count;
    }

    /** Waits for the dialog that ends an upload and returns its message */
    private static String uploadOutcome(Context context) throws Exception {
        String done = context.getString(R.string.upload_successful);
        String failed = context.getString(R.string.upload_error);
        // Polls until the newest alert dialog shows either the exact success text or a message
        // that begins with the error text. The error text is matched as a prefix only, because the
        // server's reason is appended to it, as the refused-upload test shows.
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence message = latest == null ? null : shadowOf(latest).getMessage();
            return message != null && (message.toString().equals(done) || message.toString().startsWith(failed));
        });
        // Reads the dialog again after the wait, because the values inside the lambda are not
        // kept.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The sizes of the pictures the stand-in stored in the folder, sorted as width x height */
    private static List<String> storedSizes(File folder) {
        List<String> sizes = new ArrayList<>();
        for (File stored : folder.listFiles()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, only the width and height are filled into the options and
            // no pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(stored.getPath(), options);
            sizes.add(options.outWidth + "x" + options.outHeight);
            // Each file is deleted once it is measured, so a later call on the same folder sees
            // only the pictures uploaded since.
            stored.delete();
        }
        // Sorts in natural string order, so "800x200" comes before "800x375" and "800x400"; the
        // expected lists are written in that order.
        sizes.sort(null);
        return sizes;
    }

    private static Bitmap thumbnail(LinearLayout results, int row) {
        Drawable drawable = ((ImageView) results.getChildAt(row).findViewById(R.id.image)).getDrawable();
        // Gives null until the row's picture has loaded; a loaded drawable is assumed to be a
        // BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void twoPicturesReachTheChosenGalleryAndTheirLinksCanBeCopied() throws Exception {
        logIn();
        cacheGallery(12, "Holidays");
        // The cached gallery 12 is saved as the choice, so the server files the pictures under
        // demo/12.
        preferences().edit().putLong("gallery", 12).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        queuePictures(main, picture(40, 20), picture(30, 60));

        main.findViewById(R.id.start_upload).performClick();

        assertEquals(main.getString(R.string.upload_successful), uploadOutcome(main));
        // Two files are expected in that folder, one for each queued picture.
        assertEquals(2, new File(uploads, "demo/12").list().length);
        // A successful upload empties the queue.
        assertEquals(0, queued());

        // Several dialogs are shown by this point; the upload dialog is the one that holds the
        // results list.
        Dialog upload = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.results) != null).findFirst().get();
        LinearLayout results = (LinearLayout) upload.findViewById(R.id.results);
        assertEquals(2, results.getChildCount());
        // Thumbnails load after the dialog appears, so the test waits for both before checking
        // that no .jpg file is left in the app's files folder.
        waitFor(() -> thumbnail(results, 0) != null && thumbnail(results, 1) != null);
        assertEquals(0, main.getFilesDir().list((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.close).getVisibility());
        // Clicking row 1 selects only the second picture, so exactly one link is copied later.
        results.getChildAt(1).performClick();
        upload.findViewById(R.id.link_type).performClick();
        ListView linkTypes = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Position 2 in the link-type list is BBCode.
        linkTypes.performItemClick(null, 2, 2);
        assertEquals("Link type: BBCode", ((TextView) upload.findViewById(R.id.link_type)).getText().toString());

        upload.findViewById(R.id.copy_selected_links).performClick();

        String newName = ((TextView) results.getChildAt(1).findViewById(R.id.name)).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The BBCode link wraps the server's new file name and ends with a space.
        assertEquals("[img]https://www.peldato.de/img/" + newName + "[/img] ", clipboard.getText().toString());
        assertEquals("1 links copied", ShadowToast.getTextOfLatestToast());
    }

    /** Queues the pictures, prepares them for the box in the mode and uploads them; returns the stored sizes */
    private List<String> uploadedSizes(MainActivity main, long width, long height, Scale.SCALE_MODE mode, Uri... pictures) throws Exception {
        Shrink box = new Shrink();
        box.width = width;
        box.height = height;
        queuePictures(main, pictures);
        // Runs the task directly with the given box and mode, passing an empty array as its
        // parameter and null as its fourth argument.
        new ApplySettingsAsyncTask(main, box, mode, null).execute(new Upload[0]);
        // The outcome is not checked here; a failed upload shows up as missing or wrong sizes.
        uploadOutcome(main);
        // No gallery is saved in this test, so the server files the pictures under demo/none.
        return storedSizes(new File(uploads, "demo/none"));
    }

    @Test
    public void fitAndFillGiveTheSizesOfTheBox() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Fit scales each picture by the smaller of its two ratios to the box. 400x100 uses
        // min(800/400, 600/100) = 2 and becomes 800x200. 1600x800 uses min(0.5, 0.75) and becomes
        // 800x400. 800x375 uses 1 and stays unchanged, so small pictures are enlarged as well as
        // shrunk.
        assertEquals(List.of("800x200", "800x375", "800x400"), uploadedSizes(main, 800, 600, Scale.SCALE_MODE.FIT, picture(400, 100), picture(1600, 800), picture(800, 375)));
        // Fill gives exactly the box size, whether the picture is smaller, larger or of a
        // different shape.
        assertEquals(List.of("600x800", "600x800", "600x800"), uploadedSizes(main, 600, 800, Scale.SCALE_MODE.FILL, picture(100, 100), picture(2000, 1000), picture(600, 1000)));
        // The same holds for a landscape box, with one portrait and one landscape picture.
        assertEquals(List.of("640x480", "640x480"), uploadedSizes(main, 640, 480, Scale.SCALE_MODE.FILL, picture(500, 700), picture(1600, 900)));
    }

    @Test
    public void aRefusedUploadShowsTheServersMessageAndKeepsTheQueue() throws Exception {
        logIn();
        // The server does not know this session value, so it refuses the upload with its "Session
        // expired" reason.
        preferences().edit().putString(Constants.PREF_KEY_SESSION, "expired").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        queuePictures(main, picture(40, 20));

        main.findViewById(R.id.start_upload).performClick();

        assertEquals(main.getString(R.string.upload_error) + " (Session expired)", uploadOutcome(main));
        // The refused picture stays in the queue.
        assertEquals(1, queued());
    }

    @Test
    public void theLinkTypeScreenReturnsTheChosenType() {
        ChooseLinkTypeActivity choose = Robolectric.buildActivity(ChooseLinkTypeActivity.class).setup().get();
        ListView list = choose.getListView();
        // Three link types are offered; position 1 is HTML.
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);

        // The chosen type is returned as a serializable extra under "linktype".
        LinkType chosen = (LinkType) shadowOf(choose).getResultIntent().getSerializableExtra("linktype");
        assertEquals("HTML", chosen.name);
        // The link is a format string whose %s takes the file name.
        assertEquals("<img src=\"https://www.peldato.de/img/a.jpg\" />", String.format(chosen.link, "a.jpg"));
    }
}
