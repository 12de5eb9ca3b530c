/*
 * TextureView for camera preview that keeps a requested aspect ratio when measured. It listens to
 * its own SurfaceTexture, tracks whether the surface is available, and forwards each event to an
 * optional listener given in the constructor. When a capture is flagged, the next frame update
 * copies the frame into a bitmap under a lock and wakes waiting threads. release() frees that
 * bitmap.
 */
package com.evnotor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView
    implements TextureView.SurfaceTextureListener, PreviewSurface {

	
    /**
     * Read and cleared under lock in onSurfaceTextureUpdated, so only one frame is copied per
     * request.
     */
    private boolean captureRequested;
    private Bitmap bitmap;

    private boolean surfaceAvailable;
	
    /**
     * Negative means no ratio is set; onMeasure adjusts only when this is above zero.
     */
    private double aspectRatio = -1;
	private final Object lock = new Object();
	
    private TextureView.SurfaceTextureListener surfaceListener = null;
	
    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    public UVCCameraTextureView(Context context) {
    	this(context, null, 0);
    }

    public UVCCameraTextureView(Context context, TextureView.SurfaceTextureListener listener) {
    	this(context, null, 0);
    	surfaceListener = listener;
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    @Override
	public void resume() {
	}

    @Override
	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
    
    @Override
	public void setAspectRatio(final double ratio) {
		// Zero is accepted here but turns off aspect correction in onMeasure.
		if (ratio < 0) {
			throw new IllegalArgumentException();
		}
		if (aspectRatio != ratio) {
			aspectRatio = ratio;
			requestLayout();
		}	
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (aspectRatio > 0) {
			int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
			int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

			final int horizontalPadding = getPaddingLeft() + getPaddingRight();
			final int verticalPadding = getPaddingBottom() + getPaddingTop();

			initialWidth -= horizontalPadding;
			initialHeight -= verticalPadding;

			final double viewAspectRatio = (double)initialWidth / (double)initialHeight;
			// Positive when the wanted shape is wider than the available space and negative when
			// it is narrower; differences within 1% are left alone.
			final double aspectDifference = aspectRatio / viewAspectRatio - 1;

			if (Math.abs(aspectDifference) > 0.01) {
				if (aspectDifference > 0) {
					// Example: ratio 4/3 in a 1000x1000 space gives a difference of 0.333, so
					// height becomes 750 and width stays 1000.
					initialHeight = (int) (initialWidth / aspectRatio);
				} else {
					initialWidth = (int) (initialHeight * aspectRatio);
				}
				// Padding removed above is added back so the exact specs cover the whole view.
				initialWidth += horizontalPadding;
				initialHeight += verticalPadding;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
			}
		}
	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		surfaceAvailable = true;
		if (surfaceListener != null) {
			surfaceListener.onSurfaceTextureAvailable(surface, width, height);
		}
	}

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Dropping the bitmap makes the next capture allocate one at the new size instead of
		// copying into an old one.
		bitmap = null;
		if (surfaceListener != null) {
			surfaceListener.onSurfaceTextureSizeChanged(surface, width, height);
		}
	}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceAvailable = false;
		if (surfaceListener != null) {
			surfaceListener.onSurfaceTextureDestroyed(surface);
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		synchronized (lock) {
			if (captureRequested) {
				captureRequested = false;
				if (bitmap == null) {
					bitmap = getBitmap();
				} else {
					// Copies into the existing bitmap's memory instead of allocating a new one per
					// capture.
					getBitmap(bitmap);
				}
				lock.notifyAll();
			}
		}
		// The forwarded callback runs after the lock is released.
		if (surfaceListener != null) {
			surfaceListener.onSurfaceTextureUpdated(surface);
		}		
	}

    @Override
	public boolean isSurfaceAvailable() {
		return surfaceAvailable;
	}
	
	public void setVideoEncoder(com.evnotor.encoder.Encoder encoder) {
	}

}
