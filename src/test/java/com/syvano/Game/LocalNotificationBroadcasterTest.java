/*
 * Runs Robolectric tests of what happens when an alarm set by MainActivity.AddNotification fires.
 * Depending on the case, the app posts a notification on the channel that its vibrate and light
 * flags pick, posts nothing for a foreign or absent login, or starts MainActivity directly when
 * the app is in front and the eighth argument accepts that. The helpers fake the foreground state
 * through ActivityManager's process list, fire every alarm the AlarmManager shadow holds, and read
 * back what NotificationManager received. MyFirebaseMessagingServiceTest reuses setInFront and
 * posted. Every test adds its alarms and sets the foreground state before it fires.
 */
package com.syvano.Game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationBroadcasterTest {
    /** Puts the app in front, or behind another one, as IsTop reads the process list. */
    static void setInFront(Context context, boolean inFront) {
        // One entry named after the package: IMPORTANCE_FOREGROUND marks the app as in front and
        // IMPORTANCE_CACHED marks it as behind.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = context.getPackageName();
        info.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the whole process list, so each call overrides the state set by the previous
        // one.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** Fires every scheduled alarm, as the alarm service would once its time comes. */
    static void fireAlarms(Context context) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Loops over a copy, so the loop stays valid if firing changes the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            alarms.fireAlarm(alarm);
        // Idling the main looper lets the broadcasts that firing queued reach the receiver before
        // the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> posted(Context context) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void firedAlarmPostsNotificationWhoseTapBringsDataToGame() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Login id 5 matches the first argument of AddNotification, so the alarm belongs to the
        // current account.
        activity.SetLastLoginId(5);
        activity.AddNotification(5, "<b>Chest</b>", "<i>ready</i>", "tick", 1000, true, true, false, new String[]{"k", "v"});
        // With the app behind another one, the alarm posts a notification instead of starting the
        // activity.
        setInFront(activity, false);
        fireAlarms(activity);

        List<Notification> posted = posted(activity);
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("notiChannel-v-l", n.getChannelId());
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        assertEquals("Chest", title.toString());
        // The title's <b> markup is expected to be rendered as HTML: the tags are gone and one
        // StyleSpan covers the bold text.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), StyleSpan.class).length);
        assertEquals("ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tick", n.tickerText.toString());
        assertEquals(activity.getResources().getIdentifier("ic_stat_coffee", "drawable", activity.getPackageName()),
                n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Pausing first mirrors how Android delivers onNewIntent to a running activity; on resume
        // the pairs reach the game joined by commas.
        controller.pause().newIntent(tap).resume();
        assertEquals(Collections.singletonList(MainActivityTest.PUSH + "k,v"), MainActivityTest.sentToUnity());
    }

    @Test
    public void channelFollowsVibrateAndLight() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.SetLastLoginId(5);
        // All four combinations of vibrate and light, each posted once after firing.
        boolean[] flags = {false, true};
        for (boolean vibrate : flags)
            for (boolean light : flags)
                activity.AddNotification(5, "t", "m", "tick", 1000, vibrate, light, false, null);
        setInFront(activity, false);
        fireAlarms(activity);

        List<String> channels = new ArrayList<>();
        for (Notification n : posted(activity))
            channels.add(n.getChannelId());
        Collections.sort(channels);
        // Vibrate picks v or s, and light adds -l.
        assertEquals(Arrays.asList("notiChannel-s", "notiChannel-s-l", "notiChannel-v", "notiChannel-v-l"), channels);
    }

    @Test
    public void alarmForAnotherAccountOrWithoutLoginIsDropped() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        setInFront(activity, false);
        // No login id has been set yet, so the stored id reads as 0 and does not match target 5.
        activity.AddNotification(5, "t", "m", "tick", 1000, true, true, false, null);
        fireAlarms(activity);
        // A different account, 6, is logged in at the second firing, so again nothing is posted.
        activity.SetLastLoginId(6);
        fireAlarms(activity);
        assertTrue(posted(activity).isEmpty());
    }

    @Test
    public void appInFrontGetsDataOnlyWhenAccepted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        activity.SetLastLoginId(5);
        setInFront(activity, true);
        // The eighth argument is false, so while the app is in front the alarm neither posts nor
        // starts the activity.
        activity.AddNotification(5, "t", "m", "tick", 1000, true, true, false, new String[]{"k", "no"});
        fireAlarms(activity);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Drops the first alarm and its record before the accepted one is added under code 0.
        activity.CancelNotification(0);
        activity.AddNotification(5, "t", "m", "tick", 1000, true, true, true, new String[]{"k", "yes"});
        fireAlarms(activity);
        // Accepted while in front: MainActivity is started with the data array, and no
        // notification is posted.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[]{"k", "yes"}, started.getStringArrayExtra("notification-data"));
        assertTrue(posted(activity).isEmpty());
    }
}
