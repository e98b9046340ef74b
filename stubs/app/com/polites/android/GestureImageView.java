/*
 * Stand-in for GestureImageView (com.polites.android), which no package registry serves. It is a
 * small ImageView written for this app: it zooms with a pinch between scale 1, where the whole
 * picture fits the view, and a maximum scale. Unless a starting scale is set, it starts at the
 * scale where the picture fills the view.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	private final ScaleGestureDetector mScaleDetector;
	/** The scale to start at; 0 until set, which starts at the scale that fills the view */
	private float mStartingScale;
	private float mMaxScale = 5;
	private float mScale = 1;

	public GestureImageView(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				applyScale(mScale * detector.getScaleFactor());
				return true;
			}
		});
	}

	public float getScale() {
		return mScale;
	}

	public void setStartingScale(float scale) {
		mStartingScale = scale;
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
		applyScale(mScale);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable drawable = getDrawable();
		if (mStartingScale > 0 || drawable == null || w == 0 || h == 0) {
			applyScale(mStartingScale > 0 ? mStartingScale : 1);
			return;
		}
		// fitting shows the whole picture; filling covers the view with it
		float widthRatio = w / (float) drawable.getIntrinsicWidth();
		float heightRatio = h / (float) drawable.getIntrinsicHeight();
		applyScale(Math.max(widthRatio, heightRatio) / Math.min(widthRatio, heightRatio));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		return true;
	}

	private void applyScale(float scale) {
		mScale = Math.max(1, Math.min(scale, mMaxScale));
		setScaleX(mScale);
		setScaleY(mScale);
	}
}
