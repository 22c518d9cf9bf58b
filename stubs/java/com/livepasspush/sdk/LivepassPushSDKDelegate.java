// Stand-in for the push SDK's delegate interface: the callbacks MyApplication and MainActivity implement.
package com.livepasspush.sdk;

public interface LivepassPushSDKDelegate {
	void didCommitData();
	void didFailToCommitDataWithError();
	void didFailToRegisterRegIDWithError();
	boolean didReceivePushMessage(String message);
	void didReceiveRemotePushNotificationWithStateActive(String payload);
	void didReceiveRemotePushNotificationWithStateInactive(String payload);
	void didRegisterRegIDWithUserInfo();
	void livepasspushsdkViewDidAppear();
	void livepasspushsdkViewDidDisappear();
	void livepasspushsdkViewWillAppear();
	void livepasspushsdkViewWillDisappear();
	void livepasspushsdkViewDidStoppedVideo(int arg0, int arg1);
}
