/*
 * Named target size; Helper.getShrinks fills name, width and height from XML attributes.
 */
package de.peldato.android.data;

import java.io.Serializable;

/** Represents a single shrink */
public class Shrink implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public long width;
	public long height;
}
