/*
 * Turns the view's pressed state and clicks into calls on one listener. The framework calls
 * setPressed on touch down and up, and only changes of state reach onShutterButtonFocus.
 * performClick runs the normal click handling first and then calls onShutterButtonClick.
 */
package com.obdaren.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The camera's shutter: pressing it reports focus (a half-press), releasing it ends the focus, and
 * a click takes the picture.
 */
public class ShutterButton extends ImageView {
	public interface OnShutterButtonListener {
		void onShutterButtonFocus(ShutterButton b, boolean pressed);
		void onShutterButtonClick(ShutterButton b);
	}

	/**
	 * At most one listener; a new one replaces the old, and null silences both callbacks.
	 */
	private OnShutterButtonListener mListener;
	/**
	 * The last pressed state that was reported; it starts false, so the first press is always
	 * reported.
	 */
	private boolean mPressed;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnShutterButtonListener(OnShutterButtonListener listener) {
		mListener = listener;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Only a change of the pressed state is reported, once for the press and once for the release.
		if (pressed != mPressed) {
			mPressed = pressed;
			if (mListener != null) {
				mListener.onShutterButtonFocus(this, pressed);
			}
		}
	}

	@Override
	public boolean performClick() {
		// The ordinary OnClickListener, if any, runs first, and its result is returned unchanged.
		boolean result = super.performClick();
		if (mListener != null) {
			mListener.onShutterButtonClick(this);
		}
		return result;
	}
}
