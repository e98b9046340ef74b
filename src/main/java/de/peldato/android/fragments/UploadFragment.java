/*
 * Shows and edits the gallery, scale mode and shrink applied to queued uploads. onCreate restores
 * the last choices from the default SharedPreferences: the gallery by id looked up in the local
 * database, the scale by enum name, and the shrink by name matched against Helper.getShrinks.
 * onViewCreated then wires the buttons and calls refresh to label them. Each choose button starts
 * a chooser activity with a fixed request code, and onActivityResult stores the returned value
 * both in its field and under the same preference key the loaders read. Start upload reads every
 * row of the upload table and hands them, with the three choices, to ApplySettingsAsyncTask.
 */
package de.peldato.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.peldato.android.Constants;
import de.peldato.android.R;
import de.peldato.android.activities.ChooseGalleryActivity;
import de.peldato.android.activities.ChooseScaleActivity;
import de.peldato.android.activities.ChooseShrinkActivity;
import de.peldato.android.activities.LoginActivity;
import de.peldato.android.async.ApplySettingsAsyncTask;
import de.peldato.android.data.Gallery;
import de.peldato.android.data.Scale;
import de.peldato.android.data.Shrink;
import de.peldato.android.data.ShrinkGroup;
import de.peldato.android.data.Upload;
import de.peldato.android.helper.DatabaseHelper;
import de.peldato.android.helper.Helper;

import java.util.ArrayList;
import java.util.List;

/** UploadFragment, the fragment that shows upload settings like scale, shrink and gallery
 * */
