/*
 * Lifecycle and aspect-ratio control shared by camera preview views.
 */
package com.evnotor.widget;

public interface PreviewView {
	void resume();
	void release();
	void setAspectRatio(double ratio);
}
