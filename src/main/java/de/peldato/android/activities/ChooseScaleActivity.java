/*
 * Offers three scale modes, fill, fit and stretch, as tappable views and returns the chosen
 * SCALE_MODE under the extra mode. onCreate ticks the mode saved in default preferences under
 * scale, or stretch when nothing is saved. This activity only reads that preference.
 */
package de.peldato.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import de.peldato.android.R;
import de.peldato.android.data.Scale.SCALE_MODE;

public class ChooseScaleActivity extends SherlockActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setup content view and click listener
        setContentView(R.layout.choose_scale);
        findViewById(R.id.fill).setOnClickListener(this);
        findViewById(R.id.fit).setOnClickListener(this);
        findViewById(R.id.stretch).setOnClickListener(this);
        // display currently selected scale mode (if any)
        String mode = PreferenceManager.getDefaultSharedPreferences(ChooseScaleActivity.this).getString("scale", null);
        if (mode != null) {
            // valueOf needs the saved string to match a constant name exactly, such as FIT. Any
            // other text throws IllegalArgumentException, which onCreate does not catch.
            SCALE_MODE m = SCALE_MODE.valueOf(mode);
            findViewById(R.id.fill_tick).setVisibility(m == SCALE_MODE.FILL ? View.VISIBLE : View.GONE);
            findViewById(R.id.fit_tick).setVisibility(m == SCALE_MODE.FIT ? View.VISIBLE : View.GONE);
            findViewById(R.id.stretch_tick).setVisibility(m == SCALE_MODE.STRETCH ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.fill_tick).setVisibility(View.GONE);
            // With no saved mode, stretch is shown as the current choice.
            findViewById(R.id.stretch_tick).setVisibility(View.VISIBLE);
            findViewById(R.id.fit_tick).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A click from any view other than the three registered ones does nothing.
        if (v.getId() == R.id.fill) {
            // send the selected scale mode back
            setResult(Activity.RESULT_OK, new Intent().putExtra("mode", SCALE_MODE.FILL));
            finish();
        } else if (v.getId() == R.id.fit) {
            // send the selected scale mode back
            setResult(Activity.RESULT_OK, new Intent().putExtra("mode", SCALE_MODE.FIT));
            finish();

        } else if (v.getId() == R.id.stretch) {
            // send the selected scale mode back
            setResult(Activity.RESULT_OK, new Intent().putExtra("mode", SCALE_MODE.STRETCH));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // just handle the action bar home button
        if (item.getItemId() == android.R.id.home) {
            // Finishing here sets no result, so the caller receives RESULT_CANCELED.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
