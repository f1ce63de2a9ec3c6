/*
 * Tests how MyFirebaseMessagingService handles data messages. Depending on account, foreground
 * state, type settings and local time, a message becomes a notification on the channel its
 * nt_vibrate and nt_light pick, is handed to MainActivity directly, or is dropped. Each test
 * starts from a built MainActivity, the app in the background and a local clock of 12:00, and then
 * feeds messages straight to onMessageReceived. The local clock is steered by swapping the
 * JVM-wide default time zone, which is put back after each test.
 */
package com.syvano.Game;

import static com.syvano.Game.LocalNotificationBroadcasterTest.posted;
import static com.syvano.Game.LocalNotificationBroadcasterTest.setInFront;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Saved when the instance is made, before setUp changes the zone; JUnit 4 builds a new
     * instance for each test.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        // Built first so the notification channels MainActivity creates exist before any message
        // is posted.
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        setInFront(app, false);
        setClock(12, 0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Picks the default time zone that puts the local clock at hour:minute now. */
    static void setClock(int hour, int minute) {
        // Waits while the UTC second is past 55, so the minute picked below does not roll over
        // before the test reads the clock.
        while (System.currentTimeMillis() / 1000 % 60 > 55)
            Thread.yield();
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset from UTC is wrapped into 0 to 1439 minutes. For 12:00 while UTC reads 15:30,
        // it is (720 - 930) mod 1440 = 1230, which gives GMT+20:30.
        int offset = ((hour * 60 + minute - utcMinutes) % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    private void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("game@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(message.build());
    }

    private void receiveTitled(String type) {
        receive("nt_title", "t", "nt_msg", "m", "type", type);
    }

    private void setting(String key, boolean on) {
        Utility.SetGameAlarmSetting(app, key, on);
    }

    @Test
    public void pushPostsNotificationWhoseTapCarriesPayload() {
        setting("GlobalSetting", true);
        setting("Reward", true);
        // Login id 5 matches targetUId, so the message is for this account.
        Utility.SetInternalFile(app, "last_login_id", "5");
        receive("nt_title", "<b>Gift</b>", "nt_msg", "for you", "nt_ticker", "tick", "nt_vibrate", "true",
                "nt_light", "false", "type", "Reward", "targetUId", "5", "acptWhenAppIsOn", "false", "gift", "gem");

        assertEquals(1, posted(app).size());
        Notification n = posted(app).get(0);
        // nt_vibrate true and nt_light false give the vibrate channel without the -l part.
        assertEquals("notiChannel-v", n.getChannelId());
        assertEquals("Gift", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("for you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        List<String> payload = Arrays.asList(tap.getStringArrayExtra("notification-data"));
        // Only the game's own pairs, type and gift, are carried; the nt_ keys, targetUId and
        // acptWhenAppIsOn are left out.
        assertEquals(4, payload.size());
        assertEquals("Reward", payload.get(payload.indexOf("type") + 1));
        assertEquals("gem", payload.get(payload.indexOf("gift") + 1));
        assertEquals(1, ShadowLog.getLogsForTag("ListenerService").size());
    }

    @Test
    public void eachNotificationTapKeepsItsOwnPayload() throws Exception {
        receive("nt_title", "1", "k", "1");
        receive("nt_title", "2", "k", "2");
        setInFront(app, true);
        // In front and without acptWhenAppIsOn, the third message is neither posted nor started.
        receive("nt_title", "3", "k", "3");
        assertEquals(2, posted(app).size());
        for (Notification n : posted(app)) {
            // Sending each tap must start MainActivity with that notification's own pair, which is
            // matched to it by its title.
            n.contentIntent.send();
            assertArrayEquals(new String[]{"k", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()},
                    shadowOf(app).getNextStartedActivity().getStringArrayExtra("notification-data"));
        }
    }

    @Test
    public void otherTypesNeedGlobalOwnAndNightSettings() {
        // Reward is dropped with no settings on, and still dropped with only GlobalSetting on.
        receiveTitled("Reward");
        setting("GlobalSetting", true);
        receiveTitled("Reward");
        assertEquals(0, posted(app).size());
        // With GlobalSetting on, a message of type None posts.
        receiveTitled("None");
        assertEquals(1, posted(app).size());
        setting("Reward", true);
        receiveTitled("Reward");
        assertEquals(2, posted(app).size());

        // At 23:00 a Reward also needs NightSetting.
        setClock(23, 0);
        receiveTitled("Reward");
        assertEquals(2, posted(app).size());
        setting("NightSetting", true);
        receiveTitled("Reward");
        assertEquals(3, posted(app).size());
    }

    @Test
    public void marketingOnlyMindsQuietHoursFrom21To0800() {
        receiveTitled("Marketing");
        assertEquals(1, posted(app).size());
        int[][] clock = {{8, 0}, {8, 1}, {20, 59}, {21, 0}, {3, 30}};
        // Marketing is blocked from 21:00 through 08:00 inclusive and passes at 08:01 and 20:59;
        // no setting is needed during the day.
        boolean[] passes = {false, true, true, false, false};
        for (int i = 0; i < clock.length; i++) {
            int before = posted(app).size();
            setClock(clock[i][0], clock[i][1]);
            receiveTitled("Marketing");
            assertEquals(clock[i][0] + ":" + clock[i][1], before + (passes[i] ? 1 : 0), posted(app).size());
        }
        // The clock is still at 03:30, and NightMarketingSetting lets Marketing through in quiet
        // hours. That makes the fourth posting, after noon, 08:01 and 20:59.
        setting("NightMarketingSetting", true);
        receiveTitled("Marketing");
        assertEquals(4, posted(app).size());
    }

    @Test
    public void messageForAnotherAccountIsDropped() {
        Utility.SetInternalFile(app, "last_login_id", "5");
        receive("nt_title", "t", "type", "Marketing", "targetUId", "6");
        // Target 6 against login 5 drops both messages: nothing is posted and MainActivity is not
        // started.
        receive("nt_title", "t", "targetUId", "6", "acptWhenAppIsOn", "true");
        assertTrue(posted(app).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inFrontOrUntitledPayloadGoesToGameOnlyWhenAccepted() {
        setInFront(app, true);
        // In front, a message not accepted while the app is on goes nowhere.
        receive("nt_title", "t", "acptWhenAppIsOn", "false", "k", "no");
        assertNull(shadowOf(app).getNextStartedActivity());
        receive("nt_title", "t", "acptWhenAppIsOn", "true", "k", "yes");
        assertArrayEquals(new String[]{"k", "yes"}, shadowOf(app).getNextStartedActivity().getStringArrayExtra("notification-data"));

        setInFront(app, false);
        // Without nt_title the message is not posted even in the background; because
        // acptWhenAppIsOn is true, its pairs go to MainActivity.
        receive("acptWhenAppIsOn", "true", "k", "untitled");
        assertArrayEquals(new String[]{"k", "untitled"}, shadowOf(app).getNextStartedActivity().getStringArrayExtra("notification-data"));
        assertTrue(posted(app).isEmpty());
    }
}
