/*
 * Serializable name and link pair whose toString yields only the name, so any string view shows
 * just that.
 */
package de.peldato.android.data;

import java.io.Serializable;

/** Represents a possible link type */
public class LinkType implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String link;

	@Override
	public String toString() {
		return name;
	}
}
