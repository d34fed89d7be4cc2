/*
 * Schedules local water and pill reminder alarms from a JSON rule set kept in shared preferences,
 * and posts the matching notifications when they go off. syncAsync downloads the rules and stores
 * them, then reschedule cancels the rolling alarms, expands the rules into up to four days of
 * events with plan, and registers each one through put under its own request code from RC_FIRST
 * upward. It also adds a daily replan tick and a three-hour resync heartbeat. Every alarm is a
 * broadcast PendingIntent to ReminderReceiver carrying kind, name and dose extras. fire re-queries
 * the server so a reminder that is already satisfied is dropped, and falls back to a generic text
 * when the request fails.
 */
package ru.evleren.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native medication & water reminders. Schedules AlarmManager alarms from
 * a synced JSON rule set (pills + water drinking window) and shows notifications
 * with a snooze action.
 *
 * All methods are static; an empty rules set schedules nothing.
 */
public final class Reminders {

    /**
     * The preferences file holds "rules", "cookie", "synced_at", "asked_exact" and "selftest"; all
     * state shared between sync, scheduling and firing lives here.
     */
    static final String PREFS = "evleren_rem";
    static final String CHANNEL = "evleren_reminders_v1";
    static final String BASE = System.getProperty("evleren.base", "https://app-backend.example");

    /**
     * Actions keep the PendingIntents apart, because a PendingIntent is matched by action,
     * component and request code, so a fire alarm and a snooze button sharing a code are still
     * distinct.
     */
    static final String ACT_FIRE = "ru.evleren.app.REMIND";
    static final String ACT_SNOOZE = "ru.evleren.app.SNOOZE";
    static final String ACT_REPLAN = "ru.evleren.app.REPLAN";
    static final String ACT_RESYNC = "ru.evleren.app.RESYNC";

    /**
     * Used both as the one notification id, so each new reminder replaces the visible one, and as
     * the request code of the content intent.
     */
    static final int NOTIF_ID = 4100;
    /**
     * The fixed codes (899, 900, 950, plus 957 and 990 used below) lie under RC_FIRST, so cancel's
     * sweep of the rolling range never touches them.
     */
    static final int RC_RESYNC = 899;
    static final int RC_REPLAN = 900;
    static final int RC_SNOOZE = 950;
    static final int RC_FIRST = 1000;
    static final int RC_LAST = 1399;   // rolling reminder request codes 1000..1399 (always cancelled)

    /**
     * FLAG_UPDATE_CURRENT makes a repeated lookup with the same action and code overwrite the
     * extras of the existing PendingIntent, since extras take no part in matching.
     */
    private static int flags() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ----------------------------- channel / notify ----------------------------- */

    static void ensureChannel(Context c) {
        // Notification channels exist only from API 26; older releases post without one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Напоминания «Тарелки»",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Вода и лекарства по расписанию");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    private static PendingIntent openApp(Context c) {
        Intent il = new Intent(c, MainActivity.class);
        il.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a second
        // copy.
        return PendingIntent.getActivity(c, NOTIF_ID, il, flags());
    }

    private static PendingIntent snoozeIntent(Context c, String kind, String name, String dose) {
        Intent s = new Intent(c, ReminderReceiver.class);
        s.setAction(ACT_SNOOZE);
        s.putExtra("kind", kind);
        s.putExtra("name", name);
        s.putExtra("dose", dose);
        // One fixed code means each new notification's snooze button rewrites the extras of the
        // previous one, so only the latest reminder can be snoozed.
        return PendingIntent.getBroadcast(c, RC_SNOOZE, s, flags());
    }

