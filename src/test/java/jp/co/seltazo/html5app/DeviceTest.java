/*
 * Drives the app's JavaScript bridge the way a page would and checks the device features it
 * answers for: location, camera, file, recording and barcode scanning. Each test starts the app on
 * a free port, waits for the first tab to show index.html, and may grant permissions. It then
 * calls exec and reads the page's answer back as the javascript: URL the tab last loaded.
 * Activities started for a result are taken with started and answered with result; permission
 * requests are answered with permit, which sends the result through the same dispatch path.
 * Request codes 5001 and 5003–5008 tie each request to its feature.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DeviceTest extends AppTest {
	/**
	 * Permissions are granted only after the page is up, so a test that grants none exercises the
	 * request path, as barcode and permissionsAndClosedScanner do.
	 */
	void start(String... granted) throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		shadowOf(main.getApplication()).grantPermissions(granted);
	}

	/** Calls the bridge as the page does. */
	void exec(String api, String method, String param, int id) {
		((WebActivity.NativeBridge) shadowOf(tab(0)._webView).getJavascriptInterface("fenmeroNative")).exec(api, method, param, id);
		// Idling runs whatever the bridge posted to the main thread, so the answer or started
		// activity is there when exec returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's last answer, once it starts with the given text. */
	String answer(String start) {
		// The wait's outcome is ignored here: if the prefix never shows, the stale URL is returned
		// and the caller's own assertion fails.
		waitFor(() -> shown(0).startsWith("javascript:fenmero." + start));
		return shown(0);
	}

	/** The activity a tab started for a result, as Android hands it to the tab host. */
	Intent started(int requestCode) {
		// Peeking keeps the wait from using up the entry; the get then removes it, so successive
		// calls take started activities in order.
		waitFor(() -> shadowOf((Activity) main).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	/** Delivers a result as Android 15's ActivityThread does, to the tab host, whose dispatchActivityResult hands a tab's to the tab. */
	void result(String who, int requestCode, int resultCode, Intent data) {
		// Tests pass "0" as the who for the first tab's own requests and
		// "@android:requestPermissions:" for permission answers.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult", ClassParameter.from(String.class, who),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "test"));
	}

	/** Answers the tab host's permission request as Android does: the user's choice returns as the request's result. */
	void permit(int requestCode, boolean grant) {
		// Only the last request is looked at, so each request has to be answered before the next
		// exec makes another.
		PermissionsRequest request = shadowOf((Activity) main).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		// Granting in the shadow application too makes later permission checks agree with the
		// reported answer; a denial changes nothing stored.
		if (grant) shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
		// One result per requested permission, all alike; for example, a lone CAMERA request gives
		// the one-element array {PERMISSION_GRANTED}.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		result("@android:requestPermissions:", requestCode, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
				request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	/**
	 * Builds a GPS fix stamped with the current time; altitude and accuracy stay 0, which the
	 * geolocation answer shows as 0.0.
	 */
	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void geolocation() throws Exception {
		start(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix(35.5, 139.25));
		// A one-shot request answers with the simulated fix; numbers print as Java doubles, so the
		// 2 at 102 comes back as 2.0.
		exec("geolocation", "getLocation", "", 1);
		assertTrue(answer("geolocation._getLocationSuccess({").startsWith("javascript:fenmero.geolocation._getLocationSuccess({latitude:35.5,longitude:139.25,altitude:0.0,accuracy:0.0,timestamp:"));
		exec("geolocation", "watchLocation", "", 2);
		shadowOf(lm).simulateLocation(fix(1.5, 2));
		assertTrue(answer("geolocation._watchLocationSuccess({latitude:1.5,longitude:2.0,").endsWith("});"));
		shadowOf(lm).simulateLocation(fix(3.5, 4));
		answer("geolocation._watchLocationSuccess({latitude:3.5,");
		// After clearWatch, the fix at 5.5 must not reach the page, so idling rather than waiting
		// and the 3.5 answer must still be shown.
		exec("geolocation", "clearWatch", "", 3);
		shadowOf(lm).simulateLocation(fix(5.5, 6));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(0).contains("latitude:3.5,"));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		exec("geolocation", "getLocation", "", 4);
		// With both GPS and network providers off, getLocation answers error code 2.
		assertTrue(answer("geolocation._getLocationError").startsWith("javascript:fenmero.geolocation._getLocationError({code:2,message:'"));
	}

	@Test
	public void camera() throws Exception {
		start(Manifest.permission.CAMERA);
		exec("camera", "takePicture", "", 1);
		// takePicture starts an image capture under request code 5003.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(5003).getAction());
		result("0", 5003, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Splitting on the quote takes the text between the first two quotes; for example,
		// "javascript:...('/d/p.jpg');" gives "/d/p.jpg".
		String path = answer("camera._takePictureSuccess('").split("'")[1];
		// A non-empty file shows the returned 8×8 bitmap was written out as JPEG.
		assertTrue(path.endsWith(".jpg") && new File(path).length() > 0);
		exec("camera", "takePicture", "", 2);
		started(5003);
		result("0", 5003, Activity.RESULT_CANCELED, null);
		// A canceled capture with no data answers code 1, 'canceled'.
		assertEquals("javascript:fenmero.camera._takePictureError({code:1,message:'canceled'});", answer("camera._takePictureError"));
		exec("camera", "capture", "", 3);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started(5008).getAction());
		result("0", 5008, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		// capture starts video capture under 5008 and passes the returned content URI through
		// unchanged.
		assertEquals("javascript:fenmero.camera._captureSuccess('content://media/external/video/media/7');", answer("camera._capture"));
	}

	@Test
	public void fileAndMedia() throws Exception {
		start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		// The Java escapes give the page text 'it\'s\nhere'; the read at 140 must echo the same
		// escaped text, so the quote and newline survive both write and read.
		exec("file", "write", "{path:'notes/a.txt',data:'it\\'s\\nhere'}", 1);
		assertEquals("javascript:fenmero.file._writeSuccess(1);", answer("file._write"));
		exec("file", "read", "{path:'notes/a.txt'}", 2);
		assertEquals("javascript:fenmero.file._readSuccess(2,'it\\'s\\nhere');", answer("file._read"));
		exec("file", "remove", "{path:'notes/a.txt'}", 3);
		assertEquals("javascript:fenmero.file._removeSuccess(3);", answer("file._remove"));
		// Paths resolve under getExternalFilesDir(null), so remove deletes that very file.
		assertFalse(new File(main.getExternalFilesDir(null), "notes/a.txt").exists());
		exec("file", "read", "{path:'notes/a.txt'}", 4);
		// Reading a removed file answers code 1.
		assertTrue(answer("file._read").startsWith("javascript:fenmero.file._readError(4,{code:1,message:'"));
		exec("media", "startRecord", "{path:'voice.3gp'}", 5);
		assertEquals("javascript:fenmero.media._startRecordSuccess(5);", answer("media._start"));
		exec("media", "stopRecord", "", 6);
		// stopRecord reports the recording's full path under the external files directory.
		assertEquals("javascript:fenmero.media._stopRecordSuccess(6,'" + new File(main.getExternalFilesDir(null), "voice.3gp") + "');", answer("media._stop"));
		exec("media", "stopRecord", "", 7);
		// A second stopRecord with nothing recording answers code 0.
		assertTrue(answer("media._stop").startsWith("javascript:fenmero.media._stopRecordError(7,{code:0,"));
	}

	/**
	 * Kept so barcode can pause and resume the scanner after scanner() returns.
	 */
	ActivityController<ZXingActivity> scannerController;

	/** Opens the scanner the tab started, as Android would: its surface comes up and the camera shows a preview. */
	ZXingActivity scanner() {
		Intent intent = started(5006);
		assertEquals(ZXingActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, but the surface callbacks are called here by hand
		// with the view's own holder and size, so the camera preview starts.
		scannerController = Robolectric.buildActivity(ZXingActivity.class, intent).setup();
		ZXingActivity zx = scannerController.get();
		SurfaceView sv = ReflectionHelpers.getField(zx, "surfaceView");
		zx.surfaceCreated(sv.getHolder());
		zx.surfaceChanged(sv.getHolder(), 0, sv.getWidth(), sv.getHeight());
		return zx;
	}

	@Test
	public void barcode() throws Exception {
		start();
		exec("barcode", "scan", "", 1);
		// No permission was granted, so scan first asks for CAMERA.
		assertEquals(Manifest.permission.CAMERA, shadowOf((Activity) main).getLastRequestedPermission().requestedPermissions[0]);
		// While the request is open, the host must point at the tab that asked, where the result
		// will go.
		assertEquals(tab(0), main.webActivity);
		permit(5006, true);
		ZXingActivity zx = scanner();
		// Partly covered and back: the surface stays, and the camera opened again shows its preview.
		scannerController.pause().resume();
		Camera camera = ReflectionHelpers.getField(zx, "myCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 preview frame is width×height luma bytes plus half as many chroma bytes; for
		// example, 640×480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode("it's a QR", BarcodeFormat.QR_CODE, 120, 120);
		// Dark modules are drawn black into luma rows 60–179 and columns 30–149 of the white
		// frame, so the preview must be at least 150 wide and 180 tall.
		for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++) if (qr.get(x, y)) frame[(60 + y) * size.width + 30 + x] = 0;
		// Frames are fed until the scanner finishes, which it does once a frame decodes.
		waitFor(() -> {
			shadowOf(camera).invokePreviewCallback(frame);
			camera.setOneShotPreviewCallback(null); // a one-shot callback is used up
			return zx.isFinishing();
		});
		result("0", 5006, shadowOf(zx).getResultCode(), shadowOf(zx).getResultIntent());
		// The decoded text comes back with its apostrophe escaped for the JavaScript string.
		assertEquals("javascript:fenmero.barcode._scanSuccess('it\\'s a QR');", answer("barcode._scan"));
	}

	@Test
	public void permissionsAndClosedScanner() throws Exception {
		start();
		exec("file", "write", "{path:'b.txt',data:'x'}", 9);
		// With no permissions granted, write first asks under 5004 and then succeeds once granted.
		permit(5004, true);
		assertEquals("javascript:fenmero.file._writeSuccess(9);", answer("file._write"));
		exec("camera", "capture", "", 10);
		// capture asks under 5008 and, once granted, starts video capture under the same code.
		permit(5008, true);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started(5008).getAction());
		// CAMERA is withdrawn so scan has to ask again.
		shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		exec("barcode", "scan", "", 11);
		while (shadowOf((Activity) main).getNextStartedActivityForResult() != null) ;
		permit(5006, false);
		// A denied scan starts no scanner.
		assertNull(shadowOf((Activity) main).peekNextStartedActivityForResult());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		exec("barcode", "scan", "", 12);
		ZXingActivity zx = scanner();
		ViewGroup base = ReflectionHelpers.getField(zx, "_baseLayout");
		// Clicking the last child of the scanner's base layout finishes it with a result the tab
		// reports as canceled.
		base.getChildAt(base.getChildCount() - 1).performClick();
		result("0", 5006, shadowOf(zx).getResultCode(), shadowOf(zx).getResultIntent());
		assertEquals("javascript:fenmero.barcode._scanError({code:1,message:'canceled'});", answer("barcode._scan"));
		// A second request while one is open is canceled by Android at once: nothing more happens.
		exec("geolocation", "watchLocation", "", 13);
		// Each of these requests stays unanswered; the page still showing the scan error proves
		// neither sent an answer.
		assertEquals(5001, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
		exec("media", "startRecord", "{path:'r.3gp'}", 14);
		assertEquals(5005, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
		assertTrue(shown(0).contains("_scanError"));
	}
}
