/*
 * Handles incoming Firebase data messages by deciding whether to surface them, then passes each
 * message on to the base listener. The payload map is split into display fields and filtering
 * flags. The remaining pairs are packed into a PendingIntent for MainActivity. Filtering reads
 * per-type on/off flags and the last login id through Utility's text files. A message that gets
 * through is shown as a system notification or, when the app is in front or has no title,
 * delivered straight to the activity or dropped.
 */
package com.syvano.Game;

import android.app.PendingIntent;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends ListenerService {
    private void SendNotification(RemoteMessage _remoteMessage) {
        String type = null, title = null, msg = null, ticker = null, targetUId = null;
        boolean vibrate = false, lightEnable = false, acceptDataWhenAppIsOn = false;
        final Map<String, String> data = _remoteMessage.getData();
        final Context context = getApplicationContext();
        if (context == null)
            return;

        // Flat list of alternating key and value strings, so three forwarded entries become six
        // elements; display and filter keys are kept out, while "type" is both read and forwarded.
        List<String> _sendDataL = new ArrayList<>(data.size() * 2);
        //First pull out the meta-data that we need to determine if the notification should be sent
        for (Map.Entry<String, String> entry : data.entrySet()) {
            switch (entry.getKey()) {
                case "nt_title":
                    title = entry.getValue();
                    break;
                case "nt_msg":
                    msg = entry.getValue();
                    break;
                case "nt_ticker":
                    ticker = entry.getValue();
                    break;
                case "nt_vibrate":
                    vibrate = Boolean.valueOf(entry.getValue());
                    break;
                case "nt_light":
                    lightEnable = Boolean.valueOf(entry.getValue());
                    break;
                case "type":
                    type = entry.getValue();
                    _sendDataL.add(entry.getKey());
                    _sendDataL.add(entry.getValue());
                    break;
                case "targetUId":
                    targetUId = entry.getValue();
                    break;
                case "acptWhenAppIsOn":
                    acceptDataWhenAppIsOn = Boolean.valueOf(entry.getValue());
                    break;
                default:
                    _sendDataL.add(entry.getKey());
                    _sendDataL.add(entry.getValue());
                    break;
            }
        }
        // HOUR_OF_DAY runs 0 to 23 in the device's default time zone.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);

        //Respect the user's notification settings and night-time quiet hours
        if (type != null && !type.equals("")) {
            // Marketing messages are gated only by their night flag, not by the global switch.
            if (type.equals("Marketing")) {
                // Quiet hours run from 21:00 through 08:00 inclusive: at 08:00 or 21:00 the
                // message is dropped, at 08:01 or 20:59 it goes through.
                if (!Utility.GetGameAlarmSetting(context, "NightMarketingSetting"))
                    if ((hour < 8 || (hour == 8 && minute == 0)) || hour >= 21)
                        return;
            } else {
                // A flag whose file is absent reads as off, so until GlobalSetting is stored as
                // on, every typed non-Marketing message is dropped here.
                if (!Utility.GetGameAlarmSetting(context, "GlobalSetting"))
                    return;
                // The type string itself names a per-type flag file; "None" opts out of that
                // check.
                if (!type.equals("None") && !Utility.GetGameAlarmSetting(context, type))
                    return;
                if (!Utility.GetGameAlarmSetting(context, "NightSetting"))
                    if ((hour < 8 || (hour == 8 && minute == 0)) || hour >= 21)
                        return;
            }
        }
        //Only send a notification if we are targeting this device
        if (targetUId != null && !targetUId.equals("") && !targetUId.equals(Utility.GetInternalFile(context, Utility.FILENAME_LAST_LOGIN_ID)))
            return;

        //Perform our notification
        PendingIntent pendingIntent = Utility.CreateSendDataPendingIntent(this, MainActivity.class,
                _sendDataL.toArray(new String[_sendDataL.size()]));
        // With the app in front or no title in the payload, no notification is built: the intent
        // either opens MainActivity with the data at once or is cancelled.
        if (Utility.IsTop(context) || title == null) {
            if (acceptDataWhenAppIsOn)
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            else
                pendingIntent.cancel();
        } else
            Utility.SendNotification(context, vibrate, lightEnable, title, msg, ticker, pendingIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Filtering and display run before the base class handles the message.
        SendNotification(remoteMessage);
        super.onMessageReceived(remoteMessage);
    }}
