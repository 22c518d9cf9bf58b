/*
 * Subclasses ImageButton with only the context constructor.
 */
package jp.o2soft.lib;

import android.content.Context;
import android.widget.ImageButton;

public class MyImageButton extends ImageButton {
	public MyImageButton(Context context) {
		super(context);
	}
}
