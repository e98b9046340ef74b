package de.peldato.android.data;

import android.database.Cursor;

import java.io.Serializable;

/** Represents a file that has to be uploaded */
public class Upload implements Serializable {
	private static final long serialVersionUID = 1L;

	public long _id;
	public String uri;
	public long width;
	public long height;
	public long length;

	/** Create a upload from a cursor
	 * @param cursor to create a upload from
	 * @return a new upload instance created from the cursor
	 * @throws Exception if a column does not exist
	 */
	public static Upload createFromCursor(Cursor cursor) throws Exception {
		// The cursor must already sit on a row. getColumnIndex returns -1 for a missing column,
		// which makes the read fail and the exception propagate.
		Upload upload = new Upload();
		upload._id = cursor.getLong(cursor.getColumnIndex("_id"));
		upload.uri = cursor.getString(cursor.getColumnIndex("uri"));
		upload.width = cursor.getLong(cursor.getColumnIndex("width"));
		upload.height = cursor.getLong(cursor.getColumnIndex("height"));
		upload.length = cursor.getLong(cursor.getColumnIndex("length"));
		return upload;
	}
}
