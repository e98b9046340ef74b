/*
 * Serializable holder pairing a gallery's numeric id with its display name.
 */
package de.peldato.android.data;

import java.io.Serializable;

/** Represents a gallery */
public class Gallery implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public String name;
}
