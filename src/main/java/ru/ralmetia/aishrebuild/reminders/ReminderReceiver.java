/*
 * Schedules one alarm per reminder id, keeps each reminder's plan as "when|repeat|anchor" in
 * private preferences, and when an alarm fires shows a generic notification and arms the next
 * occurrence. schedule arms the alarm before it stores the plan. fire checks the alarm's "when"
 * extra against the stored plan, advances it with Plan.after, and records a delivery marker when a
 * notification was posted. foregroundHandled later consumes that marker. Boot, package-replace and
 * clock broadcasts re-arm every stored plan. The mutating entry points are static synchronized, so
 * they share the class lock and their preference reads and writes never interleave.
 */
package ru.ralmetia.aishrebuild.reminders;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Shows reminder notifications and re-arms the stored alarms after reboot,
 * app update and time changes. Calendar meaning:
 * • monthly repeat keeps the original day and time; day 30/31 shifts to the
 *   last day of shorter months;
 * • daily/weekly repeat keeps the original time and never fires in the past.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    private static final String FIRE = "ru.ralmetia.aishrebuild.REMINDER";
    private static final String CHANNEL = "aish_reminders";

    /**
     * A single file holds two kinds of entry: plans keyed by the bare id, and delivery markers
     * keyed by DELIVERED + id, which restoreAlarms has to skip.
     */
    private static SharedPreferences plans(Context context) {
        return context.getSharedPreferences("aish_reminder_alarms", Context.MODE_PRIVATE);
    }

    /**
     * Returns true when notifications can be posted now. On API 33+ without the grant it only
     * starts the asynchronous request (request code 9174) and returns false, so the outcome
     * arrives through the activity's permission-result callback.
     */
    public static boolean requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(() -> activity.requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, 9174));
            return false;
        }
        return true;
    }

    /**
     * The id goes into the data URI because intent matching compares action and data but not
     * extras, and every PendingIntent here uses request code 0. The URI is therefore what keeps
     * reminders apart, and it lets cancelAlarm find the same PendingIntent without the "when"
     * extra.
     */
    private static Intent alarmIntent(Context context, String id) {
        return new Intent(context, ReminderReceiver.class)
                .setAction(FIRE)
                .setData(new Uri.Builder()
                        .scheme("aish-reminder")
                        .authority(context.getPackageName())
                        .appendPath(id)
                        .build());
    }

    /**
     * The when argument must be an ISO local date-time, or parse throws to the caller. On false
     * nothing is stored; on success any earlier plan and delivery marker for this id are replaced.
     */
    public static synchronized boolean schedule(Context context, String id, String when, String repeat, int anchorDay) {
        Plan plan = new Plan(LocalDateTime.parse(when), repeat, anchorDay);
        if (!arm(context, id, plan)) return false;
        plans(context).edit()
                .putString(id, plan.stored())
                .remove(DELIVERED + id)
                .apply();
        return true;
    }

    private static boolean arm(Context context, String id, Plan plan) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return false;
        // FLAG_UPDATE_CURRENT rewrites the "when" extra on this id's existing PendingIntent, so a
        // newer occurrence supersedes the older alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                alarmIntent(context, id).putExtra("when", plan.when.toString()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This alarm can arrive late, and clock or zone changes can move it, which is why fire
        // checks the due time again.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueMillis(plan), pending);
        return true;
    }

    private static long dueMillis(Plan plan) {
        // The local time is read in the current default zone, so re-arming after a zone change
        // gives a new instant for the same wall-clock time.
        return plan.when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void cancelAlarm(Context context, String id) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and the missing
        // "when" extra doesn't stop the match.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent(context, id),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(pending);
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
        pending.cancel();
    }

    public static synchronized void cancel(Context context, String id) {
        plans(context).edit().remove(id).remove(DELIVERED + id).apply();
        cancelAlarm(context, id);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the id and the number is 0, matching show.
        if (notifications != null) notifications.cancel(id, 0);
    }

    /**
     * Returns whether the alarm already delivered the occurrence due at
     * {@code scannedDue}. The delivery marker is consumed, and the stored plan is
     * dropped unless a later occurrence is already armed.
     */
    public static synchronized boolean foregroundHandled(Context context, String id, String scannedDue) {
        SharedPreferences prefs = plans(context);
        LocalDateTime due = LocalDateTime.parse(scannedDue);
        Plan pending = Plan.parse(prefs.getString(id, null));
        // A plan still at or before the scanned occurrence belongs to that occurrence and is
        // dropped. A later one, such as a daily plan already advanced to tomorrow, stays armed.
        if (pending == null || !pending.when.isAfter(due)) {
            prefs.edit().remove(id).apply();
            cancelAlarm(context, id);
        }
        String delivered = prefs.getString(DELIVERED + id, null);
        prefs.edit().remove(DELIVERED + id).apply();
        return delivered != null && !LocalDateTime.parse(delivered).isBefore(due);
    }

    private static synchronized void restoreAlarms(Context context) {
        // Plans whose value doesn't parse are skipped and left in place. A plan whose time has
        // passed is armed with a past trigger, so it fires promptly and fire advances it.
        for (Map.Entry<String, ?> entry : plans(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(DELIVERED) || !(entry.getValue() instanceof String)) continue;
            Plan plan = Plan.parse((String) entry.getValue());
            if (plan != null) arm(context, entry.getKey(), plan);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // All four broadcasts can invalidate or clear the armed alarms, and each is answered by
        // re-arming from storage.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)) {
            restoreAlarms(context);
            return;
        }
        if (!FIRE.equals(intent.getAction()) || intent.getData() == null) return;
        // The last path segment is the id that alarmIntent appended.
        String id = intent.getData().getLastPathSegment();
        if (id != null && !id.isEmpty()) fire(context, id, intent);
    }

    private static synchronized void fire(Context context, String id, Intent trigger) {
        SharedPreferences prefs = plans(context);
        Plan plan = Plan.parse(prefs.getString(id, null));
        String triggerWhen = trigger.getStringExtra("when");
        if (plan == null) {
            // No stored plan: only an alarm with a title and no occurrence time is still shown.
            if (triggerWhen == null && trigger.hasExtra("title")) show(context, id);
            return;
        }
        // Ignore alarms for an occurrence other than the stored one.
        if (!plan.when.toString().equals(triggerWhen)) return;
        LocalDateTime now = LocalDateTime.now();
        // Not due yet: re-arm the same occurrence without advancing the calendar.
        if (dueMillis(plan) > System.currentTimeMillis()) {
            arm(context, id, plan);
            return;
        }

        // The reference is the later of the due time and now, so a late delivery jumps to the
        // first occurrence after now instead of replaying missed ones. Example: a daily 08:00 plan
        // delivered three days late moves to the next 08:00 after now.
        Plan next = plan.after(now.isBefore(plan.when) ? plan.when : now);
        SharedPreferences.Editor edit = prefs.edit();
        if (next == null) {
            // A one-shot plan has no successor, so its entry is removed.
            edit.remove(id);
        } else {
            // The advanced plan replaces the stored one only when its alarm was set.
            if (arm(context, id, next)) edit.putString(id, next.stored());
        }
        // The marker records the occurrence that was shown, for foregroundHandled.
        if (show(context, id)) edit.putString(DELIVERED + id, plan.when.toString());
        edit.apply();
    }

    /**
     * Returns false, so fire writes no marker, when the permission is missing, notifications are
     * off or the user switched the channel off. Recreating an existing channel keeps the
     * importance the user set, so the later read reflects the user's choice.
     */
    private static boolean show(Context context, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания Aish",
                NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;

        Notification.Builder builder = new Notification.Builder(context, CHANNEL);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("Напоминание Aish")
                .setContentText("Откройте приложение, чтобы посмотреть напоминание.")
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_REMINDER);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // With tag id and number 0, each reminder has at most one notification, and a repeat
        // replaces the previous one.
        manager.notify(id, 0, builder.build());
        return true;
    }

    private static final String DELIVERED = "delivered:";

    /**
     * An immutable occurrence: when is the next due time, repeat is "monthly", "daily", "weekly"
     * or anything else for a one-shot, and anchor is the monthly day.
     */
    private static final class Plan {
        final LocalDateTime when;
        final String repeat;
        final int anchor;

        Plan(LocalDateTime when, String repeat, int anchor) {
            this.when = when;
            this.repeat = repeat;
            // Clamp to a valid day of month.
            this.anchor = Math.max(1, Math.min(31, anchor));
        }

        /**
         * The -1 limit keeps an empty repeat field. A missing field, bad date or bad number yields
         * null, so a corrupt entry reads as absent.
         */
        static Plan parse(String value) {
            if (value == null) return null;
            try {
                String[] part = value.split("\\|", -1);
                return new Plan(LocalDateTime.parse(part[0]), part[1], Integer.parseInt(part[2]));
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        String stored() {
            return when + "|" + repeat + "|" + anchor;
        }

        /**
         * Returns the first occurrence strictly after reference at the original time of day, or
         * null when the plan doesn't repeat.
         */
        Plan after(LocalDateTime reference) {
            LocalDateTime next;
            if ("monthly".equals(repeat)) {
                YearMonth month = YearMonth.from(reference);
                // Example: anchor 31 with a reference in a 30-day month gives day 30. The anchor
                // itself stays 31, so a following 31-day month returns to day 31.
                next = month.atDay(Math.min(anchor, month.lengthOfMonth()))
                        .atTime(when.toLocalTime());
                if (!next.isAfter(reference)) {
                    month = month.plusMonths(1);
                    next = month.atDay(Math.min(anchor, month.lengthOfMonth()))
                            .atTime(when.toLocalTime());
                }
            } else if ("daily".equals(repeat) || "weekly".equals(repeat)) {
                int step = "daily".equals(repeat) ? 1 : 7;
                // The elapsed days are floored to a multiple of the step, which keeps a weekly
                // plan on its weekday. Example: weekly from day 1 at 09:00 with a reference of day
                // 17 at 10:00 gives 16 days → 14 → day 15 at 09:00, which isn't after the
                // reference, so the result is day 22. The max(0, …) handles a reference before
                // when: next starts at when and is returned as is.
                long elapsed = ChronoUnit.DAYS.between(when.toLocalDate(), reference.toLocalDate());
                next = when.plusDays(Math.max(0, elapsed / step) * step);
                if (!next.isAfter(reference)) next = next.plusDays(step);
            } else {
                return null;
            }
            return new Plan(next, repeat, anchor);
        }
    }
}
