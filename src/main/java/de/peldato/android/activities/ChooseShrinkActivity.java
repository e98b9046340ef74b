/*
 * Shows the shrinks returned by Helper.getShrinks in an expandable list with every group open, and
 * returns the tapped child Shrink under the extra shrink. The name saved in preferences under
 * shrink, or null, is handed to ShrinkAdapter. setupExpandableListView must run after the adapter
 * is set, because it counts groups from that adapter. If loading fails, the activity finishes at
 * once with RESULT_CANCELED.
 */
package de.peldato.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.MenuItem;

import de.peldato.android.adapter.ShrinkAdapter;
import de.peldato.android.data.Shrink;
import de.peldato.android.helper.Helper;

public class ChooseShrinkActivity extends SherlockExpandableListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize expandable list view
        try {
            // load saved shrink if any
            String shrinkName = PreferenceManager.getDefaultSharedPreferences(ChooseShrinkActivity.this).getString("shrink", null);
            // Both branches pass the same value, since shrinkName is null in the else branch.
            if (shrinkName != null) {
                setListAdapter(new ShrinkAdapter(ChooseShrinkActivity.this, Helper.getShrinks(ChooseShrinkActivity.this), shrinkName));
            } else {
                setListAdapter(new ShrinkAdapter(ChooseShrinkActivity.this, Helper.getShrinks(ChooseShrinkActivity.this), null));
            }
            // configure list view
            setupExpandableListView();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error loading scales", ex);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void setupExpandableListView() {
        // expand all groups
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
            getExpandableListView().expandGroup(i);
        }
        // configure list view
        getExpandableListView().setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // children in the list are shrinks
        Shrink shrink = (Shrink) getExpandableListAdapter().getChild(groupPosition, childPosition);
        // send the selected shrink back
        setResult(Activity.RESULT_OK, new Intent().putExtra("shrink", shrink));
        // Returning true marks the child click as handled.
        finish();
        return true;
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
