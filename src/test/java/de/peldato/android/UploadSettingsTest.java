/*
 * Checks that the gallery, size and scale-mode choices reach MainActivity and are kept. Each test
 * builds real activities and clicks the buttons that start a chooser for a result. Robolectric
 * does not deliver that result by itself, so the test hands the chooser's result code and intent
 * back to MainActivity with receiveResult. Whether a choice is kept is checked by rebuilding or
 * recreating an activity and reading the button text, the saved preferences or the ticks in the
 * chooser.
 */
package de.peldato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.peldato.android.activities.ChooseGalleryActivity;
import de.peldato.android.activities.ChooseScaleActivity;
import de.peldato.android.activities.ChooseShrinkActivity;
import de.peldato.android.activities.MainActivity;

public class UploadSettingsTest extends AppTestBase {

    /**
     * Reads a button's label; the cast throws ClassCastException if the id belongs to another kind
     * of view.
     */
    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static String galleryName(ListView list, int position) {
        // A cursor-backed adapter returns its Cursor already moved to the requested row. If the
        // "name" column is missing, getColumnIndex gives -1 and getString fails.
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex("name"));
    }

    /** Opens the gallery list as the fragment's button does and waits for the server's answer */
    private static ChooseGalleryActivity openGalleries(Intent request) throws Exception {
        // setup() takes the activity through resume, so any fetch it starts is already running
        // when waitForTasks is called.
        ChooseGalleryActivity choose = Robolectric.buildActivity(ChooseGalleryActivity.class, request).setup().get();
        waitForTasks();
        return choose;
    }

    @Test
    public void theServersGalleriesAreCachedAfterNoneAndTheChoiceReachesTheFragment() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Gallery: None", text(main, R.id.choose_gallery));
        main.findViewById(R.id.choose_gallery).performClick();
        // Robolectric records this intent instead of starting the chooser. The same intent must go
        // back into receiveResult so MainActivity can match the result to its request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ChooseGalleryActivity choose = openGalleries(request);
        ListView list = choose.getListView();
        // Three rows: the fixed None entry first, then the two galleries in the order the server
        // lists them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("None", galleryName(list, 0));
        assertEquals("Holidays", galleryName(list, 1));
        assertEquals("Pets", galleryName(list, 2));

        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        // Without this hand-back, MainActivity never learns of the choice and the label stays at
        // None.
        shadowOf(main).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        assertEquals("Gallery: Holidays", text(main, R.id.choose_gallery));
        // The preference holds the gallery's id, 12 here, not its row position 1. The -1 default
        // makes a missing key fail this check.
        assertEquals(12, preferences().getLong("gallery", -1));
        // A freshly built MainActivity must also show Holidays, so the label comes from stored
        // state and not from the first activity's views.
        assertEquals("Gallery: Holidays", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.choose_gallery));
        // Reopening the list puts the check mark on the saved gallery's row, position 1.
        assertEquals(1, openGalleries(request).getListView().getCheckedItemPosition());
    }

    @Test
    public void aSavedGalleryNoLongerCachedReadsAsNone() {
        logIn();
        // No cached gallery has the id 13, so the label must fall back to None.
        preferences().edit().putLong("gallery", 13).commit();

        assertEquals("Gallery: None", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.choose_gallery));
    }

    @Test
    public void withoutAServerAnswerTheCachedGalleriesStay() throws Exception {
        logIn();
        cacheGallery(7, "Cached");
        // The server is stopped before the list opens, so the fetch fails and only the cache
        // remains.
        server.stop();

        // A blank intent is enough here because no result is handed back.
        ListView list = openGalleries(new Intent()).getListView();

        // The two rows, None and the cached gallery, show that a failed fetch leaves the cache as
        // it was.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("None", galleryName(list, 0));
        assertEquals("Cached", galleryName(list, 1));
    }

    @Test
    public void theChosenSizeAndModeReachTheFragmentAndStay() throws Exception {
        logIn();
        // The controller is kept so that recreate() can later rebuild the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.choose_shrink).performClick();
        Intent shrinkRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        ChooseShrinkActivity shrinks = Robolectric.buildActivity(ChooseShrinkActivity.class, shrinkRequest).setup().get();
        ExpandableListView list = shrinks.getExpandableListView();
        // the second size of the second group: SVGA, 800 x 600
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        // getChildAt only sees rows that are laid out, so the test waits until a child exists at
        // this position. Child index equals flat position only while the list is scrolled to the
        // top.
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(main).receiveResult(shrinkRequest, shadowOf(shrinks).getResultCode(), shadowOf(shrinks).getResultIntent());

        main.findViewById(R.id.choose_scale).performClick();
        Intent scaleRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        ChooseScaleActivity scale = Robolectric.buildActivity(ChooseScaleActivity.class, scaleRequest).setup().get();
        scale.findViewById(R.id.fit).performClick();
        shadowOf(main).receiveResult(scaleRequest, shadowOf(scale).getResultCode(), shadowOf(scale).getResultIntent());

        // recreate() destroys and rebuilds MainActivity, so the labels checked below must come
        // from saved settings.
        controller.recreate();
        assertEquals("Size: SVGA", text(controller.get(), R.id.choose_shrink));
        assertEquals("Scale mode: Fit", text(controller.get(), R.id.choose_scale));
        // the saved size carries the tick
        ExpandableListView again = Robolectric.buildActivity(ChooseShrinkActivity.class).setup().get().getExpandableListView();
        waitFor(() -> again.getChildCount() > position);
        assertEquals(View.VISIBLE, again.getChildAt(position).findViewById(R.id.tick).getVisibility());
        // The row just above the chosen one, the first size of the same group, must stay unticked.
        assertEquals(View.GONE, again.getChildAt(position - 1).findViewById(R.id.tick).getVisibility());
    }

    @Test
    public void onlyTheSavedModeCarriesATick() {
        ChooseScaleActivity unsaved = Robolectric.buildActivity(ChooseScaleActivity.class).setup().get();
        // With no scale saved, Stretch is the mode that carries the tick.
        assertEquals(View.VISIBLE, unsaved.findViewById(R.id.stretch_tick).getVisibility());
        assertEquals(View.GONE, unsaved.findViewById(R.id.fill_tick).getVisibility());

        // The value is spelled like the constant Scale.SCALE_MODE.FILL.
        preferences().edit().putString("scale", "FILL").commit();
        ChooseScaleActivity scale = Robolectric.buildActivity(ChooseScaleActivity.class).setup().get();

        assertEquals(View.VISIBLE, scale.findViewById(R.id.fill_tick).getVisibility());
        assertEquals(View.GONE, scale.findViewById(R.id.fit_tick).getVisibility());
        assertEquals(View.GONE, scale.findViewById(R.id.stretch_tick).getVisibility());
    }
}
