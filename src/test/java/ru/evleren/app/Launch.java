/*
 * The start: runs the app in its host, Robolectric, against the stub backend on loopback, and
 * prints what the system holds and shows. Run by name: mvn -q test -Dtest=Launch
 * (-Devleren.account=FILE serves another account file than stubs/account.json).
 */
package ru.evleren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.Backend;

/**
 * Robolectric supplies the Android framework, so alarms, notifications and the WebView are its
 * shadows and can be inspected from here.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    Context app;
    ShadowAlarmManager alarms;

    @Test
    public void run() throws Exception {
        // Without -Devleren.account the default stubs/account.json is served; the path is read
        // again on every request.
        Path account = Paths.get(System.getProperty("evleren.account", "stubs/account.json"));
        // The stub starts before the activity is built, since Backend.start publishes its loopback
        // address in the evleren.base property.
        Backend.start(Backend.reminders(account));
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // setup runs create and resume, so onCreate loads the web app, asks for exact alarms and
        // syncs; no cookie is stored yet at that point.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Opened the app on " + Reminders.BASE + " with " + account);
        // The cookie goes into the WebView store only after opening, the way the web app's login
        // would leave it; onPause then saves it and syncs with it.
        RemindersTest.login(account);
        opened.pause();
        RemindersTest.settle();
        System.out.println("Left the app; the alarms now set:");
        for (ScheduledAlarm a : RemindersTest.byCode(alarms).values()) System.out.println("  " + line(a));

        // 990 is the request code of the alarm that posts the notification self-test.
        deliver("the self-test", 990);
        // first returns -1 when no alarm of that kind is set, and deliver then reports that no
        // alarm exists.
        deliver("the first water reminder", first("water"));
        deliver("the first pill reminder", first("pill"));

        // This is the notification from the last delivery; its first action is the snooze button,
        // and sending it runs the receiver's snooze branch.
        Notification shown = RemindersTest.shown();
        if (shown != null && shown.actions != null) {
            shown.actions[0].actionIntent.send();
            RemindersTest.settle();
            System.out.println("Snoozed: shown now " + (RemindersTest.shown() == null ? "nothing" : "a notification")
                    + "; set " + line(RemindersTest.byCode(alarms).get(Reminders.RC_SNOOZE + 7)));
        }
    }

    /**
     * The earliest request code from RC_FIRST upward whose intent carries this kind, or -1.
     */
    int first(String kind) {
        for (ScheduledAlarm a : RemindersTest.byCode(alarms).tailMap(Reminders.RC_FIRST).values()) {
            if (kind.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("kind"))) return shadowOf(a.operation).getRequestCode();
        }
        return -1;
    }

    void deliver(String what, int code) throws InterruptedException {
        ScheduledAlarm a = RemindersTest.byCode(alarms).get(code);
        if (a == null) {
            System.out.println("No alarm for " + what);
            return;
        }
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        alarms.fireAlarm(a);
        RemindersTest.settle();
        Notification n = RemindersTest.shown();
        System.out.print("Delivered " + what + " (" + line(a) + "): " + (n == null ? "nothing posted" : "posted " + RemindersTest.shownText()));
        for (int i = 0; n != null && n.actions != null && i < n.actions.length; i++) System.out.print(" [" + n.actions[i].title + "]");
        System.out.println();
    }

    /**
     * Shows the trigger time in the system default zone, then the action, request code and extras.
     */
    static String line(ScheduledAlarm a) {
        Intent i = shadowOf(a.operation).getSavedIntent();
        return Instant.ofEpochMilli(a.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalDateTime() + " "
                + i.getAction() + " code " + shadowOf(a.operation).getRequestCode() + " kind=" + i.getStringExtra("kind")
                + " name=" + i.getStringExtra("name") + " dose=" + i.getStringExtra("dose");
    }
}
