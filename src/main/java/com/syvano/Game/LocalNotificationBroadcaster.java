/*
 * Handles a scheduled broadcast by first checking that it targets the stored last login id, then
 * either posting a system notification or handing its key/value data to MainActivity. The pending
 * intent from Utility.CreateSendDataPendingIntent carries the data in both cases. When
 * Utility.IsTop reports false, the title, subtitle, ticker and the vibration and light flags from
 * the extras go to Utility.SendNotification with that pending intent. Otherwise the pending intent
 * is sent at once if the extra allows it, or cancelled.
 */
package com.syvano.Game;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationBroadcaster  extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if(bundle == null)
            return;
        // When a target uid is present, a missing stored login id or a different one drops the
        // broadcast, so alarms scheduled for one account stay silent after another logs in.
        if(intent.hasExtra(Utility.NOTIFICATION_TARGET_UID)){
            String strLastLoginId = Utility.GetInternalFile(context, Utility.FILENAME_LAST_LOGIN_ID);
            if(strLastLoginId == null)
                return;
            if(intent.getLongExtra(Utility.NOTIFICATION_TARGET_UID, 0) != Long.valueOf(strLastLoginId))
                return;
        }
        String[] strArr = null;
        if(intent.hasExtra(Utility.NOTIFICATION_DATA))
            strArr = bundle.getStringArray(Utility.NOTIFICATION_DATA);
        boolean acptDataWhenAppIsOn = false;
        if(intent.hasExtra(Utility.NOTIFICATION_ACCEPTDATAWHENAPPISON)){
            acptDataWhenAppIsOn = intent.getBooleanExtra(Utility.NOTIFICATION_ACCEPTDATAWHENAPPISON,false);
        }
        PendingIntent pendingIntent = Utility.CreateSendDataPendingIntent(context,MainActivity.class, strArr);
        if(!Utility.IsTop(context)){
            String strTitle = bundle.getString(Utility.NOTIFICATION_TITLE);
            String strSubTitle = bundle.getString(Utility.NOTIFICATION_SUBTITLE);
            String strTicker = bundle.getString(Utility.NOTIFICATION_TICKER);

            boolean vibrate = bundle.getBoolean(Utility.NOTIFICATION_ENABLE_VIBRATION);
            boolean light  = bundle.getBoolean(Utility.NOTIFICATION_ENABLE_LIGHT);

            Utility.SendNotification(context,vibrate,light,strTitle,strSubTitle,strTicker,pendingIntent);
        }else{
            if(acptDataWhenAppIsOn)
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            else
                pendingIntent.cancel();
        }

    }
}
