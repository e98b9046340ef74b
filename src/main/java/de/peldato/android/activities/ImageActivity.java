/*
 * Displays the image at the Intent's data URI in a zoomable GestureImageView and keeps the current
 * scale in the action bar title. setupGestureImageView builds a new view each time it is called:
 * it decodes the bitmap again through the content resolver and makes the view the content view.
 * The zoom menu item rebuilds the view, starting at scale 1 when the current scale is not 1, and
 * at the view's default starting scale otherwise.
 */
package de.peldato.android.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView.ScaleType;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.polites.android.GestureImageView;

import de.peldato.android.R;

import java.io.InputStream;

/**
 * simple activity to show an image
 */
public class ImageActivity extends SherlockActivity {

    private GestureImageView mGestureImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setup zoom view for the image
        setupGestureImageView(false);
    }

    private void setupGestureImageView(boolean zoomOut) {
        try {
            mGestureImageView = new GestureImageView(ImageActivity.this);
            mGestureImageView.setScaleType(ScaleType.CENTER_INSIDE);
            // If opening or decoding this URI fails, the exception is logged and no new content
            // view is set.
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            mGestureImageView.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
            mGestureImageView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // mouse move or touch while moving with one finger
                    // -> current scale may have changed
                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                        // The title is refreshed while dragging and on release, which is when a
                        // pinch or pan can change the scale.
                        getSupportActionBar().setTitle(getString(R.string.zoom_title, mGestureImageView.getScale()));
                    }
                    // Returning false leaves the event to the view's own gesture handling.
                    return false;
                }
            });
            // start with max zoom out
            if (zoomOut) {
                mGestureImageView.setStartingScale(1);
            }
            // Posting delays the first title update until later on the UI thread, after
            // setContentView below has attached the view.
            mGestureImageView.post(new Runnable() {

                @Override
                public void run() {
                    getSupportActionBar().setTitle(getString(R.string.zoom_title, mGestureImageView.getScale()));
                }
            });
            setContentView(mGestureImageView);
            // Limits zooming in to a scale of 10.
            mGestureImageView.setMaxScale(10);
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error setting up gesture view", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // show the full size button in the menu
        try {
            getSupportMenuInflater().inflate(R.menu.image, menu);
            return true;
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error inflating menu", ex);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // just finish on action bar home button
            finish();
            return true;
        } else if (item.getItemId() == R.id.zoom) {
            // Only a scale of exactly 1 counts as fully zoomed out. Any other value, including a
            // near-1 fraction, rebuilds the view at scale 1.
            if (mGestureImageView.getScale() == 1) {
                // max zoom out: switch to max zoom in
                setupGestureImageView(false);
            } else {
                // not max zoom out: switch to max zoom out
                setupGestureImageView(true);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
