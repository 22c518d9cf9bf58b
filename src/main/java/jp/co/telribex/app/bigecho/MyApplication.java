/*
 * Runs at process start and restarts the push SDK if an earlier registration saved the flag "YES"
 * in preferences. It acts as the SDK's delegate, turning each incoming push message into a
 * status-bar notification that opens MainActivity. Most other callbacks are passed on to the
 * activity given to setMain, and are only logged while none is set. A successful registration
 * stores the flag that the next onCreate checks.
 */
package jp.co.telribex.app.bigecho;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.livepasspush.sdk.LivepassPushSDK;
import com.livepasspush.sdk.LivepassPushSDKDelegate;

import jp.o2soft.lib.CommonLib;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application implements LivepassPushSDKDelegate {

	/**
	 * Null until setMain is called; every forwarding callback checks it first, so passing null
	 * stops forwarding.
	 */
	private jp.co.seltazo.html5app.MainActivity _main = null;
	public boolean isLivepassInit = false;

	@Override
	public void onCreate() {

		super.onCreate();
		Log.i("[Trace] MyApplication", "MyApplication onCreate");
		LivepassPushSDK pushSdk = LivepassPushSDK.getInstatnce(this);
		// The delegate is set before start so that callbacks from startup reach this object.
		LivepassPushSDK.setPHDelegate(this);
		Log.i("[Trace] MyApplication", "MyApplication onCreate[1]");
		try {

			String flag = CommonLib.loadPreferences(this, "init_livepass");
			if(flag != null && flag.equals("YES")){
				Log.i("[Trace] MyApplication", "MyApplication auto start");
				String apikey = CommonLib.loadPreferences(this, "livepass_apiKey");
				String secretkey = CommonLib.loadPreferences(this, "livepass_apiSecret");
				CommonLib.loadPreferences(this, "livepass_senderId");
				LivepassPushSDK.setApiKey(apikey);
				LivepassPushSDK.setApiSecret(secretkey);
				LivepassPushSDK.setDebugMode(false);
				pushSdk.start();
				// Becomes true only after start returns without throwing.
				isLivepassInit = true;

				Log.i("[Trace]MyApplication", "uuid=" + LivepassPushSDK.getUuId());
				Log.i("[Trace]MyApplication", "eid=" + LivepassPushSDK.getEid());
			}
		}
		catch(Exception e){
			Log.e("[Error]", e.toString());
		}
	}

	public void setMain(jp.co.seltazo.html5app.MainActivity main){
		_main = main;
	}

	@Override
	public void didCommitData() {
		Log.i("[Trace]MyApplication", "MyApplication didCommitData");
		if(_main != null){
			_main.didCommitData();
		}
	}

	@Override
	public void didFailToCommitDataWithError() {
		Log.i("[Trace]MyApplication", "MyApplication didFailToCommitDataWithError");
		if(_main != null){
			_main.didFailToCommitDataWithError();
		}
	}

	@Override
	public void didFailToRegisterRegIDWithError() {
		Log.i("[Trace]MyApplication", "MyApplication didFailToRegisterRegIDWithError");
		if(_main != null){
			_main.didFailToRegisterRegIDWithError();
		}
	}

	@Override
	public boolean didReceivePushMessage(String message) {

		Log.i("[Trace]MyApplication", "MyApplication didReceivePushMessage " + message);
		String url = "";
		String msg = "";

		// The message must be JSON with an "alert" string and a "user" object with an optional
		// "uri". If "user" is missing, the alert text is already stored when getJSONObject throws,
		// so the notification still shows it with no url extra.
		try {
			JSONObject msgobj = new JSONObject(message);
			msg = msgobj.getString("alert");
			JSONObject action = msgobj.getJSONObject("user");
			if(!action.isNull("uri")) url = action.getString("uri");
			Log.i("[Trace]MyApplication", " message " + msg + ", url " + url);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent notifyIntent = new Intent(this, MainActivity.class);
		notifyIntent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		notifyIntent.putExtra("start_param", "FromNotification");//プッシュ通知からのアプリ起動であることを知らせるパラメータを追加
		if(url != null && !url.isEmpty()) notifyIntent.putExtra("url", url);
		// With request code 0 and FLAG_UPDATE_CURRENT, every push reuses one PendingIntent and
		// replaces its extras with those of the latest message.
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder;
		if(Build.VERSION.SDK_INT >= 26){
			// The channel given here is replaced below by one named after the package.
			builder = new NotificationCompat.Builder(this,"fenmero_notification_channel");
		}
		else{
			builder = new NotificationCompat.Builder(this);
		}
		builder.setContentIntent(appIntent);
		builder.setTicker(msg);
		builder.setSmallIcon(R.drawable.ic_push);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(msg);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Without the system service no notification is posted.
		if(manager==null) return false;

		/* ステータスバーに表示 */
		if(Build.VERSION.SDK_INT >= 26){
			String channelId = getPackageName();
			String channelName = getResources().getString(R.string.app_name);
			NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel that already exists does not add a second one, so this is
			// repeated on every message.
			manager.createNotificationChannel(notificationChannel);
			builder.setChannelId(channelId);
		}

		// The fixed id 1 makes each new push replace the previous notification.
		manager.notify(1, builder.build());
		return false;
	}

	@Override
	public void didReceiveRemotePushNotificationWithStateActive(String payload) {

		Log.i("[Trace]MyApplication", "MyApplication didReceiveRemotePushNotificationWithStateActive " + payload);
		if(_main != null){
			_main.didReceiveRemotePushNotificationWithStateActive(payload);
		}
	}

	@Override
	public void didReceiveRemotePushNotificationWithStateInactive(String payload) {

		Log.i("[Trace]MyApplication", "MyApplication didReceiveRemotePushNotificationWithStateInactive " + payload);
		if(_main != null){
			_main.didReceiveRemotePushNotificationWithStateInactive(payload);
		}
	}

	@Override
	public void didRegisterRegIDWithUserInfo() {
		Log.i("[Trace]MyApplication", "MyApplication#didRegisterRegIDWithUserInfo");
		Log.i("[Trace]MyApplication", "eid=" + LivepassPushSDK.getEid());
		// Stores the "YES" flag that onCreate checks, so later launches start the SDK on their
		// own; the key livepass_uuid holds the eid value.
		CommonLib.savePreferences(this,"init_livepass","YES");
		CommonLib.savePreferences(this,"livepass_uuid",LivepassPushSDK.getEid());
	}

	@Override
	public void livepasspushsdkViewDidAppear() {
		Log.i("[Trace]MyApplication", "MyApplication livepasspushsdkViewDidAppear");
		if(_main != null){
			_main.livepasspushsdkViewDidAppear();
		}
	}

	@Override
	public void livepasspushsdkViewDidDisappear() {
		Log.i("[Trace]MyApplication", "MyApplication livepasspushsdkViewDidDisappear");
		if(_main != null){
			_main.livepasspushsdkViewDidDisappear();
		}
	}

	@Override
	public void livepasspushsdkViewWillAppear() {
		Log.i("[Trace]MyApplication", "MyApplication livepasspushsdkViewWillAppear");
		if(_main != null){
			_main.livepasspushsdkViewWillAppear();
		}
	}

	@Override
	public void livepasspushsdkViewWillDisappear() {
		Log.i("[Trace]MyApplication", "MyApplication livepasspushsdkViewWillDisappear");
		if(_main != null){
			_main.livepasspushsdkViewWillDisappear();
		}
	}

	@Override
	public void livepasspushsdkViewDidStoppedVideo(int arg0, int arg1) {
		// Only logged; the two values are not used.
		Log.i("[Trace]MyApplication", "MyApplication livepasspushsdkViewDidStoppedVideo");
	}
}
