/*
 * Handles pinch gestures on one target view. While pinching, it animates a scale around the view's
 * center. On release it can set the view's FrameLayout size to the scaled size, then removes the
 * animation. onScaleBegin refuses the gesture when no target is set, so setTarget must come first.
 */
package com.evnotor.widget;

import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

public class ScaleGestureHandler implements ScaleGestureDetector.OnScaleGestureListener {
	private float currentScale;
	private float pivotX;
	private float pivotY;
	private View targetView;
	private boolean resizeEnabled;

	public void setTarget(View view) {
		targetView = view;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (!hasNoTarget()) {
			final float scale = detector.getScaleFactor();
			final Animation scaleAnimation = new ScaleAnimation(
					currentScale, scale, currentScale, scale, ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
			scaleAnimation.setFillAfter(true);
			targetView.startAnimation(scaleAnimation);
			currentScale = scale;
		}
		// Returning false keeps the detector accumulating, so getScaleFactor stays relative to the
		// gesture start and each animation runs from the previous absolute scale to the new one.
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (hasNoTarget()) {
			return false;
		}
		currentScale = 1;
		pivotX = 0.5f;
		pivotY = 0.5f;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {		
		if (!hasNoTarget()) {
			final float scale = detector.getScaleFactor();
			final int w = (int)(targetView.getWidth() * scale);
			final int h = (int)(targetView.getHeight() * scale);
			
			final int minW = 100;
			final int minH = 100;
			
			// Too small in either direction: fall back to a 4:3 minimum size
			int width;
			int height;
			if (w >= minW && h >= minH) {
				width = w;
				height = h;
			} else {
				// Example: a 300x200 view pinched to 0.3 gives 90x60, below the minimum, so it
				// becomes 133x100, since 400/3 truncates to 133.
				width = (minW * 4) / 3;
				height = minH;
			}
			
			int left = targetView.getLeft() - (width - targetView.getWidth()) / 2;
			int top = targetView.getTop() - (height - targetView.getHeight()) / 2;
			
			if (resizeEnabled) {
				// The cast assumes the target sits in a FrameLayout.
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)targetView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				targetView.setLayoutParams(layoutParams);
			}
			// Clearing the fill-after animation drops the visual scale whether or not the layout
			// size was changed.
			targetView.clearAnimation();
		}

	}

	public boolean hasNoTarget() {
		return targetView == null;
	}
	
	public void setResizeEnabled(boolean isEnabled) {
		this.resizeEnabled = isEnabled;
	}
}
