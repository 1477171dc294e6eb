/*
 * Tests ReminderReceiver against the shadow alarm and notification managers. schedule() stores a
 * plan in the "aish_reminder_alarms" preferences and arms an alarm whose intent carries the
 * reminder id as the last path segment of its data URI and the occurrence as a "when" extra.
 * Delivering that alarm shows a notification and arms the next occurrence by the repeat rule;
 * foregroundHandled, boot and clock-change rearming, cancel, stale or early alarms and the
 * permission request are checked too. Times are minute-precision local date-times built from
 * hourAgo, so a reminder scheduled at it is already due.
 */
package ru.ralmetia.aishrebuild.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager manager = app.getSystemService(AlarmManager.class);
    private final ShadowAlarmManager alarms = shadowOf(manager);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Truncating to minutes makes toString() give the same "yyyy-MM-ddTHH:mm" form the plans
     * store, and one hour back makes it due.
     */
    private final LocalDateTime hourAgo = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(1);

    @Before
    public void allowNotifications() {
        // Notifications are allowed by default; the tests that need a denial revoke the permission
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static String idOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment();
    }

    /** Armed alarms by reminder id, as "when" extra at its trigger time. */
    private Map<String, String> armed() {
        Map<String, String> byId = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            String when = intent.getStringExtra("when");
            // Each alarm's trigger time must equal its "when" extra read in the system zone, so
            // the extra and the armed time never disagree.
            assertEquals(LocalDateTime.parse(when).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    alarm.triggerAtTime);
            byId.put(idOf(alarm), when);
        }
        return byId;
    }

    private void deliver(String id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires only this id's alarms, then idles the main looper so work the receiver queued
            // there finishes.
            if (id.equals(idOf(alarm))) alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences plans() {
        // Mode 0 is private mode.
        return app.getSharedPreferences("aish_reminder_alarms", 0);
    }

    @Test
    public void dueDailyReminderNotifiesAndMovesOn() {
        String due = hourAgo.toString();
        assertTrue(ReminderReceiver.schedule(app, "daily", due, "daily", 0));
        // With 31 as the last argument, the late-delivery test expects month-end dates for a
        // monthly plan.
        assertTrue(ReminderReceiver.schedule(app, "month", "2099-01-31T09:00", "monthly", 31));
        assertEquals(Map.of("daily", due, "month", "2099-01-31T09:00"), armed());

        deliver("daily");
        // The notification is tagged with the reminder id and uses id 0.
        Notification shown = shadowOf(notifications).getNotification("daily", 0);
        assertEquals("Напоминание Aish", shown.extras.getString(Notification.EXTRA_TITLE));
        // A daily plan moves on exactly one day from the occurrence just delivered.
        String next = hourAgo.plusDays(1).toString();
        assertEquals(next, armed().get("daily"));
        assertEquals(next + "|daily|1", plans().getString("daily", null));
        // The first check of a delivered occurrence returns true and the second false, so the
        // delivery marker counts once; the armed alarm is left alone.
        assertTrue(ReminderReceiver.foregroundHandled(app, "daily", due));
        assertFalse(ReminderReceiver.foregroundHandled(app, "daily", due));
        assertEquals(next, armed().get("daily"));
    }

    @Test
    public void noMarkerWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderReceiver.schedule(app, "r", hourAgo.toString(), "daily", 0);
        deliver("r");
        // Without the permission nothing is shown and no delivery marker is written, so
        // foregroundHandled has nothing to find.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(plans().getString("delivered:r", null));
        assertFalse(ReminderReceiver.foregroundHandled(app, "r", hourAgo.toString()));
    }

    @Test
    public void bootAndClockChangesRearmEveryPlan() {
        ReminderReceiver.schedule(app, "a", "2099-05-01T07:30", "weekly", 0);
        ReminderReceiver.schedule(app, "b", "2099-06-30T10:00", "monthly", 31);
        // A malformed plan and a delivery marker sit beside the real plans; rearming must skip
        // them without failing, and only "a" and "b" come back.
        plans().edit().putString("broken", "not a plan").putString("delivered:a", "2099-04-24T07:30").commit();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED}) {
            // As after a reboot: no alarm is armed any more.
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) manager.cancel(alarm.operation);
            assertEquals(Map.of(), armed());
            // Sent as an app broadcast so the receiver handles it as it would the system's.
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // Both future plans are rearmed at their stored times, unchanged.
            assertEquals(Map.of("a", "2099-05-01T07:30", "b", "2099-06-30T10:00"), armed());
        }
    }

    @Test
    public void cancelRemovesPlanAlarmAndNotification() {
        ReminderReceiver.schedule(app, "c", hourAgo.toString(), "daily", 0);
        deliver("c");
        // Cancelling after delivery removes the alarm, the shown notification and every stored
        // entry for the id, including its delivery marker.
        ReminderReceiver.cancel(app, "c");
        assertEquals(Map.of(), armed());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Map.of(), plans().getAll());
    }

    @Test
    public void lateDeliveriesJumpToNextOccurrenceByRepeat() {
        // Delivered long after its time, the monthly plan jumps to the current month's last day at
        // 09:00 if that is still ahead, otherwise to the next month's last day.
        ReminderReceiver.schedule(app, "month", "2025-02-28T09:00", "monthly", 31);
        // Ten days and an hour back: one weekly step lands three days in the past, so the next
        // future occurrence is two steps on, hourAgo plus 4 days.
        ReminderReceiver.schedule(app, "week", hourAgo.minusDays(10).toString(), "weekly", 0);
        // An empty repeat is a one-off: its plan goes after delivery, but the delivery marker
        // stays so foregroundHandled still returns true.
        ReminderReceiver.schedule(app, "once", hourAgo.toString(), "", 0);
        for (String id : new String[]{"month", "week", "once"}) deliver(id);
        LocalDateTime now = LocalDateTime.now();
        YearMonth month = YearMonth.from(now);
        LocalDateTime monthEnd = month.atEndOfMonth().atTime(9, 0);
        if (!monthEnd.isAfter(now)) monthEnd = month.plusMonths(1).atEndOfMonth().atTime(9, 0);
        assertEquals(Map.of("month", monthEnd.toString(), "week", hourAgo.plusDays(4).toString()), armed());
        assertNull(plans().getString("once", null));
        assertTrue(ReminderReceiver.foregroundHandled(app, "once", hourAgo.toString()));
    }

    @Test
    public void staleOrEarlyAlarmsShowNothing() {
        ReminderReceiver.schedule(app, "s", hourAgo.toString(), "daily", 0);
        String fire = "ru.ralmetia.aishrebuild.REMINDER";
        // An alarm whose "when" is a day before the stored occurrence is stale: nothing is shown
        // and the plan stays armed.
        new ReminderReceiver().onReceive(app, new Intent(fire, Uri.parse("aish-reminder://x/s"))
                .putExtra("when", hourAgo.minusDays(1).toString()));
        ReminderReceiver.schedule(app, "early", "2099-01-01T10:00", "daily", 0);
        // An alarm fired before its occurrence shows nothing and stays armed.
        deliver("early");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Map.of("s", hourAgo.toString(), "early", "2099-01-01T10:00"), armed());
        // With no plan stored, only a titled alarm without an occurrence is shown.
        new ReminderReceiver().onReceive(app, new Intent(fire, Uri.parse("aish-reminder://x/t"))
                .putExtra("title", "x"));
        // Only the titled alarm with no stored plan produced a notification.
        assertEquals(1, shadowOf(notifications).size());
        // A scanned occurrence at or after the plan drops plan and alarm.
        assertFalse(ReminderReceiver.foregroundHandled(app, "early", "2099-01-01T10:00"));
        assertEquals(Map.of("s", hourAgo.toString()), armed());
    }

    @Test
    public void permissionIsRequestedOnlyWhenMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns true when the permission is already granted; after a denial it returns false and
        // issues a request with code 9174.
        assertTrue(ReminderReceiver.requestPermission(activity));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(ReminderReceiver.requestPermission(activity));
        assertEquals(9174, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