    static void notifyNow(Context c, String title, String body, String kind, String name, String dose) {
        // The channel is ensured on every post, so a notification fired before any reschedule
        // still has its channel.
        ensureChannel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(openApp(c));
        // The self-test notification gets no snooze button, so a test can never come back as a
        // regular reminder.
        if (!"test".equals(kind)) {
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_recent_history,
                    "Отложить на 30 мин",
                    snoozeIntent(c, kind, name, dose)).build());
        }
        try {
            // A SecurityException here, when posting is not allowed, is swallowed so the alarm
            // path finishes normally.
            nm.notify(NOTIF_ID, b.build());
        } catch (SecurityException ignored) { /* notifications denied */ }
    }

    /* ------------------------------- alarm core ------------------------------- */

    static void put(Context c, long when, String kind, String name, String dose, int requestCode) {
        // Registers one wake-up alarm whose broadcast carries kind, name and dose; reusing a
        // request code replaces the earlier alarm under that code.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent f = new Intent(c, ReminderReceiver.class);
        f.setAction(ACT_FIRE);
        f.putExtra("kind", kind);
        f.putExtra("name", name);
        f.putExtra("dose", dose);
        PendingIntent pi = PendingIntent.getBroadcast(c, requestCode, f, flags());
        try {
            // Exact delivery is used when allowed; otherwise setAndAllowWhileIdle lets the system
            // defer the alarm within a window, even in doze.
            if (canExact(am)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (SecurityException e) {
            // The exact call can still throw if permission is lost between the check and the call,
            // so this retries with the inexact variant.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    static boolean canExact(AlarmManager am) {
        // Below API 31 exact alarms need no special grant, so true is returned without asking.
        if (Build.VERSION.SDK_INT < 31) return true;
        try { return am.canScheduleExactAlarms(); } catch (Throwable t) { return false; }
    }

    static void askExact(Context c) {
        if (Build.VERSION.SDK_INT < 31) return;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null || canExact(am)) return;
        // Once per install to avoid settings-spam; we still work via inexact windows.
        if (prefs(c).getBoolean("asked_exact", false)) return;
        // The flag is written before the launch, so a settings screen that fails to open is still
        // not retried.
        prefs(c).edit().putBoolean("asked_exact", true).apply();
        try {
            Intent i = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            i.setData(Uri.parse("package:" + c.getPackageName()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Throwable ignored) {}
    }

    /* --------------------------------- planning --------------------------------- */

    /** "HH:MM" -> minutes since midnight, or -1. */
    private static int mins(String hhmm) {
        try {
            // Example: " 08:30 " becomes 8*60+30 = 510; a missing colon or non-digit throws and
            // yields -1, which callers treat as "skip".
            String[] p = hhmm.trim().split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) { return -1; }
    }

    private static long atMinute(int dayOffset, int minuteOfDay) {
        // Resets to local midnight, moves dayOffset days, then sets the minutes as clock time, so a
        // day on which the clock changes keeps the times; atMinute(1, 5) is 00:05 tomorrow.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        cal.set(Calendar.MINUTE, minuteOfDay);
        return cal.getTimeInMillis();
    }

    /** Cancel every rolling reminder (pill/water) we may have scheduled. */
    static void cancel(Context c) {
        // Sweeps every code in RC_FIRST..RC_LAST, since which codes are in use is not stored
        // anywhere.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (int rc = RC_FIRST; rc <= RC_LAST; rc++) {
            Intent f = new Intent(c, ReminderReceiver.class);
            f.setAction(ACT_FIRE);
            // FLAG_NO_CREATE returns null when nothing is registered under that code, so the sweep
            // creates no new PendingIntents; extras are ignored when matching.
            PendingIntent pi = PendingIntent.getBroadcast(c, rc, f,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling both the alarm and the PendingIntent makes a later FLAG_NO_CREATE lookup
            // return null as well.
            if (pi != null) { am.cancel(pi); pi.cancel(); }
        }
    }

    /** Minutes-of-day water slots from the rules (inclusive of both ends). */
    static int[] waterSlots(JSONObject w) {
        // Missing keys fall back to a 09:00–21:00 window.
        int from = mins(w.optString("from", "09:00"));
        int to = mins(w.optString("to", "21:00"));
        // The interval is clamped to at least 30 minutes, which caps a day at 48 slots.
        int every = Math.max(30, w.optInt("every_min", 120));
        // An unparsable time or a window that does not move forward, such as one crossing
        // midnight, yields no slots.
        if (from < 0 || to <= from) return new int[0];
        // Example: 540..1260 every 120 gives 720/120+1 = 7 slots, 540 to 1260; every 100 gives
        // 720/100+1 = 8 slots, the last at 1240, before the end.
        int n = (to - from) / every + 1;
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = from + i * every;
        return a;
    }

    /** Build the rolling plan: list of {when, kind(0=water,1=pill), payloadIndex}. */
    static ArrayList<long[]> plan(JSONObject rules, long now) {
        ArrayList<long[]> out = new ArrayList<>();
        JSONObject water = rules.optJSONObject("water");
        JSONArray pills = rules.optJSONArray("pills");
        // Plans today plus three days; the 380 cap is checked per day and per pill, while a day's
        // water slots are added without a check.
        for (int day = 0; day < 4 && out.size() < 380; day++) {
            if (water != null && water.optBoolean("enabled", false)) {
                for (int s : waterSlots(water)) {
                    long when = atMinute(day, s);
                    // Events due within 30 seconds or already past are left out, so today's
                    // earlier slots are skipped.
                    if (when > now + 30_000) out.add(new long[]{when, 0, 0});
                }
            }
            if (pills != null) {
                for (int i = 0; i < pills.length(); i++) {
                    if (out.size() >= 380) break;
                    JSONObject p = pills.optJSONObject(i);
                    // Pills default to enabled while water defaults to disabled, so a pill entry
                    // without the flag still fires.
                    if (p == null || !p.optBoolean("enabled", true)) continue;
                    int m = mins(p.optString("time", ""));
                    if (m < 0) continue;
                    long when = atMinute(day, m);
                    // The third element is the pill's index in the rules array; reschedule uses it
                    // to look up name and dose.
                    if (when > now + 30_000) out.add(new long[]{when, 1, i});
                }
            }
        }
        return out;
    }

    /** Cancels old rolling alarms, then schedules new ones from the saved rules + replan tick. */
    static void reschedule(Context c) {
        ensureChannel(c);
        // Cancelling first means slots or pills removed from the rules stop firing once the new
        // set is registered.
        cancel(c);
        scheduleResync(c);
        String raw = prefs(c).getString("rules", "");
        // With no saved rules, only the cancel and the resync heartbeat take effect.
        if (raw == null || raw.isEmpty()) return;
        JSONObject rules;
        try { rules = new JSONObject(raw); } catch (Exception e) { return; }
        JSONArray pills = rules.optJSONArray("pills");

        int rc = RC_FIRST;
        for (long[] ev : plan(rules, System.currentTimeMillis())) {
            // Codes stop before RC_LAST, so at most 399 alarms are registered and the list order
            // only decides which events win the codes.
            if (rc >= RC_LAST) break;
            if (ev[1] == 0) {
                put(c, ev[0], "water", "", "", rc++);
            } else {
                // Name and dose are copied into the alarm extras now, so a later rules change
                // shows only after the next reschedule.
                JSONObject p = pills == null ? null : pills.optJSONObject((int) ev[2]);
                String name = p == null ? "" : p.optString("name", "");
                String dose = p == null ? "" : p.optString("dose", "");
                put(c, ev[0], "pill", name, dose, rc++);
            }
        }

        // Next-day replan safety tick (about 00:05 local time).
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent r = new Intent(c, ReminderReceiver.class);
            r.setAction(ACT_REPLAN);
            PendingIntent pi = PendingIntent.getBroadcast(c, RC_REPLAN, r, flags());
            // The replan tick at 00:05 tomorrow lets the four-day window roll forward even when no
            // sync happens.
            long when = atMinute(1, 5);
            try {
                if (canExact(am)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } catch (SecurityException e) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        }
    }

    /** Heartbeat: a repeating resync tick every ~3 h. */
    static void scheduleResync(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent r = new Intent(c, ReminderReceiver.class);
        r.setAction(ACT_RESYNC);
        PendingIntent pi = PendingIntent.getBroadcast(c, RC_RESYNC, r, flags());
        // The first heartbeat comes three hours from now; re-registering the same PendingIntent on
        // each reschedule moves it out again.
        long when = System.currentTimeMillis() + 3L * 3600_000;
        try {
            // RTC, unlike RTC_WAKEUP, does not wake the device; the tick is delivered at the next
            // wake.
            am.setInexactRepeating(AlarmManager.RTC, when, 3L * 3600_000, pi);
        } catch (Throwable ignored) {}
    }

    static void snooze(Context c, String kind, String name, String dose) {
        // Uses code 957, outside the rolling range, so a reschedule during the 30 minutes does not
        // cancel the snoozed alarm.
        put(c, System.currentTimeMillis() + 30L * 60_000, kind, name, dose, RC_SNOOZE + 7);
    }

    /* -------------------------------- networking -------------------------------- */

    private static String httpGet(String url, String cookie) throws Exception {
        HttpURLConnection co = (HttpURLConnection) new URL(url).openConnection();
        try {
            co.setRequestMethod("GET");
            co.setConnectTimeout(8000);
            co.setReadTimeout(10000);
            co.setRequestProperty("Accept", "application/json");
            if (cookie != null && !cookie.isEmpty()) co.setRequestProperty("Cookie", cookie);
            // Any status other than 200 gives null rather than an exception, and callers treat
            // null as "no fresh data".
            if (co.getResponseCode() != 200) return null;
            InputStream in = co.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int r;
            while ((r = in.read(b)) > 0) bo.write(b, 0, r);
            in.close();
            // The whole body is buffered and decoded as UTF-8 before parsing.
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            co.disconnect();
        }
    }

    /** Best-effort session cookie for the background refresh. */
    private static String cookie(Context c) {
        // Prefer an explicitly saved value, else fall back to the WebView cookie store.
        String saved = prefs(c).getString("cookie", "");
        if (saved != null && !saved.isEmpty()) return saved;
        try {
            String ck = CookieManager.getInstance().getCookie(BASE);
            return ck == null ? "" : ck;
        } catch (Throwable t) { return ""; }
    }

    /** Pull fresh rules from the server on a worker thread and reschedule. */
    static void syncAsync(Context c) {
        // The application context is taken so the worker thread does not hold the caller's
        // activity.
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String body = httpGet(BASE + "/api/reminders", cookie(app));
                    // Only a body that looks like a JSON object with "ok" true replaces the stored
                    // rules; anything else leaves the old rules and alarms in place.
                    if (body == null || !body.trim().startsWith("{")) return;
                    JSONObject j = new JSONObject(body);
                    if (!j.optBoolean("ok", false)) return;
                    // The whole response is stored; reschedule later reads only its "water" and
                    // "pills" keys.
                    prefs(app).edit()
                            .putString("rules", j.toString())
                            .putLong("synced_at", System.currentTimeMillis())
                            .apply();
                    reschedule(app);
                    // One-time end-to-end self-test: a visibly distinct "test" notification
                    // ~70 s after the first successful sync.
                    if (!prefs(app).getBoolean("selftest", false)) {
                        // The flag is set before the alarm is placed, so the self-test is
                        // attempted once per install even if scheduling fails.
                        prefs(app).edit().putBoolean("selftest", true).apply();
                        put(app, System.currentTimeMillis() + 70_000L,
                                "test", "", "", 990);
                    }
                } catch (Exception ignored) { /* sync failures are ignored */ }
            }
        }, "evleren-reminders").start();
    }

    /** Save the current WebView login cookie for background requests. */
    static void saveCookie(Context c) {
        // Copies the WebView cookie into preferences so background requests made by cookie have a
        // session when the WebView is not loaded.
        try {
            String ck = CookieManager.getInstance().getCookie(BASE);
            if (ck != null && !ck.isEmpty()) prefs(c).edit().putString("cookie", ck).apply();
        } catch (Throwable ignored) {}
    }

    /* ----------------------------------- firing ----------------------------------- */

    /**
     * Alarm fired. If the app is in the foreground (and this is not the self-test),
     * stay silent. Otherwise fetch fresh state from the server and notify.
     */
    static void fire(BroadcastReceiver recv, Context c, String kind, String name, String dose) {
        // While the app is in the foreground, non-test reminders are dropped; the broadcast is
        // finished at once.
        if (MainActivity.FOREGROUND && !"test".equals(kind)) {
            if (recv != null) try { recv.goAsync().finish(); } catch (Throwable ignored) {}
            return;
        }
        // goAsync keeps the broadcast alive while the network request runs off the main thread;
        // finally releases it.
        final BroadcastReceiver.PendingResult pr = (recv == null) ? null : recv.goAsync();
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String title;
                    String body;
                    if ("test".equals(kind)) {
                        title = "Проверка уведомлений";
                        body = "Уведомления работают. Дальше Тарелка напомнит про воду и лекарства сама — без Telegram.";
                    } else {
                        // Fetch a fresh truth before notifying.
                        String raw = null;
                        // Network failures are swallowed here so the local fallback text below is
                        // still shown.
                        try { raw = httpGet(BASE + "/api/reminders", cookie(app)); } catch (Exception ignored) {}
                        JSONObject j = null;
                        if (raw != null && raw.trim().startsWith("{")) {
                            try { j = new JSONObject(raw); } catch (Exception ignored) {}
                        }
                        if (j == null || !j.optBoolean("ok", false)) {
                            // No fresh data → show the locally planned reminder rather than nothing.
                            title = "water".equals(kind) ? "Пора выпить воды" : "Время принять " + (name.isEmpty() ? "лекарство" : name);
                            body = "water".equals(kind) ? "Откройте Тарелку и отметьте, сколько выпили." : "Откройте Тарелку и отметьте приём.";
                        } else {
                            if ("water".equals(kind)) {
                                int goal = j.optInt("norm", 2000);
                                int got = j.optInt("today_ml", 0);
                                // Example: norm 2000 and today_ml 2100 give no notification; 1200
                                // gives "Сегодня 1 200 мл из 2 000 — осталось 800 мл."; a norm of
                                // 0 or less never suppresses.
                                if (goal > 0 && got >= goal) return; // already drank
                                title = "Пора выпить воды";
                                body = "Сегодня " + thou(got) + " мл из " + thou(goal) + " — осталось " + thou(Math.max(0, goal - got)) + " мл.";
                            } else {
                                // A pill is suppressed when its name, trimmed and case-folded,
                                // appears in the server's "taken" list.
                                if (alreadyTaken(j, name)) return; // already marked as taken
                                title = "Время принять " + (name.isEmpty() ? "лекарство" : name);
                                body = dose.isEmpty() ? "Отметьте приём в Тарелке." : dose + ". Отметьте приём в Тарелке.";
                            }
                        }
                    }
                    notifyNow(app, title, body, kind, name, dose);
                } catch (Exception e) {
                    // errors are ignored
                } finally {
                    // Runs on every early return as well, so the broadcast is always released.
                    if (pr != null) try { pr.finish(); } catch (Throwable ignored) {}
                }
            }
        }, "evleren-remind-fire").start();
    }

    private static boolean alreadyTaken(JSONObject j, String name) {
        // An unnamed pill can never match, so it is always shown.
        if (name == null || name.isEmpty()) return false;
        JSONArray taken = j.optJSONArray("taken");
        if (taken == null) return false;
        String low = name.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < taken.length(); i++) {
            if (low.equals(taken.optString(i, "").trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** 6000 → "6 000" (regular space; renders fine in notifications, no locale needed). */
    static String thou(int n) {
        // Groups digits from the right: 6000 is reversed and gets a space after the third digit,
        // "000 6", then reversed back to "6 000"; -1234567 gives "-1 234 567".
        String s = String.valueOf(Math.abs(n));
        StringBuilder out = new StringBuilder();
        int c = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            out.append(s.charAt(i));
            c++;
            if (c % 3 == 0 && i > 0) out.append(' ');
        }
        return (n < 0 ? "-" : "") + out.reverse().toString();
    }

    private Reminders() {}
}
