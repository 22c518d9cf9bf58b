/*
 * Backs up the TRACKING_API_PREFS shared preferences file through Android's key/value backup,
 * registered under the key "tracking_uuid". onCreate adds the helper, and the inherited onBackup
 * and onRestore logic then copies that file. requestBackup and requestRestore wrap BackupManager
 * to schedule a backup or to start a restore.
 */
package jp.co.telribex.app.bigecho;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class TheBackupAgent extends BackupAgentHelper {
    /**
     * Because logging is a constant false, the Log helper writes nothing.
     */
    private final Boolean logging = false;
    private final String TAG;
    public static final 			 String 	TRACKING_API_PREFS = 	"TRACKING_API_PREFS";
    public static final 			 String 	TRACKING_API_PREFS_BACKUP_KEY = "tracking_uuid";
    private void Log(String msg) {
        if (logging) {
            Log.i(TAG, msg);
        }
    }

    public TheBackupAgent() {
        super();
        TAG = "APCBackupAgent";
    }

    @Override
    public void onCreate() {
        Log("onCreate");
        SharedPreferencesBackupHelper trackingAPIBackupHelper = new SharedPreferencesBackupHelper(this, TRACKING_API_PREFS);
        // The helper must be registered here, since the helper-based onBackup and onRestore only
        // process helpers that were added by this point.
        addHelper(TRACKING_API_PREFS_BACKUP_KEY, trackingAPIBackupHelper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState,
                         BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        Log("onBackup");
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        Log("onRestore");
        super.onRestore(data, appVersionCode, newState);
    }

    public void requestBackup(Context context) {
        Log("requestBackup");
        BackupManager bm = new BackupManager(context);
        // dataChanged only marks the app's data as changed so the system schedules a backup later.
        bm.dataChanged();
    }

    public boolean requestRestore(Context context) {
        Log("requestRestore");
        BackupManager bm = new BackupManager(context);
        RestoreObserver observer = new RestoreObserver() {

            @Override
            public void restoreStarting(int numPackages) {
                super.restoreStarting(numPackages);
            }

            @Override
            public void restoreFinished(int error) {
                super.restoreFinished(error);
            }
        };
        int error = bm.requestRestore(observer);
        // A zero return from BackupManager.requestRestore means the restore request was accepted,
        // and the observer's callbacks only pass through to the defaults.
        return error == 0;
    }
}
