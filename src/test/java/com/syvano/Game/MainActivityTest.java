/*
 * Tests MainActivity's bridge methods under Robolectric by calling them as the game would and
 * reading the results back from framework shadows, the sign-in classes and the internal file
 * NotificationIntents. What reaches the game is read from the log lines under UnityPlayer.TAG and
 * compared against the PUSH and AUTH prefixes. The notification tests tie three things together:
 * each AddNotification sets an exact alarm whose request code also keys its record in
 * NotificationIntents, cancelling that PendingIntent frees the code for reuse, and
 * GetAllNotificationInfo and CancelNotification are expected to prune alarms and records together.
 */
package com.syvano.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of a push payload message: the receiving object path and the method, then a space
     * before the comma-joined pairs.
     */
    static final String PUSH = "DontDestroyOnLoad/PushNotificationManager ReceiveMessage ";
    /**
     * Prefix of a sign-in result; the text after it is either token,email or Failed Login.
     */
    static final String AUTH = "DontDestroyOnLoad/Auth ReceiveGoogleIdToken ";

    /** What reached the game through UnityPlayer.UnitySendMessage, as "object method message". */
    static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            sent.add(item.msg);
        return sent;
    }

    /**
     * Builds a launch Intent or new Intent that carries the pairs as one flat String array under
     * notification-data, alternating key and value.
     */
    static Intent withData(String... data) {
        return new Intent().putExtra("notification-data", data);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Activity activity) {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Parses NotificationIntents as one JSON object keyed by the request code as a string; each
     * entry holds that record's fields, such as notification-subtitle and notification-data.
     */
    static JSONObject records(Activity activity) throws Exception {
        return new JSONObject(Utility.GetInternalFile(activity, "NotificationIntents"));
    }

    @Test
    public void startCreatesChannelsGroupAndSignInClient() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A full stop-and-restart cycle after setup, after which the counts below must still be
        // four channels and one group.
        MainActivity activity = controller.pause().stop().restart().start().resume().get();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // One channel for each combination of vibrate and light.
        assertEquals(4, nm.getNotificationChannels().size());
        for (String id : new String[]{"notiChannel-s", "notiChannel-s-l", "notiChannel-v", "notiChannel-v-l"})
            assertTrue(id, activity.ExistNotificationChannel(id));
        assertEquals(1, nm.getNotificationChannelGroups().size());
        assertEquals("Game", nm.getNotificationChannelGroup("notiChannelGroup_default").getName());
        int clientId = activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName());
        // The sign-in Intent carries the default_web_client_id string as the server client id,
        // which shows the client was built with requestIdToken on that id.
        assertEquals(activity.getString(clientId),
                activity.mGoogleSignInClient.getSignInIntent().getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
    }

    @Test
    public void notificationPayloadReachesGameOnceFromLaunchAndNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                withData("k1", "v1", "k2", "v2")).setup();
        // A plain pause and resume must not resend the launch payload.
        controller.pause().resume();
        // The new Intent's payload is sent once, and the following pause and resume add nothing.
        controller.pause().newIntent(withData("type", "Reward")).resume();
        controller.pause().resume();
        assertEquals(Arrays.asList(PUSH + "k1,v1,k2,v2", PUSH + "type,Reward"), sentToUnity());
    }

    @Test
    public void payloadIsBatchedAt1024AndOverlongPairSkipped() {
        // Builds values of 500 'a's and 1100 'b's from zero-filled char arrays.
        String v500 = new String(new char[500]).replace('\0', 'a');
        String v1100 = new String(new char[1100]).replace('\0', 'b');
        String v20 = "cccccccccccccccccccc";
        Robolectric.buildActivity(MainActivity.class, withData("a", v500, "b", v500, "big", v1100, "c", v20)).setup();
        // "a" and "b" fit in one batch of 1005 characters; "c" with its 24 would pass 1024
        assertEquals(Arrays.asList(PUSH + "a," + v500 + ",b," + v500, PUSH + "c," + v20), sentToUnity());
        // The big pair alone is 3 + 1 + 1100 = 1104 characters, which is over 1024. It is skipped,
        // and an error is logged under the tag error.
        assertTrue(ShadowLog.getLogsForTag("error").get(0).msg.contains("over 1024"));
    }

    /**
     * Drives GoogleSingnIn through the sign-in screen. The activity must have started the screen
     * for a result with request code 2 and the sign-in action. The screen answers with RESULT_OK
     * and the account Intent, or with RESULT_CANCELED and no data when result is null.
     */
    static void signIn(MainActivity activity, Intent result) {
        activity.GoogleSingnIn();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, screen.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    static Intent account(String id, String idToken, String email) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken)
                .putExtra(GoogleSignIn.EXTRA_EMAIL, email);
    }

    @Test
    public void googleSignInSendsTokenOrFailure() {
        MainActivity activity = start();
        // A cancelled screen leaves no id or token and sends Failed Login.
        signIn(activity, null);
        assertNull(activity.GetGoogleId());
        assertNull(activity.GetGoogleIdToken());
        signIn(activity, account("1234", "tok", "p@example.com"));
        // A successful sign-in sends the id token and the email joined by a comma, while the id
        // itself is only kept for GetGoogleId.
        assertEquals(Arrays.asList(AUTH + "Failed Login", AUTH + "tok,p@example.com"), sentToUnity());
        assertEquals("1234", activity.GetGoogleId());
        assertEquals("tok", activity.GetGoogleIdToken());
    }

    @Test
    public void silentSignInFollowsSignInAndSignOut() {
        // Signs in on one activity; because GoogleSignIn holds the account in a static field, a
        // second activity's silent sign-in finds it.
        signIn(start(), account("77", "tok7", "s@example.com"));
        MainActivity activity = start();
        activity.GoogleSilentSignIn();
        // Lets what the sign-in result queued on the main looper run before the ids are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("77", activity.GetGoogleId());
        assertEquals("tok7", activity.GetGoogleIdToken());
        // Sign-out clears the held account, so the next silent sign-in fails.
        activity.GoogleSignOut();
        assertNull(activity.GetGoogleId());
        activity.GoogleSilentSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        // Three messages: one from the screen sign-in, one from the first silent sign-in, then
        // Failed Login after sign-out.
        assertEquals(Arrays.asList(AUTH + "tok7,s@example.com", AUTH + "tok7,s@example.com", AUTH + "Failed Login"),
                sentToUnity());
    }

    @Test
    public void notificationPolicyAccess() {
        MainActivity activity = start();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(activity.isNotificationPolicyAccessGranted());
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        assertFalse(activity.isNotificationPolicyAccessGranted());

        // Request code 1 with RESULT_CANCELED starts nothing; with RESULT_OK the activity opens
        // the notification-policy access settings.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lastLoginIdIsStoredAndMissingOrBadReadsZero() {
        MainActivity activity = start();
        assertEquals(0, activity.GetLastLoginId());
        activity.SetLastLoginId(42);
        assertEquals(42, activity.GetLastLoginId());
        // A stored value that is not a number reads as 0, the same as a missing file.
        Utility.SetInternalFile(activity, "last_login_id", "abc");
        assertEquals(0, activity.GetLastLoginId());
    }

    @Test
    public void addNotificationSetsExactAlarmsUnderFirstFreeCodes() throws Exception {
        MainActivity activity = start();
        // Robolectric's clock stays still while the looper is not advanced, so this equals the
        // base AddNotification uses and the trigger times can be compared exactly.
        long now = SystemClock.elapsedRealtime();
        activity.AddNotification(5, "T", "first", "tick", 60000, true, false, false, new String[]{"k", "v"});
        activity.AddNotification(5, "T", "second", "tick", 120000, false, false, false, null);
        assertEquals(2, alarms(activity).size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(activity)) {
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
            int code = shadowOf(alarm.operation).getRequestCode();
            // Codes are handed out from 0 upward, so code 0 is the first alarm at now + 60000 and
            // code 1 is the second at now + 120000.
            assertEquals(now + (code == 0 ? 60000 : 120000), alarm.getTriggerAtMs());
            assertEquals(LocalNotificationBroadcaster.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // The data pairs are stored as a JSON object, so the array [k, v] becomes {k: v}.
        assertEquals("v", records(activity).getJSONObject("0").getJSONObject("notification-data").getString("k"));
        assertEquals("second", records(activity).getJSONObject("1").getString("notification-subtitle"));

        // a code whose alarm was cancelled is free again, and its stale record is replaced
        PendingIntent.getBroadcast(activity, 0, new Intent(activity, LocalNotificationBroadcaster.class),
                PendingIntent.FLAG_NO_CREATE).cancel();
        // Code 0 is the lowest free code again, so the third record overwrites entry 0.
        activity.AddNotification(5, "T", "third", "tick", 1000, false, false, false, null);
        assertEquals("third", records(activity).getJSONObject("0").getString("notification-subtitle"));
    }

    @Test
    public void allNotificationInfoListsPendingAndPrunesGoneOrPast() throws Exception {
        MainActivity activity = start();
        // Returns null, not an empty array, when nothing is pending.
        assertNull(activity.GetAllNotificationInfo());
        activity.AddNotification(5, "T", "kept", "tick", 600000, true, true, false, new String[]{"k", "v"});
        // A negative delay puts this record's fire time in the past, so it gets pruned.
        activity.AddNotification(5, "T", "past", "tick", -10000, true, true, false, null);
        activity.AddNotification(5, "T", "gone", "tick", 600000, true, true, false, null);
        // Cancels code 2, the third alarm, so its record no longer has a live PendingIntent.
        PendingIntent.getBroadcast(activity, 2, new Intent(activity, LocalNotificationBroadcaster.class),
                PendingIntent.FLAG_NO_CREATE).cancel();

        JSONArray info = new JSONArray(activity.GetAllNotificationInfo());
        assertEquals(1, info.length());
        JSONObject kept = info.getJSONObject(0);
        assertEquals(0, kept.getInt("requestCode"));
        assertEquals("kept", kept.getString("message"));
        // firetime is compared with the current time in seconds, so it is expected in epoch
        // seconds.
        assertTrue(kept.getLong("firetime") > System.currentTimeMillis() / 1000);
        assertEquals("v", kept.getJSONObject("data").getString("k"));
        // the past record's alarm is cancelled too, and both dropped records are written back
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(activity))
            assertTrue(shadowOf(alarm.operation).getRequestCode() != 1);
        // Only code 0's record is left in the file.
        assertEquals(1, records(activity).length());

        activity.CancelNotification(0);
        // After the only pending record is cancelled, the listing is null again.
        assertNull(activity.GetAllNotificationInfo());
    }

    @Test
    public void cancelNotificationRemovesAlarmAndRecord() throws Exception {
        MainActivity activity = start();
        activity.AddNotification(5, "T", "msg", "tick", 60000, true, true, false, null);
        assertTrue(activity.CancelNotification(0));
        assertTrue(alarms(activity).isEmpty());
        assertEquals(0, records(activity).length());
        // A second cancel of the same code finds nothing and returns false.
        assertFalse(activity.CancelNotification(0));
    }

    @Test
    public void gameAlarmSettingIsStoredAndMissingIsOff() {
        MainActivity activity = start();
        assertFalse(activity.GetGameAlarmSetting("GlobalSetting"));
        activity.SetGameAlarmSetting("GlobalSetting", true);
        assertTrue(activity.GetGameAlarmSetting("GlobalSetting"));
        // Each setting is its own internal file, named noti_setting plus the key, holding 1 when
        // the setting is on.
        assertEquals("1", Utility.GetInternalFile(activity, "noti_settingGlobalSetting"));
        activity.SetGameAlarmSetting("GlobalSetting", false);
        assertFalse(activity.GetGameAlarmSetting("GlobalSetting"));
    }

    @Test
    public void channelsAndGroupsOnDemand() {
        MainActivity activity = start();
        assertFalse(activity.ExistNotificationChannel("event"));
        assertTrue(activity.AddNotificationChannel("event", "Events", true, false));
        assertTrue(activity.ExistNotificationChannel("event"));
        // Adding an id that already exists returns false.
        assertFalse(activity.AddNotificationChannel("event", "Events", true, false));

        assertFalse(activity.ExistNotificationChannelGroup("guild"));
        assertTrue(activity.AddNotificationChannelGroup("guild", "Guild"));
        assertTrue(activity.ExistNotificationChannelGroup("guild"));
        assertFalse(activity.AddNotificationChannelGroup("guild", "Guild"));
    }

    @Test
    public void androidVersionIsApiLevel() {
        // Matches the API level Robolectric runs the test under.
        assertEquals(Build.VERSION.SDK_INT, start().GetAndroidVersion());
    }
}
