package de.peldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import de.peldato.android.activities.ImageActivity;
import de.peldato.android.activities.LoginActivity;
import de.peldato.android.activities.MainActivity;
import de.peldato.android.async.CheckMotdAsyncTask;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startWithoutSessionHandsOverToLogin() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.peldato.android");
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertNotNull(Constants.IMAGE_CAPTURE_FILE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getStringExtra(Constants.EXTRA_NEXT_ACTIVITY_CLASS));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickingTwoImagesQueuesTwoRows() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.add_images);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickResult(picture(40, 20), picture(30, 60)));

        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("40 x 20", ((TextView) list.getChildAt(0).findViewById(R.id.resolution)).getText().toString());
        assertEquals("30 x 60", ((TextView) list.getChildAt(1).findViewById(R.id.resolution)).getText().toString());
    }

    @Test
    public void captureResultQueuesThePhoto() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.capture_image);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes the photo where the intent asks
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Constants.IMAGE_CAPTURE_FILE, photo);
        writePicture(photo, 64, 48);

        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        ListView list = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("64 x 48", ((TextView) list.getChildAt(0).findViewById(R.id.resolution)).getText().toString());
    }

    @Test
    public void unreadablePickShowsTheError() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.add_images);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "gone.jpg"))));

        assertEquals(main.getString(R.string.add_images_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void tappingARowOpensThePictureAndZoomTogglesTheScale() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        queuePictures(main, picture(40, 20));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));

        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(show.getData().getPath().endsWith(".jpg"));
        File queued = new File(show.getData().getPath());
        // Robolectric's decodeFile may have left one open while queuing
        long handlesBefore = openHandles(queued);
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, show).setup().get();
        ViewGroup content = (ViewGroup) image.findViewById(android.R.id.content);
        waitFor(() -> image.getActionBar().getTitle() != null);
        float start = ((GestureImageView) content.getChildAt(0)).getScale();
        assertNotEquals(1f, start, 0.001f);
        assertEquals(image.getString(R.string.zoom_title, start), image.getActionBar().getTitle().toString());

        shadowOf(image).clickMenuItem(R.id.zoom);
        waitFor(() -> image.getString(R.string.zoom_title, 1f).equals(image.getActionBar().getTitle().toString()));
        assertEquals(1f, ((GestureImageView) content.getChildAt(0)).getScale(), 0.001f);

        shadowOf(image).clickMenuItem(R.id.zoom);
        waitFor(() -> ((GestureImageView) content.getChildAt(0)).getScale() == start);
        assertTrue(openHandles(queued) <= handlesBefore);
    }

    /** How many file handles of this process are open on the file */
    private static long openHandles(File file) throws IOException {
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).equals(path);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void theMessageCheckEndsQuietlyOnceItsScreenIsGone() throws Exception {
        // the weak reference of a collected activity
        assertNull(new CheckMotdAsyncTask(null).execute().get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aNewMessageOfTheDayIsShownOnce() throws Exception {
        logIn();
        server.setMotd("Maintenance tonight", 1700000000, "https://example.org/news");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog motd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maintenance tonight", shadowOf(motd).getMessage().toString());
        assertTrue(motd.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        motd.dismiss();
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitForTasks();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
