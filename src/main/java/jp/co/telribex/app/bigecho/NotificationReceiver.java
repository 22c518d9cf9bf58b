/*
 * Shows the app's local notifications and keeps their alarms alive. The stored list is a JSON
 * array in the "localNotification" preference, and each item carries alertId, fireDate in epoch
 * seconds, alertBody, uri and repeatInterval. After a device boot, onReceive re-arms every future
 * alarm from that list. When an alarm fires, onReceive shows the notification, re-arms repeating
 * items and saves back only the items that are still pending. getPendingAlarmIntent builds the
 * alarm broadcast for both paths and uses alertId as the request code, so there is one alarm slot
 * per alertId.
 */
package jp.co.telribex.app.bigecho;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.o2soft.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
    	Log.i("[Trace]MyApplication", "receiver[1]"); 
        // 端末が起動された際のレシーバー
            String action = intent.getAction();
            if(action != null && action.equals("android.intent.action.BOOT_COMPLETED")){
                // Any exception, such as an item missing alertId or fireDate, ends the whole loop
                // silently, and later items are not re-armed.
                try{
                    String pref = CommonLib.loadPreferences(context, "localNotification");
                    JSONArray localNotificationList = null;
                    if(pref != null && pref.length() > 0){
                        // Unparseable JSON leaves the list null, so nothing is re-armed after
                        // boot.
                        try { localNotificationList = new JSONArray(pref); } catch (Exception e) {}
                    }
                    if(localNotificationList != null){
                        int length = localNotificationList.length();
                        for(int i = 0; i < length; i++){
                            JSONObject item = localNotificationList.getJSONObject(i);
                            int alertId = item.getInt("alertId");
                            int fireDate = item.getInt("fireDate");
                            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            PendingIntent pendingIntent = getPendingAlarmIntent(context, alertId,null,null);
                            // Cancelling both the alarm and the PendingIntent first matters
                            // because getBroadcast with flags 0 would otherwise hand back an
                            // existing PendingIntent with its old extras.
                            am.cancel(pendingIntent);
                            pendingIntent.cancel();
                            // Both sides of the comparison are in seconds, so an item whose time
                            // has passed is dropped rather than fired late.
                            if(fireDate > (int)(System.currentTimeMillis()/1000)){
                            	// AlarmManager wants milliseconds, and the 1000L multiplier avoids
                            	// int overflow; for example, fireDate 100 becomes 100000 ms.
                            	am.set(AlarmManager.RTC_WAKEUP, fireDate*1000L, getPendingAlarmIntent(context ,alertId,item.getString("alertBody"),item.getString("uri")));
                            }
                        }
                    }
                }catch(Exception e){}

                return;
            }

                String alertBody = intent.getStringExtra("alertBody");
                int alertId=0;
                // If the extra is absent, alertId falls back to 0, and that 0 is then used for the
                // notification id and the keep rule below.
                try{alertId = intent.getIntExtra("alertId", 0);}catch(Exception e){};
            try{
                Log.i("[Trace]MyApplication", "receiver[2]");
                long time = System.currentTimeMillis()/1000;
// ノーティフィケーションマネージャの参照を取得 
                NotificationManager nm = (NotificationManager) context 
                        .getSystemService(Context.NOTIFICATION_SERVICE); 
// ノーティフィケーション表示のイベントの生成 
                    Intent notificationIntent = new Intent(context ,MainActivity.class); 
                    // Intent equality includes the action, so a per-alert action makes each
                    // alertId's content PendingIntent distinct even though every one uses request
                    // code 0.
                    notificationIntent.setAction("ALERT_"+Integer.toString(alertId));
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("start_param", "FromNotification");
                    String uri=null;
                    try{uri = intent.getStringExtra("uri");}catch(Exception e){};
                    notificationIntent.putExtra("url",uri);
                    // FLAG_UPDATE_CURRENT makes a re-fired alert's PendingIntent carry the latest
                    // url extra.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
                   // ノーティフィケーションのインスタンスの生成 
                   NotificationCompat.Builder builder = new NotificationCompat.Builder(context); 
                   builder.setSmallIcon(R.drawable.ic_push); 
                   if(alertBody != null){
                	   builder.setContentText(alertBody);
                   }
                   builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
                   builder.setWhen(System.currentTimeMillis());
                   builder.setContentIntent(contentIntent); 
                   builder.setAutoCancel(true); 
                   builder.setDefaults(Notification.DEFAULT_ALL); 
                   // Posting with alertId as the id replaces any earlier notification that has the
                   // same alertId.
                   nm.notify(alertId, builder.build());
                    String pref = CommonLib.loadPreferences(context, "localNotification");
                    JSONArray localNotificationList = null;
                    JSONArray newLocalNotificationList = new JSONArray();

                    if(pref != null && pref.length() > 0){
                        try { localNotificationList = new JSONArray(pref); } catch (Exception e) {}
                    }
                    if(localNotificationList != null){
                        int length = localNotificationList.length();
                        for(int i = 0; i < length; i++){
                            JSONObject item = localNotificationList.getJSONObject(i);
                            int addAlertId = item.getInt("alertId");
                            int fireDate = item.getInt("fireDate");
                            // The current time is taken in seconds to match the stored fireDate
                            // values.
                            int fire = (int) (System.currentTimeMillis() / 1000);
                            boolean isReset = false;
                            // getString throws when the key is absent, so every stored item needs
                            // repeatInterval, alertBody and uri, or the outer catch stops
                            // processing before anything is saved.
                            String repeatInterval = item.getString("repeatInterval");
                            if(repeatInterval != null && (repeatInterval.length() > 0)){
                                // The result is passed straight to am.set as an absolute time, so
                                // CommonLib.getRepeatTime must return epoch seconds; only a
                                // positive result re-arms the alarm.
                                long addTime = CommonLib.getRepeatTime(repeatInterval, fireDate)*1000L;

                                if(addTime > 0){
                                    isReset = true;
                                    PendingIntent pendingIntent = getPendingAlarmIntent(context, addAlertId,item.getString("alertBody"),item.getString("uri"));
                                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    am.set(AlarmManager.RTC_WAKEUP, addTime,pendingIntent);
                                }
                            }
                            // An item survives if it is another alert still in the future, or if
                            // it was just re-armed. For example, after alert 5 fires, a future
                            // alert 7 is kept and a one-shot alert 5 is dropped.
                            if((alertId != addAlertId && fireDate > fire) || isReset){
                                newLocalNotificationList.put(item);
                            }
                        }
                        if(newLocalNotificationList.length() > 0){
                            CommonLib.savePreferences(context, "localNotification", newLocalNotificationList.toString());
                        }else{
                            // An empty string clears the list, which the length check on load
                            // treats as having no notifications.
                            CommonLib.savePreferences(context, "localNotification", "");
                        }
                    }
            }catch(Exception e){}
    }
    // Also used by WebActivity's localNotification API, so that its alarms match the ones set here.
    public static PendingIntent getPendingAlarmIntent(Context context,int alartId,String alartBody,String uri){
        // The request code alartId is what separates the alarms, because extras are ignored when
        // PendingIntents are compared.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("alertId", alartId);
        intent.putExtra("alertBody", alartBody);
        intent.putExtra("uri",uri);
        return PendingIntent.getBroadcast(context, alartId, intent, 0);
    }
}
