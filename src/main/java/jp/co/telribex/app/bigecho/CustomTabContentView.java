/*
 * Builds a single tab face by inflating a layout into this FrameLayout and filling its image view.
 * The image comes either from a drawable resource or from a pair of bitmaps. With bitmaps, the
 * selected image shows while the tab is selected or pressed, and the normal image shows otherwise.
 * setTabImage swaps that pair later, and setSize resizes the image inside its LinearLayout.
 */
package jp.co.telribex.app.bigecho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Tab View Container
 */
public class CustomTabContentView extends FrameLayout  {
	/**
	 * Label position values for the four-argument constructors; the three-argument constructor
	 * passes CENTER.
	 */
	public final static int NONE	= 0;
	public final static int CENTER	= 1;
	public final static int LEFT	= 2;
	public final static int RIGHT	= 3;
	Context _self;
	View _tabView;
	ImageView _tabImg;

	public CustomTabContentView(Context context,
			String title, int drawableId) {
		this(context, title,drawableId,CENTER);
	}

	public CustomTabContentView(Context context,
			String title,
			Bitmap nmlimg, Bitmap selimg, int labal_position) {
		super(context);

		_self   = context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout to this view and returns this view, so
		// _tabView refers to this container.
		View frame_layout = layoutInflater.inflate(R.layout.custom_tabwidget, this);

		ImageView iv  = ((ImageView)frame_layout.findViewById(R.id.imageview));

		// The first matching entry wins: selected, then pressed, both showing selimg. The last
		// entry matches only when neither state is set.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_selected}, new BitmapDrawable(context.getResources(), selimg));
		sld.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), selimg));
		sld.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected}, new BitmapDrawable(context.getResources(), nmlimg));

		iv.setImageDrawable(sld);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);


		_tabView=frame_layout;
		_tabImg=iv;
	}

	public CustomTabContentView(Context context,
			String title, int drawableId,int labal_position) {
		super(context);

		_self   = context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View frame_layout = layoutInflater.inflate(R.layout.custom_tabwidget, this);

		ImageView iv  = ((ImageView)frame_layout.findViewById(R.id.imageview));
		iv.setImageResource(drawableId);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);


		_tabView=frame_layout;
		_tabImg=iv;
	}

	public void setSize(int w,int h){
		// Requires a LinearLayout with id customtablayout in the inflated layout, with the image
		// view as its direct child, because updateViewLayout acts only on its own children.
		LinearLayout layout=(LinearLayout) _tabView.findViewById(R.id.customtablayout);
		layout.updateViewLayout(_tabImg, new LinearLayout.LayoutParams(w,h));
	}

	public void setTabImage(Context context,
			Bitmap nmlimg, Bitmap selimg) {
		// The constructor has inflated the layout already; its image view takes the new images.
		View frame_layout = _tabView;

		ImageView iv  = ((ImageView)frame_layout.findViewById(R.id.imageview));

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_selected}, new BitmapDrawable(context.getResources(), selimg));
		sld.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), selimg));
		sld.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected}, new BitmapDrawable(context.getResources(), nmlimg));

		iv.setImageDrawable(sld);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);
		_tabView=frame_layout;
		_tabImg=iv;
	}


}
