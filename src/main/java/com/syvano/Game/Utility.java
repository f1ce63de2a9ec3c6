package com.syvano.Game;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Static helpers for notifications, backed by small text files under the app's files directory,
 * each named by a key plus ".txt". Setting flags are stored as "1" or "0" through
 * SetGameAlarmSetting and read back through GetGameAlarmSetting, both going through
 * SetInternalFile and GetInternalFile. Notification ids come from GetNewNotificationId, which
 * CreateSendDataPendingIntent uses as a request code and SendNotification uses as the posted id.
 * SendNotification turns a title, message and PendingIntent into a styled notification whose
 * channel or defaults follow the vibrate and light flags.
 */
public final class Utility {
    /**
     * Prefix for setting files: the GlobalSetting flag lives in noti_settingGlobalSetting.txt and
     * holds 1 or 0.
     */
    public static final String FILENAME_NOTIFICATION_SETTING = "noti_setting";
    public static final String NOTIFICATION_CHANNEL_GROUP_ID = "notiChannelGroup_default";
    /**
     * The four channel ids cover each vibrate and light combination; SendNotification picks one on
     * Android O and later.
     */
    public static final String NOTIFICATION_CHANNEL_VIBRATION_LIGHTON = "notiChannel-v-l";
    public static final String NOTIFICATION_CHANNEL_VIBRATION_LIGHTOFF = "notiChannel-v";
    public static final String NOTIFICATION_CHANNEL_SILENT_LIGHTON = "notiChannel-s-l";
    public static final String NOTIFICATION_CHANNEL_SILENT_LIGHTOFF = "notiChannel-s";
    public static final String NOTIFICATION_TARGET_UID = "notification-targetUId";
    public static final String NOTIFICATION_TITLE = "notification-title";
    public static final String NOTIFICATION_SUBTITLE = "notification-subtitle";
    public static final String NOTIFICATION_TICKER = "notification-ticker";
    public static final String NOTIFICATION_FIRETIME = "notification-firetime";
    public static final String NOTIFICATION_ENABLE_VIBRATION = "notification-enableVibration";
    public static final String NOTIFICATION_ENABLE_LIGHT = "notification-enableLlight";
    public static final String NOTIFICATION_DATA = "notification-data";
    public static final String NOTIFICATION_ACCEPTDATAWHENAPPISON = "notification-acptDataWhenAppIsOn";
    /**
     * Name of the file whose content MyFirebaseMessagingService compares with a message's
     * targetUId.
     */
    public static final String FILENAME_LAST_LOGIN_ID = "last_login_id";
    /**
     * Targets the given activity class and attaches the key/value array under NOTIFICATION_DATA;
     * FLAG_UPDATE_CURRENT replaces the extras if an intent with the same request code is still
     * pending.
     */
    public static PendingIntent CreateSendDataPendingIntent(final Context _context, final Class<?> _cls, final String[] _sendDataL) {
        Intent intent = new Intent(_context, _cls);
        if (_sendDataL != null)
            intent.putExtra(NOTIFICATION_DATA, _sendDataL);
        // The request code is the id the next notification takes, so each notification still shown
        // keeps its own PendingIntent and payload, and cancelling this one leaves theirs alone.
        return PendingIntent.getActivity(_context, GetNewNotificationId(_context), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * getSystemService(Class) exists only from API 23, so older versions look the service up by
     * name and cast.
     */
    public static AlarmManager GetAlarmManager(final Context _context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        else
            return _context.getSystemService(AlarmManager.class);
    }
    /**
     * True only when the stored text is exactly "1"; a missing file, a read error or any other
     * content counts as off.
     */
    public static boolean GetGameAlarmSetting(final Context _context, final String _settingType) {
        String val = GetInternalFile(_context, FILENAME_NOTIFICATION_SETTING + _settingType);
        if (val == null)
            return false;
        return val.equals("1");
    }
    /**
     * Reads the whole of filesDir/<name>.txt into one string, sizing the buffer from the file
     * length, and returns null when the file is absent or reading fails.
     */
    public static String GetInternalFile(final Context _context, final String _filename) {
        BufferedReader bufferedReader = null;
        FileReader fileReader = null;

        try {
            File file = new File(_context.getFilesDir().getPath() + "/" + _filename + ".txt");
            if (!file.exists())
                return null;
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            char[] data = new char[(int)file.length()];
            if (bufferedReader.read(data) == -1)
                return null;
            return new String(data);

        } catch (IOException e) {
            e.printStackTrace();

        }  finally {
            // Closing the BufferedReader also closes the FileReader it wraps, so the FileReader is
            // closed on its own only when the wrapper was never made.
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(bufferedReader == null) {
                if(fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
    /**
     * On Android M and later the id is one above the largest id among this app's visible
     * notifications: ids 3 and 7 showing give 8, none showing gives 0. Earlier versions keep a
     * counter in nextNotiId.txt instead.
     */
    public static int GetNewNotificationId(Context _context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && _context != null) {
            StatusBarNotification[] _notis = GetNotificationManager(_context).getActiveNotifications();
            if (_notis == null)
                return 0;
            int _largestId = -1;
            for (StatusBarNotification _n : _notis)
                _largestId = Math.max(_largestId, _n.getId());
            return _largestId + 1;
        } else {
            String storedId;
            if ((storedId = GetInternalFile(_context.getApplicationContext(), "nextNotiId")) != null) {
                int ret = Integer.valueOf(storedId);
                // Returns the stored value and saves the next one, wrapping after 500: stored 499
                // returns 499 and saves 500, stored 500 returns 500 and saves 0, so ids cycle
                // through 0 to 500.
                int next = ret + 1;
                if (next <= 500)
                    SetInternalFile(_context.getApplicationContext(), "nextNotiId", String.valueOf(next));
                else {
                    next = 0;
                    SetInternalFile(_context.getApplicationContext(), "nextNotiId", String.valueOf(next));
                }
                return ret;
            } else {
                // First use: saves 1 for the next call and returns 0.
                SetInternalFile(_context.getApplicationContext(), "nextNotiId", String.valueOf(1));
                return 0;
            }
        }
    }
    /**
     * Same version split as GetAlarmManager.
     */
    public static NotificationManager GetNotificationManager(Context _context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        else
            return _context.getSystemService(NotificationManager.class);
    }
    /**
     * Reports whether the first entry in the running-process list is in the foreground and its
     * process name contains this package name.
     */
    public static boolean IsTop(Context _context) {

        ActivityManager activityManager = (ActivityManager) _context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo topAppProcess = procInfos.get(0);

        if (topAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && topAppProcess.processName.contains(_context.getPackageName()))
            return true;
        return false;
    }
    /**
     * Posts one auto-cancelling notification whose tap fires the given intent, under a fresh id
     * from GetNewNotificationId.
     */
    public static void SendNotification(Context _context, boolean _vibrate, boolean _lightEnable, String _title, String _msg, String _ticker, PendingIntent _pendingIntent) {
        final Notification.Builder notiBuilder = new Notification.Builder(_context);
        final Resources _res = _context.getResources();
        // Icons are looked up by resource name at run time, and getIdentifier yields 0 when the
        // name is not found.
        final int _smallIcon = _res.getIdentifier("ic_stat_coffee", "drawable", _context.getPackageName());
        final int _largeIcon = _res.getIdentifier("app_icon", "mipmap", _context.getPackageName());
        int _notiId = GetNewNotificationId(_context);
        Spanned _titleStyled = null, _msgStyled = null;
        // Title and message are parsed as HTML so markup in the payload styles the text; from
        // Android N the CSS color option is passed too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            _titleStyled = _title == null ? null : Html.fromHtml(_title);
            _msgStyled = _msg == null ? null : Html.fromHtml(_msg);
        } else {
            _titleStyled = _title == null ? null : Html.fromHtml(_title, Html.FROM_HTML_OPTION_USE_CSS_COLORS);
            _msgStyled = _msg == null ? null : Html.fromHtml(_msg, Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        }
        //Build the notification
        notiBuilder.setContentIntent(_pendingIntent)
                .setContentTitle(_titleStyled)
                .setContentText(_msgStyled)
                .setTicker(_ticker)
                .setSmallIcon(_smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(_res, _largeIcon))
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            notiBuilder.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notiBuilder.setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setColor(Color.argb(255, 97, 79, 65));
        // From O on, vibration and light come from the channel, so the flags only choose which of
        // the four channels is used; vibrate true with light false picks notiChannel-v.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_vibrate == false && _lightEnable == false)
                notiBuilder.setChannelId(NOTIFICATION_CHANNEL_SILENT_LIGHTOFF);
            if (_vibrate == false && _lightEnable == true)
                notiBuilder.setChannelId(NOTIFICATION_CHANNEL_SILENT_LIGHTON);
            if (_vibrate == true && _lightEnable == false)
                notiBuilder.setChannelId(NOTIFICATION_CHANNEL_VIBRATION_LIGHTOFF);
            if (_vibrate == true && _lightEnable == true)
                notiBuilder.setChannelId(NOTIFICATION_CHANNEL_VIBRATION_LIGHTON);
            notiBuilder.setGroup(NOTIFICATION_CHANNEL_GROUP_ID);
        } else {
            // Before O the flags map to builder defaults, and vibrate also switches on the default
            // sound.
            int _builderDefault = 0;
            if (_vibrate)
                _builderDefault |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            if (_lightEnable)
                _builderDefault |= Notification.DEFAULT_LIGHTS;
            notiBuilder.setDefaults(_builderDefault);
        }
        GetNotificationManager(_context).notify(_notiId, notiBuilder.build());
    }
    /**
     * Stores the flag as "1" or "0" in the file GetGameAlarmSetting reads.
     */
    public static void SetGameAlarmSetting(final Context _context, final String _settingType, boolean _on) {
        SetInternalFile(_context, FILENAME_NOTIFICATION_SETTING + _settingType, _on == true ? "1" : "0");
    }
    /**
     * Writes _data to filesDir/<name>.txt, replacing any earlier content, and returns "success" or
     * the message of the first exception caught.
     */
    public static String SetInternalFile(final Context _context, final String _filename, final String _data) {
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;

        try
        {
            File file = new File(_context.getFilesDir().getPath() + "/" + _filename + ".txt");
            if (!file.exists())
                if (!file.createNewFile())
                    throw new Exception("fileNotCreated");
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);

            try {
                // The text goes straight to the FileWriter, and closing the BufferedWriter then
                // closes the FileWriter as well.
                fileWriter.write(_data);

            } finally {
                if(bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }
                if(bufferedWriter == null) {
                    if(fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e.getMessage();
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return e.getMessage();
        }
        return "success";
    }
}
