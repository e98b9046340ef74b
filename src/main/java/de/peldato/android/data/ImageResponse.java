/*
 * Serializable record of one uploaded image: its local file, plus type, res, and its old and new
 * names.
 */
package de.peldato.android.data;

import java.io.File;
import java.io.Serializable;

/** Represents a uploaded image */
public class ImageResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public File file;
	public String type;
	public String res;
	public String oldName;
	public String newName;
}
