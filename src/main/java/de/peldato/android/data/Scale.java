package de.peldato.android.data;

public class Scale {
	/** Possibles modes to shrink an image */
	public static enum SCALE_MODE {
		/**
		 * Names are saved to preferences as text and read back with valueOf, so renaming a
		 * constant breaks restoring it.
		 */
		STRETCH, FIT, FILL
	}
}
