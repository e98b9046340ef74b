/*
 * Shows the galleries cached in the local gallery table as a single-choice list and returns the
 * tapped one to the caller under the extra gallery. onCreate opens a writable database, kept in
 * mDatabase for the adapter's cursor, and checks the row whose id was last saved in default
 * preferences. It then fetches the list from the API in the background. On success the fetch
 * rewrites the table through a second connection, with a None entry of id -1 inserted first, and
 * swaps a fresh cursor into the adapter only if mDatabase is still open. onDestroy closes the
 * cursor and mDatabase.
 */
package de.peldato.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import de.peldato.android.Constants;
import de.peldato.android.R;
import de.peldato.android.adapter.GalleryAdapter;
import de.peldato.android.data.Gallery;
import de.peldato.android.helper.DatabaseHelper;
import de.peldato.android.helper.Helper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;

/**
 * choose the gallery to upload pictures into
 */
public class ChooseGalleryActivity extends SherlockListActivity {

    /**
     * database, holding the cached galleries
     */
    private SQLiteDatabase mDatabase;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clean up
        ((CursorAdapter) getListAdapter()).getCursor().close();
        // Once mDatabase is closed here, a fetch that finishes later finds isOpen false in
        // onPostExecute and skips the requery.
        mDatabase.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup action bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminate(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setup content view
        setContentView(R.layout.choose_gallery);

        // initialize galleries database
        mDatabase = new DatabaseHelper(ChooseGalleryActivity.this).getWritableDatabase();
        // The cursor covers the whole gallery table in the order the query returns it. It stays
        // open until changeCursor replaces and closes it, or until onDestroy.
        setListAdapter(new GalleryAdapter(getApplicationContext(), mDatabase.query("gallery", null, null, null, null, null, null)));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // select current gallery (if available)
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ChooseGalleryActivity.this);
        // -1 means both "nothing saved" and the id of the None gallery, so both cases take the
        // else branch and check position 0.
        long galleryId = preferences.getLong("gallery", -1);
        if (galleryId != -1) {
            // Every row is visited, so at most the matching row stays checked. If no row has the
            // saved id, every row ends up unchecked.
            for (int position = 0; position < getListAdapter().getCount(); position++) {
                // getItem moves the adapter's cursor to this position and returns it, so the id
                // column is read from that row.
                Cursor item = (Cursor) getListAdapter().getItem(position);
                long id = item.getLong(item.getColumnIndex("id"));
                if (id == galleryId) {
                    getListView().setItemChecked(position, true);
                } else {
                    getListView().setItemChecked(position, false);
                }
            }
        } else {
            // Position 0 is checked whatever row it holds, even while the table is still empty.
            getListView().setItemChecked(0, true);
        }

        // retrieve galleries from network
        new AsyncTask<Void, Void, List<Gallery>>() {

            @Override
            protected void onPreExecute() {
                // show progress
                setSupportProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected List<Gallery> doInBackground(Void... params) {
                try {
                    final OkHttpClient client = Helper.getOkHttpClient();
                    // Sends the session saved by LoginActivity as a query parameter. With no saved
                    // session the value is empty.
                    Request request = new Request.Builder().get()
                            .url(Constants.apiUrl() + "gallerylist?session=" + PreferenceManager.getDefaultSharedPreferences(ChooseGalleryActivity.this).getString(Constants.PREF_KEY_SESSION, "")).build();
                    Response response = client.newCall(request).execute();
                    // Only peldato/galleries/gallery elements are listened for. Everything else in
                    // the reply is ignored.
                    RootElement root = new RootElement("peldato");
                    final List<Gallery> galleries = new ArrayList<Gallery>();
                    // Each peldato/galleries/gallery element becomes one Gallery. A missing or
                    // non-numeric id throws here, and the whole list is dropped by the catch
                    // below.
                    root.getChild("galleries").getChild("gallery").setStartElementListener(new StartElementListener() {

                        @Override
                        public void start(Attributes attributes) {
                            // add a new gallery to the list
                            Gallery g = new Gallery();
                            g.name = attributes.getValue("name");
                            g.id = Long.parseLong(attributes.getValue("id"));
                            galleries.add(g);
                        }

                    });
                    // The whole body is read into a string before parsing. Any network, read or
                    // parse failure reaches the catch below.
                    Xml.parse(response.body().string(), root.getContentHandler());
                    return galleries;
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "Error loading galleries", ex);
                    // null tells onPostExecute to leave both the cached table and the shown list
                    // as they are.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Gallery> galleries) {
                // hide progress
                setSupportProgressBarIndeterminateVisibility(false);
                if (galleries != null) {
                    // replace old galleries with new list in database
                    SQLiteDatabase db = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
                    // The old rows are deleted and the new ones inserted on this separate
                    // connection, which is closed before mDatabase is queried again.
                    db.delete("gallery", null, null);
                    // insert the special "None" gallery
                    final Gallery g = new Gallery();
                    // a special id, to distinguish this in code
                    g.id = -1;
                    g.name = getString(R.string.none);
                    // After a fetch of two galleries, the table holds three rows: this None row
                    // with id -1, then the two rows from the server in reply order.
                    DatabaseHelper.insert(db, g);
                    // actually insert galleries
                    for (Gallery g2 : galleries) {
                        DatabaseHelper.insert(db, g2);
                    }
                    db.close();
                    // requery database
                    if (mDatabase != null && mDatabase.isOpen()) {
                        ((CursorAdapter) getListAdapter()).changeCursor(mDatabase.query("gallery", null, null, null, null, null, null));
                    }
                }
            }

        }.execute();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The row at the tapped position is copied into a Gallery, which goes back to the caller.
        Cursor item = (Cursor) getListAdapter().getItem(position);
        final Gallery g = new Gallery();
        g.id = item.getLong(item.getColumnIndex("id"));
        g.name = item.getString(item.getColumnIndex("name"));
        // save last selected gallery for auto select in gallery list
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ChooseGalleryActivity.this);
        // The saved id decides which row the next onCreate checks. Picking None stores -1, which
        // later checks position 0.
        preferences.edit().putLong("gallery", g.id).commit();
        // send data back
        setResult(Activity.RESULT_OK, new Intent().putExtra("gallery", g));
        finish();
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
