package com.syvano.Game;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the alarms set by MainActivity.AddNotification. It either shows a notification or hands
 * the data straight to the running app.
 */
public class LocalNotificationBroadcaster  extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if(bundle == null)
            return;
        // Targeted alarms fire only for the account stored as last_login_id, and a missing file
        // drops them. Alarms without a target reach every user.
        if(intent.hasExtra("notification-targetUId")){
            String strLastLoginId = Utility.GetInternalFile(context, "last_login_id");
            if(strLastLoginId == null)
                return;
            if(intent.getLongExtra("notification-targetUId", 0) != Long.valueOf(strLastLoginId))
                return;
        }
        String[] strArr = null;
        if(intent.hasExtra("notification-data"))
            strArr = bundle.getStringArray("notification-data");
        boolean acptDataWhenAppIsOn = false;
        if(intent.hasExtra("notification-acptDataWhenAppIsOn")){
            acptDataWhenAppIsOn = intent.getBooleanExtra("notification-acptDataWhenAppIsOn",false);
        }
        PendingIntent test_pi = Utility.CreateSendDataPendingIntent(context,MainActivity.class, strArr);
        // When the app is in front, no notification is shown. The data is sent at once if allowed;
        // otherwise the unused pending intent is cancelled.
        if(!Utility.IsTop(context)){
            String strTitle = bundle.getString("notification-title");
            String strSubTitle = bundle.getString("notification-subtitle");
            String strTicker = bundle.getString("notification-ticker");

            boolean vibrate = bundle.getBoolean("notification-enableVibration");
            boolean light  = bundle.getBoolean("notification-enableLlight");

            Utility.SendNotification(context,vibrate,light,strTitle,strSubTitle,strTicker,test_pi);
        }else{
            if(acptDataWhenAppIsOn)
                try {
                    test_pi.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            else
                test_pi.cancel();
        }

    }
}
