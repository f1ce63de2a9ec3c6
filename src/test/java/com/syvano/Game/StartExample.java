package com.syvano.Game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's part, as Unity would, under Robolectric. Android launches MainActivity
 * with a notification's data; the game then calls a few bridge methods. Run by the README's start
 * command; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent().putExtra("notification-data", new String[]{"type", "Reward", "gift", "gem"});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.SetLastLoginId(42);
        System.out.println("GetLastLoginId() = " + activity.GetLastLoginId());
        activity.AddNotification(42, "<b>Chest</b>", "Your chest is ready", "Chest", 60000, true, true, false,
                new String[]{"chest", "gold"});
        System.out.println("GetAllNotificationInfo() = " + activity.GetAllNotificationInfo());
        System.out.println("ExistNotificationChannel(\"notiChannel-v-l\") = " + activity.ExistNotificationChannel("notiChannel-v-l"));
        System.out.println("GetAndroidVersion() = " + activity.GetAndroidVersion());
        activity.GoogleSilentSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        for (String sent : MainActivityTest.sentToUnity())
            System.out.println("UnitySendMessage: " + sent);
    }
}