public class UploadFragment extends SherlockFragment implements View.OnClickListener {
	private TextView mUser;
	/**
	 * Null means no gallery was chosen or restored; refresh then shows the none label.
	 */
	private Gallery mGallery;
	/**
	 * Null until chosen or restored; refresh labels null like STRETCH, and the task receives it as
	 * is.
	 */
	private Scale.SCALE_MODE mScaleMode;
	private Shrink mShrink;
	private Button mGalleryButton;
	private Button mShrinkButton;
	private Button mScaleButton;
	/**
	 * Set in onCreate before any loader runs; every load and save below goes through it.
	 */
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because the three loaders below all read from mPreferences.
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		loadLastUsedGallery();
		loadLastUsedScale();
		loadLastUsedShrink();
	}

	/** Load the last used shrink used by the user */
	private void loadLastUsedShrink() {
		// Written by onActivityResult as the shrink's name; absent means no shrink has been chosen
		// yet.
		String lastUsedShrinkName = mPreferences.getString("shrink", null);
		if (lastUsedShrinkName != null) {
			try {
				List<ShrinkGroup> shrinkGroups = Helper.getShrinks(getActivity());
				// There is no break, so if two groups hold the same name the last match wins; no
				// match leaves mShrink null.
				for (ShrinkGroup group : shrinkGroups) {
					for (Shrink shrink : group.shrinks) {
						if (shrink.name.equals(lastUsedShrinkName)) {
							mShrink = shrink;
						}
					}
				}
			}
			catch (Exception e) {
				// On a resource or parse error mShrink stays null and the fragment still opens.
				Log.e(getClass().getSimpleName(), "Error loading last shrink", e);
			}
		}
	}

	/** Load the last used scale used by the user */
	private void loadLastUsedScale() {
		String lastUsedScaleMode = mPreferences.getString("scale", null);
		if (lastUsedScaleMode != null) {
			// valueOf needs an exact constant name such as FIT, which is what onActivityResult
			// stores via name().
			mScaleMode = Scale.SCALE_MODE.valueOf(lastUsedScaleMode);
		}
	}

	/** Load the last used gallery used by the user */
	private void loadLastUsedGallery() {
		// -1 is the no-saved-gallery sentinel; it is also the id DatabaseHelper gives its seeded
		// none gallery, so choosing that one restores as null.
		long lastUsedGallery = mPreferences.getLong("gallery", -1);
		if (lastUsedGallery != -1) {
			DatabaseHelper helper = new DatabaseHelper(getActivity());
			SQLiteDatabase db = helper.getReadableDatabase();
			// The gallery table's id column is TEXT, so the long is passed as its decimal string,
			// e.g. 42 as "42".
			Cursor cursor = db.query("gallery", null, "id=?", new String[] { "" + lastUsedGallery }, null, null, null);
			// A saved id with no row left, e.g. gone from the server's list, reads as no gallery.
			if (cursor.moveToFirst()) {
				mGallery = new Gallery();
				mGallery.id = lastUsedGallery;
				mGallery.name = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
			db.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.upload, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mGalleryButton = (Button) view.findViewById(R.id.choose_gallery);
		mShrinkButton = (Button) view.findViewById(R.id.choose_shrink);
		mScaleButton = (Button) view.findViewById(R.id.choose_scale);
		mUser = (TextView) view.findViewById(R.id.name);
		view.findViewById(R.id.logout).setOnClickListener(this);
		mGalleryButton.setOnClickListener(this);
		mShrinkButton.setOnClickListener(this);
		mScaleButton.setOnClickListener(this);
		view.findViewById(R.id.start_upload).setOnClickListener(this);
		// Runs last, after every view is looked up, since refresh writes into them.
		refresh();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.logout) {
			// Only name and session are cleared, so the gallery, scale and shrink choices stay for
			// the next login; commit writes before the activity finishes.
			mPreferences.edit().remove("name").remove("session").commit();
			getActivity().finish();
			startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class).putExtra(Constants.EXTRA_NEXT_ACTIVITY_CLASS, getActivity().getClass().getName()));
		}
		else if (v.getId() == R.id.choose_gallery) {
			Intent intent = new Intent(getActivity(), ChooseGalleryActivity.class);
			// The current choice, if any, goes out under the same key the result comes back under.
			if (mGallery != null) {
				intent.putExtra("gallery", mGallery);
			}
			// Request codes 1, 2 and 3 select the matching branch in onActivityResult.
			startActivityForResult(intent, 1);
		}
		else if (v.getId() == R.id.choose_scale) {
			Intent intent = new Intent(getActivity(), ChooseScaleActivity.class);
			if (mScaleMode != null) {
				intent.putExtra("mode", mScaleMode);
			}
			startActivityForResult(intent, 2);
		}
		else if (v.getId() == R.id.choose_shrink) {
			Intent intent = new Intent(getActivity(), ChooseShrinkActivity.class);
			if (mShrink != null) {
				intent.putExtra("shrink", mShrink);
			}
			startActivityForResult(intent, 3);
		}
		else if (v.getId() == R.id.start_upload) {
			DatabaseHelper helper = new DatabaseHelper(getActivity());
			SQLiteDatabase db = helper.getReadableDatabase();
			List<Upload> uploads = new ArrayList<Upload>();
			try {
				// Reads every queued row; createFromCursor needs the columns _id, uri, width,
				// height and length.
				Cursor cursor = db.query("upload", null, null, null, null, null, null);
				while (cursor.moveToNext()) {
					uploads.add(Upload.createFromCursor(cursor));
				}
				cursor.close();
			}
			catch (Exception e) {
				// A failing row ends the loop, and rows read before it are still sent to the task
				// below.
				Log.e(getClass().getSimpleName(), "Error getting uploads", e);
			}
			finally {
				db.close();
			}
			// Any of the three choices may be null here when none was made or restored.
			ApplySettingsAsyncTask task = new ApplySettingsAsyncTask(getActivity(), mShrink, mScaleMode, mGallery);
			task.execute(uploads.toArray(new Upload[uploads.size()]));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser changes nothing and skips refresh.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				mGallery = (Gallery) data.getSerializableExtra("gallery");
				// Saved under the key loadLastUsedGallery reads, so the choice survives a restart.
				mPreferences.edit().putLong("gallery", mGallery.id).commit();
			}
			else if (requestCode == 2) {
				mScaleMode = (Scale.SCALE_MODE) data.getSerializableExtra("mode");
				// name() gives the string that loadLastUsedScale passes back to valueOf.
				mPreferences.edit().putString("scale", mScaleMode.name()).commit();
			}
			else if (requestCode == 3) {
				mShrink = (Shrink) data.getSerializableExtra("shrink");
				mPreferences.edit().putString("shrink", mShrink.name).commit();
			}
			refresh();
		}
	}

	/** Refresh the elements values */
	private void refresh() {
		// Empty when no name is stored.
		mUser.setText(mPreferences.getString("name", ""));

		if (mGallery == null) {
			mGalleryButton.setText(getString(R.string.gallery, getString(R.string.none)));
		}
		else {
			mGalleryButton.setText(getString(R.string.gallery, mGallery.name));
		}

		if (mShrink == null) {
			mShrinkButton.setText(getString(R.string.shrink, getString(R.string.default_scale)));
		}
		else {
			mShrinkButton.setText(getString(R.string.shrink, mShrink.name));
		}

		if (mScaleMode == null) {
			// A null mode gets the same label as STRETCH.
			mScaleButton.setText(getString(R.string.scale, getString(R.string.shrink_stretch_label)));
		}
		else if (mScaleMode == Scale.SCALE_MODE.FILL) {
			mScaleButton.setText(getString(R.string.scale, getString(R.string.shrink_fill_label)));
		}
		else if (mScaleMode == Scale.SCALE_MODE.FIT) {
			mScaleButton.setText(getString(R.string.scale, getString(R.string.shrink_fit_label)));
		}
		else if (mScaleMode == Scale.SCALE_MODE.STRETCH) {
			mScaleButton.setText(getString(R.string.scale, getString(R.string.shrink_stretch_label)));
		}
	}
}
