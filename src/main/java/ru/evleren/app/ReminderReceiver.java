/*
 * Receives every alarm and snooze button that Reminders registers, and dispatches on the action
 * with the kind, name and dose extras that the PendingIntent carries.
 */
package ru.evleren.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        String kind = i.getStringExtra("kind");
        String name = i.getStringExtra("name");
        String dose = i.getStringExtra("dose");
        if (Reminders.ACT_FIRE.equals(action)) {
            Reminders.fire(this, c, kind, name, dose);
        } else if (Reminders.ACT_SNOOZE.equals(action)) {
            // The snooze button dismisses the reminder it belongs to before planning it again.
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(Reminders.NOTIF_ID);
            Reminders.snooze(c, kind, name, dose);
        } else if (Reminders.ACT_REPLAN.equals(action)) {
            Reminders.reschedule(c);
        } else if (Reminders.ACT_RESYNC.equals(action)) {
            Reminders.syncAsync(c);
        }
    }
}
