package jp.o2soft.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that takes every touch, so that nothing under it can be used.
 */
public class MaskView extends View {
	public MaskView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
