package de.peldato.android.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import de.peldato.android.R;
import de.peldato.android.data.Shrink;
import de.peldato.android.data.ShrinkGroup;
import de.peldato.android.data.Upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Helper class that contains all helper methods */
public class Helper {

	/** Read all content from a input stream and return the content as a string
	 * @param inputStream to read from
	 * @return the content of the inputStream as a string
	 * @throws IOException If a error occurs while reading from stream
	 */
	public static String readToEnd(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Collects all bytes first and decodes once, so multibyte UTF-8 characters split across
		// reads stay intact.
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}
		// Closes the caller's stream; it cannot be read again afterwards.
		inputStream.close();
		return baos.toString("UTF-8");
	}

	/** Copy a input stream to a output stream
	 * @param in the input stream
	 * @param out the output stream
	 * @throws IOException If a error occurs while reading from input stream or writing to output stream
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Closes both streams once the copy ends, also on a read or write error; callers must not
		// reuse them.
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** Get the shrinks that this app has
	 * @param context to read the shrink.xml file
	 * @return a list of all shrinks grouped by ShrinkGroup
	 * @throws NotFoundException If the shrink.xml file is not present
	 * @throws IOException If a error occurs while reading the shrink.xml file
	 * @throws SAXException If a error occurs during xml parsing
	 */
	public static List<ShrinkGroup> getShrinks(Context context) throws Resources.NotFoundException, IOException, SAXException {
		final List<ShrinkGroup> shrinkGroups = new ArrayList<ShrinkGroup>();
		RootElement root = new RootElement("shrinks");
		// Each group element starts a new group, and the shrinks that follow attach to it.
		root.getChild("group").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				ShrinkGroup shrinkGroup = new ShrinkGroup();
				shrinkGroup.name = attributes.getValue("name");
				shrinkGroup.shrinks = new ArrayList<Shrink>();
				shrinkGroups.add(shrinkGroup);
			}
		});
		root.getChild("group").getChild("shrink").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				Shrink shrink = new Shrink();
				// Long.parseLong throws NumberFormatException for a missing or non-numeric
				// attribute, and the exception leaves this method.
				shrink.height = Long.parseLong(attributes.getValue("height"));
				shrink.width = Long.parseLong(attributes.getValue("width"));
				shrink.name = attributes.getValue("name");
				// A shrink is only matched inside a group, so the list holds at least one group
				// here.
				shrinkGroups.get(shrinkGroups.size() - 1).shrinks.add(shrink);
			}
		});
		final InputStream in = context.getResources().openRawResource(R.raw.shrinks);
		try {
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} finally {
			in.close();
		}
		return shrinkGroups;
	}

	/** Retrieve missing meta-information of a upload on Android
	 * @param context to resolve content uris
	 * @param upload the upload to retrieve meta information from
	 * @throws Exception If a error occurs while getting meta information
	 */
	public static void publishUploadFromUri(Context context, Upload upload) throws Exception {
		Uri uri = Uri.parse(upload.uri);
		// Schemes other than file and content leave the upload fields unchanged.
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			upload.length = file.length();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the image header without allocating pixels. outWidth and outHeight are -1
			// if the file cannot be decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			upload.width = options.outWidth;
			upload.height = options.outHeight;
		}
		else if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			// An empty result leaves length unchanged.
			if (cursor.moveToFirst()) {
				upload.length = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
			}
			cursor.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			upload.width = options.outWidth;
			upload.height = options.outHeight;
		}
	}

	/** Because some applications that return a temporary uri for a picture, we have to copy the
	 * resource to the filesystem.
	 * @param context to open files and resolve content
	 * @param data the uri to copy to the filesystem
	 * @return the uri of the persisted file
	 * @throws IOException If a error occurs during copying the file
	 */
	public static Uri copyOneTimeContentProviderUriToFileSystem(Context context, Uri data) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(data);
		// A random name in the app's private files area avoids collisions. The .jpg suffix is used
		// whatever the content is, and nothing here deletes the file.
		File file = context.getFileStreamPath(UUID.randomUUID().toString() + ".jpg");

		FileOutputStream out = new FileOutputStream(file);
		Helper.copy(in, out);
		return Uri.fromFile(file);
	}

	/** Get a OkHttpClient object, that has a "User-Agent" header of "Abloadtool/Android"
	 * @return the http client
	 */
	public static OkHttpClient getOkHttpClient() {
		// Each call builds a new client.
		return new OkHttpClient.Builder().addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// header() replaces any existing User-Agent instead of adding a second one.
				Request request = chain.request().newBuilder().header("User-Agent", "Abloadtool/Android").build();
				return chain.proceed(request);
			}
		}).build();
	}

	/** Has the message of the day already been displayed?
	 * @param context to open DatabaseHelper
	 * @param motd the message of the day to look up
	 * @return true if the message has already been displayed
	 */
	public static boolean motdHasBeenDisplayed(Context context, MotdMessage motd) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Matches on message and timestamp only, so a changed url alone still counts as shown.
		Cursor cursor = db.query("motd", null, "message=? AND timestamp=?", new String[] { motd.message, "" + motd.timestamp }, null, null, null);
		boolean shown = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return shown;
	}

	/** Show a message of the day dialog
	 * and store that this dialog has been displayed
	 * @param context to create the dialog and display it
	 * @param message to display
	 * @param onDismiss to call if the dialog dismissed
	 */
	public static void motdShow(final Context context, final MotdMessage message, final Runnable onDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message.message).setPositiveButton(android.R.string.ok, null);
		// The more-info button appears only with a non-empty url.
		if (message.url != null && !message.url.isEmpty()) {
			builder.setNeutralButton(R.string.motd_more_info, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Chooser with an empty title.
					context.startActivity(Intent.createChooser(
							new Intent(Intent.ACTION_VIEW, Uri.parse(message.url)), ""));
				}
			});
		}
		if (onDismiss != null) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismiss.run();
				}
			});
		}
		builder.show();
		// Recorded right after showing, not on dismiss, so it counts as displayed even if closed
		// at once.
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		DatabaseHelper.insert(db, message);
		db.close();
	}

	/** Represents a message of the day
	 */
	public static class MotdMessage {
		public String message;
		public String url;
		public long timestamp;

		/**
		 * Argument order is message, timestamp, url, unlike the field order.
		 */
		public MotdMessage(String message, long timestamp, String url) {
			this.message = message;
			this.timestamp = timestamp;
			this.url = url;
		}
	}
}
