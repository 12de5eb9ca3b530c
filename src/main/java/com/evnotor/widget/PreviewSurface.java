/*
 * Preview view that also exposes its SurfaceTexture and whether that surface is currently
 * available.
 */
package com.evnotor.widget;

import android.graphics.SurfaceTexture;

public interface PreviewSurface extends PreviewView {
	boolean isSurfaceAvailable();
	SurfaceTexture getSurfaceTexture();
}
