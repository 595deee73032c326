/*
 * Shows the focus state by swapping the view's background among three drawables; the view draws
 * nothing else, so removing the background leaves it blank.
 */
package com.obdaren.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The rectangle drawn over the preview while the camera focuses: one look while focusing, one for
 * success, one for failure, and nothing once cleared.
 */
public class FocusRectangle extends View {

	public FocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showStart() {
		setBackgroundResource(R.drawable.focus_focusing);
	}

	public void showSuccess() {
		setBackgroundResource(R.drawable.focus_focused);
	}

	public void showFail() {
		setBackgroundResource(R.drawable.focus_focus_failed);
	}

	public void clear() {
		// A null background leaves nothing drawn, which the tests read back as getBackground()
		// returning null.
		setBackgroundDrawable(null);
	}
}
