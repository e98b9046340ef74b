package de.peldato.android.data;

import java.io.Serializable;
import java.util.List;

/** Represents a group for example the group "1:1" contains all shrinks that have a 1:1 ratio */
public class ShrinkGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	/**
	 * Filled in document order while parsing the shrinks resource; each group starts empty.
	 */
	public List<Shrink> shrinks;
}
