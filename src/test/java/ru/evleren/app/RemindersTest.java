/*
 * Checks Reminders under Robolectric against the stub backend, through the same calls the app and
 * its receiver make. The loopback server starts once per class and passes every request to the
 * volatile answer handler, which each test resets to serve a fresh copy of stubs/account.json. A
 * test can then change the account with edit, or swap answer for a failing or fixed reply. The
 * helpers read scheduled alarms by request code and use settle to wait for the app's worker
 * threads, so assertions run only after asynchronous syncs and firings have finished.
 */
package ru.evleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * A temp file, so edits made by one test never touch stubs/account.json.
     */
    static Path account;
    /** What the backend answers; each test starts with the stub serving its account file. */
    static volatile HttpHandler answer;

    Context app;
    ShadowAlarmManager alarms;

    @BeforeClass
    public static void backend() throws Exception {
        account = Files.createTempFile("account", ".json");
        // The lambda reads answer on every request, so a test can swap the handler without
        // restarting the server.
        Backend.start(ex -> answer.handle(ex));
    }

    @Before
    public void setUp() throws Exception {
        // Overwrites whatever the previous test wrote into the account.
        Files.copy(Paths.get("stubs/account.json"), account, StandardCopyOption.REPLACE_EXISTING);
        answer = Backend.reminders(account);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A test that opened the activity may leave this flag true, and fire would then post
        // nothing for regular reminders.
        MainActivity.FOREGROUND = false;
    }

    /* ------------------------------- helpers ------------------------------- */

    /** Delivers what is queued on the main thread and waits for the app's worker threads. */
    static void settle() throws InterruptedException {
        // A second round catches worker threads started by main-thread work that the first round
        // delivered. The last idle then delivers what those threads posted back. Only threads
        // whose names start with evleren- are waited for, each for at most 20 seconds.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("evleren-")) t.join(20_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarms by request code. */
    static TreeMap<Integer, ScheduledAlarm> byCode(ShadowAlarmManager alarms) {
        TreeMap<Integer, ScheduledAlarm> out = new TreeMap<>();
        // If two alarms share a request code, the one listed later replaces the earlier.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) out.put(shadowOf(a.operation).getRequestCode(), a);
        return out;
    }

    static String describe(ScheduledAlarm a) {
        Intent i = shadowOf(a.operation).getSavedIntent();
        // Null extras print as "null"; water with an empty name and dose gives "millis water "
        // with two trailing spaces.
        return a.triggerAtTime + " " + i.getStringExtra("kind") + " " + i.getStringExtra("name") + " " + i.getStringExtra("dose");
    }

    /** The rolling reminders, in request code order from RC_FIRST, as "when kind name dose". */
    List<String> reminders() {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm a : byCode(alarms).tailMap(Reminders.RC_FIRST).values()) out.add(describe(a));
        return out;
    }

    void fire(int code) throws InterruptedException {
        alarms.fireAlarm(byCode(alarms).get(code));
        settle();
    }

    /** A reminder set as reschedule would, going off. */
    void remind(String kind, String name, String dose) throws InterruptedException {
        // The alarm is set for tomorrow at 09:00 but fired at once, so only its extras matter.
        Reminders.put(app, at(1, 9, 0), kind, name, dose, Reminders.RC_FIRST);
        fire(Reminders.RC_FIRST);
    }

    void sync() throws InterruptedException {
        Reminders.syncAsync(app);
        settle();
    }

    static Notification shown() {
        Context app = RuntimeEnvironment.getApplication();
        // Only NOTIF_ID is read; every reminder and the snooze cancel use that one id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Reminders.NOTIF_ID);
    }

    /** The shown notification as "title / text", or null. */
    static String shownText() {
        Notification n = shown();
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static void edit(String key, Object value) throws Exception {
        JSONObject a = new JSONObject(new String(Files.readAllBytes(account), StandardCharsets.UTF_8));
        // The stub rereads the file on each request, so the next sync or firing sees the change.
        Files.write(account, a.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The account's cookie in the WebView store, as the web app's login leaves it. */
    static String login(Path account) throws Exception {
        String cookie = new JSONObject(new String(Files.readAllBytes(account), StandardCharsets.UTF_8)).getString("cookie");
        // The stub accepts a request only if its Cookie header holds this exact pair.
        CookieManager.getInstance().setCookie(Reminders.BASE, cookie);
        return cookie;
    }

    void saveRules(String json) {
        Reminders.prefs(app).edit().putString("rules", json).apply();
    }

    static long at(int day, int hour, int minute) {
        // The offset counts in days from today, in the default zone; at(1, 9, 0) is tomorrow at
        // 09:00 local time.
        return LocalDate.now().plusDays(day).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static List<String> started(ActivityController<MainActivity> opened) {
        List<String> actions = new ArrayList<>();
        // Each call takes one intent off the queue of started activities, so the loop empties it.
        for (Intent i; (i = shadowOf(opened.get()).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        return actions;
    }

    /* -------------------------------- opening -------------------------------- */

    @Test
    public void openingLoadsTheWebAppTracksForegroundAndAsksForExactAlarmsOnce() throws Exception {
        // Exact alarms are refused, so opening must start the settings request.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView is the only child of the content frame.
        WebView web = (WebView) ((ViewGroup) first.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Reminders.BASE, shadowOf(web).getLastLoadedUrl());
        assertTrue(MainActivity.FOREGROUND);
        assertTrue(started(first).contains("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
        assertEquals(List.of("android.permission.POST_NOTIFICATIONS"),
                List.of(shadowOf(first.get()).getLastRequestedPermission().requestedPermissions));
        first.pause();
        assertFalse(MainActivity.FOREGROUND);

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // The second opening, with exact alarms still refused, must not ask again.
        assertFalse(started(second).contains("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
        second.pause();
        // Waits for the sync started by the pause, so its thread cannot run into the next test.
        settle();
    }

    /* ------------------------------- scheduling ------------------------------- */

    @Test
    public void reschedulePlansFourDaysOfRemindersWithTicks() throws Exception {
        // Water every 120 minutes from 09:00 to 21:00, pill A at 08:15 with no enabled flag, and
        // pill B disabled.
        saveRules("{\"water\":{\"enabled\":true,\"from\":\"09:00\",\"to\":\"21:00\",\"every_min\":120},"
                + "\"pills\":[{\"name\":\"A\",\"dose\":\"1 tab\",\"time\":\"08:15\"},"
                + "{\"name\":\"B\",\"dose\":\"\",\"time\":\"20:00\",\"enabled\":false}]}");
        long now = System.currentTimeMillis();
        Reminders.reschedule(app);

        List<String> expected = new ArrayList<>();
        // Four days, 0 to 3, each with water at 09, 11 and so on up to 21 (seven times) plus A at
        // 08:15. Times within 30 seconds of now are dropped, so at 10:00 today's 08:15 and 09:00
        // are missing. Each day lists water before pills because that is the request code order
        // the assertion compares.
        for (int day = 0; day < 4; day++) {
            for (int hour = 9; hour <= 21; hour += 2) {
                if (at(day, hour, 0) > now + 30_000) expected.add(at(day, hour, 0) + " water  ");
            }
            if (at(day, 8, 15) > now + 30_000) expected.add(at(day, 8, 15) + " pill A 1 tab");
        }
        assertEquals(expected, reminders());
        // Request codes run without gaps from RC_FIRST, and no older alarm is left above them.
        assertEquals(Reminders.RC_FIRST + expected.size() - 1, (int) byCode(alarms).lastKey());

        ScheduledAlarm replan = byCode(alarms).get(Reminders.RC_REPLAN);
        // The replan tick is set for 00:05 tomorrow.
        assertEquals(at(1, 0, 5), replan.triggerAtTime);
        assertEquals(Reminders.ACT_REPLAN, shadowOf(replan.operation).getSavedIntent().getAction());
        ScheduledAlarm resync = byCode(alarms).get(Reminders.RC_RESYNC);
        assertEquals(AlarmManager.RTC, resync.type);
        assertEquals(3 * 3600_000L, resync.interval);
        // Resync repeats every 3 hours on the RTC clock, and its first run is within a minute of
        // three hours from now.
        assertTrue(Math.abs(resync.triggerAtTime - now - 3 * 3600_000L) < 60_000);

        // A second reschedule must replace every earlier reminder. Pill C has no dose, so each
        // entry ends "pill C ".
        saveRules("{\"water\":{\"enabled\":false},\"pills\":[{\"name\":\"C\",\"time\":\"23:59\"}]}");
        Reminders.reschedule(app);
        for (String r : reminders()) assertTrue(r, r.endsWith(" pill C "));
    }

    @Test
    public void remindersKeepTheirClockTimeOnADayWhenTheClockGoesForward() {
        // A zone whose summer time ended yesterday and starts again at 02:00 tomorrow.
        Calendar day = Calendar.getInstance(new SimpleTimeZone(3 * 3600_000, "plain"));
        day.add(Calendar.DAY_OF_YEAR, -1);
        int endMonth = day.get(Calendar.MONTH), endDay = day.get(Calendar.DAY_OF_MONTH);
        day.add(Calendar.DAY_OF_YEAR, 2);
        TimeZone zone = TimeZone.getDefault();
        // Summer time ended yesterday at 02:00 and starts tomorrow at 02:00, so the offset changes
        // during tomorrow night.
        TimeZone.setDefault(new SimpleTimeZone(3 * 3600_000, "summer", day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH), 0, 2 * 3600_000, endMonth, endDay, 0, 2 * 3600_000));
        try {
            saveRules("{\"pills\":[{\"name\":\"A\",\"time\":\"08:15\"}]}");
            Reminders.reschedule(app);
            Calendar local = Calendar.getInstance();
            for (ScheduledAlarm a : byCode(alarms).tailMap(Reminders.RC_FIRST).values()) {
                local.setTimeInMillis(a.triggerAtTime);
                assertEquals(local.getTime().toString(), 8 * 60 + 15, local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE));
            }
            // Today's 08:15 may already be past, but at least three of the four days must remain.
            assertTrue(byCode(alarms).tailMap(Reminders.RC_FIRST).size() >= 3);
        } finally {
            // The default zone is restored even if an assertion fails, so later tests plan in the
            // real zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void waterWindowsThatDoNotMoveForwardOrDoNotParseScheduleNoWater() {
        // A window that runs backwards, one with equal ends, and one whose start does not parse.
        for (String window : new String[]{"\"from\":\"21:00\",\"to\":\"09:00\"", "\"from\":\"21:00\",\"to\":\"21:00\"",
                "\"from\":\"9h\",\"to\":\"21:00\""}) {
            saveRules("{\"water\":{\"enabled\":true," + window + "}}");
            Reminders.reschedule(app);
            assertEquals(window, List.of(), reminders());
        }
    }

    @Test
    public void theReplanTickReschedulesFromTheSavedRules() throws Exception {
        saveRules("{\"pills\":[]}");
        Reminders.reschedule(app);
        assertEquals(List.of(), reminders());
        // The rules change without a reschedule, so only the replan tick can bring pill A into the
        // alarms.
        saveRules("{\"pills\":[{\"name\":\"A\",\"dose\":\"\",\"time\":\"08:00\"}]}");
        fire(Reminders.RC_REPLAN);
        // Day three lies in the four-day window whatever the current time.
        assertTrue(reminders().contains(at(3, 8, 0) + " pill A "));
    }

    /* --------------------------------- firing --------------------------------- */

    @Test
    public void withoutFreshDataRemindersFallBackToAGenericTextWithSnooze() throws Exception {
        // Every request to the stub now fails, so fire has no fresh data.
        answer = ex -> { throw new IOException("backend down"); };
        remind("water", "", "");
        assertEquals("Пора выпить воды / Откройте Тарелку и отметьте, сколько выпили.", shownText());
        // The fallback carries exactly one action, the 30-minute snooze.
        assertEquals(1, shown().actions.length);
        remind("pill", "Магний", "");
        assertEquals("Время принять Магний / Откройте Тарелку и отметьте приём.", shownText());
        assertEquals("Отложить на 30 мин", String.valueOf(shown().actions[0].title));
    }

    @Test
    public void aReminderInTheForegroundPostsNothing() throws Exception {
        // setup leaves the activity resumed, so FOREGROUND stays true while the reminder fires.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        remind("water", "", "");
        assertNull(shown());
    }

    @Test
    public void waterWithFreshDataShowsTodaysNumbersUntilTheNormIsReached() throws Exception {
        login(account);
        edit("norm", 2000);
        edit("drunk", new JSONArray("[700, 500]"));
        remind("water", "", "");
        // 700 + 500 = 1200 ml of a 2000 ml norm leaves 800 ml.
        assertEquals("Пора выпить воды / Сегодня 1 200 мл из 2 000 — осталось 800 мл.", shownText());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // 1200 + 800 reaches the norm of 2000, so no water reminder is shown.
        edit("drunk", new JSONArray("[1200, 800]"));
        remind("water", "", "");
        assertNull(shown());
    }

    @Test
    public void aPillIsShownWithItsDoseUnlessTakenToday() throws Exception {
        login(account);
        // The second entry differs only in case and surrounding spaces, and must still count as
        // taken.
        for (String taken : new String[]{"[\"Витамин D\"]", "[\"  витамин d \"]"}) {
            edit("taken", new JSONArray(taken));
            remind("pill", "Витамин D", "1 капсула");
            assertNull(taken, shown());
        }
        // A different pill is marked taken, so this one is shown with its dose.
        edit("taken", new JSONArray("[\"Магний\"]"));
        remind("pill", "Витамин D", "1 капсула");
        assertEquals("Время принять Витамин D / 1 капсула. Отметьте приём в Тарелке.", shownText());
    }

    @Test
    public void snoozeDismissesTheReminderAndBringsItBackIn30Minutes() throws Exception {
        answer = ex -> { throw new IOException("backend down"); };
        remind("pill", "Витамин D", "1 капсула");
        long now = System.currentTimeMillis();
        // The snooze button goes to ReminderReceiver, which cancels NOTIF_ID and plans the
        // reminder again.
        shown().actions[0].actionIntent.send();
        settle();
        assertNull(shown());
        // The snooze alarm carries code RC_SNOOZE + 7, fires about 30 minutes from now, and keeps
        // the pill's name and dose.
        ScheduledAlarm snoozed = byCode(alarms).get(Reminders.RC_SNOOZE + 7);
        assertTrue(Math.abs(snoozed.triggerAtTime - now - 30 * 60_000L) < 60_000);
        assertTrue(describe(snoozed).endsWith(" pill Витамин D 1 капсула"));
    }

    /* ---------------------------------- sync ---------------------------------- */

    @Test
    public void syncStoresTheRulesSchedulesThemAndSetsTheSelfTestOnce() throws Exception {
        login(account);
        sync();
        JSONObject rules = new JSONObject(Reminders.prefs(app).getString("rules", ""));
        assertEquals("Витамин D", rules.getJSONArray("pills").getJSONObject(0).getString("name"));
        // Entries for day three prove that the served rules were scheduled, whatever the time of
        // the run.
        assertTrue(reminders().contains(at(3, 9, 30) + " pill Витамин D 1 капсула"));
        assertTrue(reminders().contains(at(3, 21, 0) + " water  "));

        // 990 is the self-test alarm that the first sync sets.
        fire(990);
        assertTrue(shownText().startsWith("Проверка уведомлений / Уведомления работают."));
        assertNull(shown().actions);
        sync();
        // After the self-test has fired, a later sync does not set it again.
        assertNull(byCode(alarms).get(990));
    }

    @Test
    public void aRefusedOrUnreadableAnswerLeavesRulesAndAlarmsAsTheyWere() throws Exception {
        login(account);
        sync();
        String rules = Reminders.prefs(app).getString("rules", "");
        List<String> before = reminders();
        // Emptying pills in the account means that any sync which did apply would change the
        // alarms.
        edit("pills", new JSONArray());

        CookieManager.getInstance().removeAllCookies(null);
        // The null case keeps the stub's handler, which now answers 401. The others return 200
        // with ok false, and a body that is not JSON.
        for (String body : new String[]{null, "{\"ok\": false, \"pills\": []}", "<html>Service unavailable</html>"}) {
            // Without the cookie the stub answers 401; the other answers come from this test.
            if (body != null) answer = ex -> {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            };
            sync();
            // The body is the message, naming the case that failed.
            assertEquals(body, rules, Reminders.prefs(app).getString("rules", ""));
            assertEquals(body, before, reminders());
        }
    }

    @Test
    public void theResyncTickBringsAccountChangesIntoTheAlarms() throws Exception {
        login(account);
        sync();
        edit("pills", new JSONArray("[{\"name\": \"Омега\", \"dose\": \"\", \"time\": \"13:00\"}]"));
        fire(Reminders.RC_RESYNC);
        assertTrue(reminders().contains(at(3, 13, 0) + " pill Омега "));
        // The resync replaces the old rules instead of adding to them.
        assertFalse(String.join("\n", reminders()).contains("Витамин D"));
    }

    @Test
    public void leavingTheAppSavesTheLoginCookieForLaterSyncs() throws Exception {
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        String cookie = login(account);
        opened.pause();
        settle();
        // onPause copied the WebView cookie into the preferences.
        assertEquals(cookie, Reminders.prefs(app).getString("cookie", ""));

        CookieManager.getInstance().removeAllCookies(null);
        Reminders.prefs(app).edit().remove("rules").apply();
        sync();
        // With the WebView store empty, the stub can only have answered because sync sent the
        // cookie saved in the preferences.
        assertNotNull(Reminders.prefs(app).getString("rules", null));
    }
}
