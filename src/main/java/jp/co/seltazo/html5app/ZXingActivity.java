/*
 * Shows a full-screen camera preview with dark bands above and below a square capture frame, and
 * reads a barcode with ZXing from the part of each preview frame under that frame. The surface
 * callbacks and onResume open the camera; surfaceChanged picks a preview size, starts the preview
 * and schedules a repeating autofocus and a one-shot preview callback. onPreviewFrame maps the
 * frame view's on-screen rectangle into preview pixel coordinates and decodes it, asking for
 * another frame after 100 ms on failure. On success the text goes back as the "barcode_result"
 * extra with RESULT_OK two seconds later and the activity finishes.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telribex.app.bigecho.R;
import jp.co.seltazo.html5app.common.SystemController;

public class ZXingActivity extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final String TAG = "ZXingTest";
	/**
	 * Pixel-count bounds used by findPreviewPoint: sizes below 76,800 or above 384,000 pixels are
	 * skipped.
	 */
	private static final int MIN_PREVIEW_PIXCELS = 320 * 240;
	private static final int MAX_PREVIEW_PIXCELS = 800 * 480;

	// 企画としての基準解像度
	float baseW = 320.0f;
	/**
	 * onCreate replaces this when a status bar height is known, so that baseH design units span
	 * the real usable height.
	 */
	float baseH = 480.0f;

	// コントローラ
	SystemController _sys;

	// 自身
	ZXingActivity _self;

	// 端末の解像度
	int displayWidth;
	int displayHeight;

	// ルートのレイアウト
	LinearLayout _rootLayout;
	RelativeLayout _baseLayout;

	// カメラ
	private Camera myCamera;

	// 各画面のSurfaceView
	private SurfaceView surfaceView;

	// カメラフレーム
	private View captureFrameView;

	// バーコードの読み取り結果
	private String barcodeResult;

	// フラグ
	private Boolean hasSurface;
	private Boolean initialized;

	private Point previewPoint;
	private Point screenPoint;

	// 基準解像度に合った大きさを返す
	private int scale(int len) {
		// Converts a length on the 320-wide design grid to pixels by the ratio displayWidth/baseW,
		// truncating toward zero; on a 1080-pixel-wide display, 50 becomes (int)(50*1080/320)=168.
		return (int) ((float) len * (float) displayWidth / baseW);
	}

	private float scale(float len) {
		return len * displayWidth / baseW;
	}

	// レイアウトの作成
	private LinearLayout.LayoutParams createLayout(int width, int height) {
		return new LinearLayout.LayoutParams(scale(width), scale(height));
	}

	private LinearLayout.LayoutParams createLayout(float width, float height) {
		return new LinearLayout.LayoutParams((int) scale(width),
				(int) scale(height));
	}

	private RelativeLayout.LayoutParams createLayout(int x, int y, int width,
			int height) {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				scale(width), scale(height));
		// Only the left and top margins are set, so x and y place the view's top-left corner
		// inside the RelativeLayout.
		p.setMargins(scale(x), scale(y), 0, 0);
		return p;
	}

	public RelativeLayout.LayoutParams createLayout(float x, float y,
			float width, float height) {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				(int) scale(width), (int) scale(height));
		p.setMargins((int) scale(x), (int) scale(y), 0, 0);
		return p;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_sys = SystemController.getInstance();

		_self = this;

		// 基礎レイアウト作成
		_rootLayout = new LinearLayout(this);
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setBackgroundColor(0xff000000);
		_rootLayout.setGravity(Gravity.CENTER);
		setContentView(_rootLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_baseLayout = new RelativeLayout(this);
		_baseLayout.setBackgroundColor(0xffffffff);
		_rootLayout.addView(_baseLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		// 端末に合わせて変える
		displayWidth = w;
		// A negative statusBarH means no bar height is known, so the height is derived from the
		// 320:480 ratio (width 1080 gives 1620). Otherwise the height is the screen minus the bar
		// and baseH is recomputed to match; 1080x1920 with a 60-pixel bar gives displayHeight 1860
		// and baseH (int)(1860*320/1080)=551.
		if (_sys.statusBarH < 0.0f) {
			displayHeight = (int) (baseH * w / baseW);
		} else {
			displayHeight = (int) (h - _sys.statusBarH);
			baseH = (int) (displayHeight * baseW / displayWidth);
		}

		// カメラ画面表示
		surfaceView = new SurfaceView(this);
		_baseLayout.addView(surfaceView, createLayout(0.0f, 0.0f, baseW, baseH));

		// マスク
		int bracketH = h / 100 * 3;
		int frameW = 240;
		int frameH = 240;
		int frameY2 = bracketH + frameH;

		// 上
		View view = new View(this);
		view.setBackgroundColor(0xff000000);
		view.setAlpha(0.7f);
		_baseLayout.addView(view, createLayout(0, 0, w, bracketH));

		// カメラ画面の枠
		captureFrameView = new View(this);
		captureFrameView.setBackgroundColor(0x00000000);
		// Centred horizontally at (320-240)/2=40 design units from the left; onPreviewFrame reads
		// this view's bounds to choose the decode region.
		_baseLayout.addView(captureFrameView,
				createLayout((baseW - frameW) / 2, bracketH, frameW, frameW));

		// 下
		view = new View(this);
		view.setBackgroundColor(0xff000000);
		view.setAlpha(0.7f);
		RelativeLayout.LayoutParams p = createLayout(0, frameY2, w, h
				- frameY2);
		_baseLayout.addView(view, p);

		// 戻るボタン
		Button button = new Button(this);
		Drawable btnImg = getResources().getDrawable(R.drawable.btn_close_white);
		button.setBackgroundDrawable(btnImg);
		_baseLayout.addView(
				button,
				createLayout(baseW / 2 - 25, baseH - 50 - 25, 50,
						50));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// hasSurface stays false until surfaceCreated fires, which is what onResume and onPause
		// test.
		hasSurface = false;
		initialized = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// A surface that survived the pause will not fire surfaceCreated or surfaceChanged again, so
		// the camera is opened and its preview started here. Otherwise opening waits for the callback.
		if (hasSurface) {
			initCamera(surfaceHolder);
			surfaceChanged(surfaceHolder, 0, 0, 0);
		} else {
			// The push-buffers type is deprecated, but older platforms require it on a surface
			// that shows a camera preview.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		// The camera is released and myCamera set to null on every pause, so each resume opens a
		// new instance.
		closeCamera();

		// A surface that is still alive keeps its callback so surfaceDestroyed can still clear
		// hasSurface.
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// A null camera here means Camera.open returned null or threw in openCamera. The dialog
		// cannot be cancelled, and its OK button finishes the activity.
		if (myCamera == null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_self);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setTitle("エラー");
			dialogBuilder.setMessage("背面カメラがないため起動できません。");
			dialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialogBuilder.show();
			return;
		}
		// previewSizeを設定
		Camera.Parameters cameraParameters = myCamera.getParameters();
		boolean portrait = isPortrait();
		// The orientation is set again here because onResume also calls this method directly.
		if (portrait) {
			myCamera.setDisplayOrientation(90);
		} else {
			myCamera.setDisplayOrientation(0);
		}
		// カメラでサポートされているプレビューサイズ一覧
		List<Size> sizeList = cameraParameters.getSupportedPreviewSizes();
		Size previewSize = null;
		// 端末の高さまでで最大のプレビューサイズを取得
		int sizeLen = sizeList.size();
		// 画面以下が望ましい
		int maxH = portrait ? displayWidth : displayHeight;
		for (int i = 0; i < sizeLen; ++i) {
			if (sizeList.get(i).height <= maxH) {
				if (previewSize == null
						|| previewSize.height < sizeList.get(i).height) {
					previewSize = sizeList.get(i);
				}
			}
		}
		if (previewSize == null) {
			previewSize = sizeList.get(0);
		}
		// カメラプレビュー設定とstart
		cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
		myCamera.setParameters(cameraParameters);
		myCamera.startPreview();

		// 最初のフォーカスは少し待ってから
		callAutoFocus(500);

		// コールバック
		callOnPreviewFrame(1000);
	}

	/**
	 * A one-shot callback delivers a single frame to onPreviewFrame, so each read has to be
	 * requested again after delay milliseconds.
	 */
	private void callOnPreviewFrame(long delay) {
		final Timer timer = new Timer();

		// The Timer thread only hops to the UI thread, and ends after its one task; the catch covers
		// myCamera being null or released after closeCamera.
		TimerTask task = new TimerTask() {
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							myCamera.setOneShotPreviewCallback(_self);
						} catch (Exception e) {
							// カメラ解放後などの例外は無視する
						}
					}
				});
			}
		};
		timer.schedule(task, delay);
	}

	/**
	 * Same one-task Timer pattern as callOnPreviewFrame. Once the camera is released the call
	 * throws, the exception is swallowed and nothing reschedules, so the focus loop ends.
	 */
	private void callAutoFocus(long delay) {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							myCamera.autoFocus(_self);
						} catch (Exception e) {
							// カメラ解放後などの例外は無視する
						}
					}
				});
			}
		};
		timer.schedule(task, delay);
	}

	/**
	 * Sends barcodeResult back 2000 ms after a decode. No further frame is requested, because
	 * onPreviewFrame reschedules only on failure.
	 */
	private void callBackBarcodeResult() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent();
						intent.putExtra("barcode_result", barcodeResult);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		};
		timer.schedule(task, 2000);
	}

	protected boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera again while the
		// surface is known to exist.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// After this, the next onResume registers the callback again and waits for a new surface
		// before opening the camera.
		hasSurface = false;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// 成功しても失敗しても、再度フォーカスする
		if (success) {
			// 3秒後ぐらい
			callAutoFocus(3000);
		} else {
			callAutoFocus(1000);
		}
	}

	// 枠の位置をプレビュー画像の座標に変換して読み取る
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();

			int scaledX, scaledY, scaledW, scaledH;
			// In portrait the display is rotated 90 degrees while frame data stays in sensor
			// landscape order. Screen top and height therefore map to preview x and width, and
			// screen left and width to preview y and height. Multiplying before dividing keeps
			// integer precision: top 57 on an 1860-tall surface with 1920-wide frames gives
			// 57*1920/1860=58.
			if (isPortrait()) {
				scaledX = captureFrameView.getTop() * size.width
						/ surfaceView.getHeight();
				scaledY = captureFrameView.getLeft() * size.height
						/ surfaceView.getWidth();
				scaledW = captureFrameView.getHeight() * size.width
						/ surfaceView.getHeight();
				scaledH = captureFrameView.getWidth() * size.height
						/ surfaceView.getWidth();
			} else {
				scaledX = captureFrameView.getLeft() * size.width
						/ surfaceView.getWidth();
				scaledY = captureFrameView.getTop() * size.height
						/ surfaceView.getHeight();
				scaledW = captureFrameView.getWidth() * size.width
						/ surfaceView.getWidth();
				scaledH = captureFrameView.getHeight() * size.height
						/ surfaceView.getHeight();
			}
			// The crop rectangle must lie inside the frame; if it does not, the constructor
			// throws, the outer catch logs it and no further frame is requested.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
					data, size.width,
					size.height, scaledX, scaledY, scaledW, scaledH, false);

			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

			MultiFormatReader reader = new MultiFormatReader();

			try {
				// decode throws when no barcode is found in the region, which leads to the 100 ms
				// retry below.
				Result rawResult = reader.decode(bitmap);
				barcodeResult = rawResult.getText();
				callBackBarcodeResult();
			} catch (Exception e) {
				_sys.log(e.getMessage());
				// 読み取りに成功しなければ、もう一度呼び出す
				// 100ms後
				callOnPreviewFrame(100);
			}
		} catch (Exception e) {
			_sys.log(e.getMessage());
		}
	}

	//
	// カメラコントロール
	//
	private void initCamera(SurfaceHolder surfaceHolder) {
		// If Camera.open fails, myCamera stays null and surfaceChanged shows the error dialog.
		try {
			openCamera(surfaceHolder);
		} catch (Exception e) {
			_sys.log(e.getMessage());
		}
	}

	private void openCamera(SurfaceHolder surfaceHolder) throws IOException {
		if (myCamera == null) {
			// Camera.open() opens the first back-facing camera and returns null when the device
			// has none.
			myCamera = Camera.open();
			if (myCamera == null) {
				throw new IOException();
			}
		}
		myCamera.setPreviewDisplay(surfaceHolder);
		if (!initialized) {
			initialized = true;
		}
		// この時点では表示をきめてしまう
		if (isPortrait()) {
			myCamera.setDisplayOrientation(90);
		} else {
			myCamera.setDisplayOrientation(0);
		}
	}

	private void closeCamera() {
		if (myCamera != null) {
			// The preview is stopped before release; the null makes pending timer tasks throw, and
			// their catch blocks ignore it.
			myCamera.stopPreview();
			myCamera.release();
			myCamera = null;
		}
	}

	private void setCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// Requires initFromCameraParameters to have set previewPoint first.
		parameters.setPreviewSize(previewPoint.x, previewPoint.y);
		camera.setParameters(parameters);
	}

	@SuppressWarnings("deprecation")
	private void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		WindowManager manager = (WindowManager) getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// The width is swapped to the long side so that the screen matches landscape sensor sizes
		// when findPreviewPoint is called with portrait false.
		if (width < height) {
			int temp = width;
			width = height;
			height = temp;
		}

		screenPoint = new Point(width, height);
		previewPoint = findPreviewPoint(parameters, screenPoint, false);
	}

	@SuppressLint("NewApi")
	private Point findPreviewPoint(Camera.Parameters parameters,
			Point screenPoint, boolean portrait) {
		Point previewPoint = null;
		int diffPrev = Integer.MAX_VALUE;

		// Among sizes within the pixel bounds, keeps the one whose aspect ratio is closest to the
		// screen's, comparing by cross-multiplication and stopping on an exact match; ties keep
		// the first. For a 1920x1080 screen, 800x480 gives |1920*480-800*1080|=57600 and 640x480
		// gives 230400, so 800x480 wins.
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			int realWidth = size.width;
			int realHeight = size.height;
			int pixels = realWidth * realHeight;
			if (pixels < MIN_PREVIEW_PIXCELS
					|| pixels > MAX_PREVIEW_PIXCELS) {
				continue;
			}
			int supportedPreviewWidth = portrait ? realHeight : realWidth;
			int supportedPreviewHeight = portrait ? realWidth : realHeight;
			int diffRatio = Math.abs(screenPoint.x * supportedPreviewHeight
					- supportedPreviewWidth * screenPoint.y);
			if (diffRatio == 0) {
				previewPoint = new Point(supportedPreviewWidth,
						supportedPreviewHeight);
				break;
			}

			if (diffRatio < diffPrev) {
				diffPrev = diffRatio;
				previewPoint = new Point(supportedPreviewWidth,
						supportedPreviewHeight);
			}

		}

		// If no size is within bounds, the camera's current preview size is used.
		if (previewPoint == null) {
			Camera.Size defaultSize = parameters.getPreviewSize();
			previewPoint = new Point(defaultSize.width, defaultSize.height);
		}

		return previewPoint;
	}
}
