/*
 * Schedules a repeating weekly reminder alarm through AlarmManager and, when that alarm arrives as
 * a broadcast, posts a vibrating, auto-cancelling status-bar notification that opens
 * reminderActivity. The scheduling overloads first turn their input into a Calendar, then cancel
 * the earlier alarm and register the new one. Scheduling and removal both build their
 * PendingIntent in createPendingIntent with request code ALARM_KEY, so a cancel matches the alarm
 * that was set. reminderActivity is static state that is read only when an alarm fires.
 */
package com.telrolia.service.calculate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.telrolia.service.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * The Alarm Center WAKES up and triggers the whole notification in the statusbar.
 *
 */
public class BENAlarmCenter extends BroadcastReceiver{

	/**
	 * Used both as the id passed to notify and as the extra value, so each firing replaces the
	 * previous reminder notification instead of adding another one.
	 */
	public static final int STATUSBAR_NOTIFICATION_KEY = 111;
	public static int ALARM_KEY = 424242;	
	
	/**
	 * Activity class that the notification opens when tapped; the receiver reads it at firing
	 * time, so it has to be assigned before an alarm goes off.
	 */
	public static Class reminderActivity = null;
	
	/**
	 * Extra name scoped by package, e.g. package "a.b" gives "a.b.alarm"; the opened activity
	 * receives STATUSBAR_NOTIFICATION_KEY under this name.
	 */
	public static String getAlarmPackageKey(Context context){
		return context.getPackageName() + ".alarm";
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	try {
    		
    		Log.i("NOT", "The Bear received an Alarm!");
    		
    		NotificationManager nm = (NotificationManager) context
    		.getSystemService(Context.NOTIFICATION_SERVICE);
    		int icon = R.drawable.app_icon;
    		CharSequence tickerText = context.getString(R.string.reminder) + " - " + context.getString(R.string.reminder_popup);
    		long when = System.currentTimeMillis();
    		// This first Notification only collects the defaults and flags; it is replaced by the
    		// builder result below, which copies notification.defaults and so keeps the vibration.
    		Notification notification = new Notification(icon, tickerText, when);
    		notification.defaults |= Notification.DEFAULT_VIBRATE;
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		CharSequence contentTitle = context.getString(R.string.reminder);
    		CharSequence contentText = context.getString(R.string.reminder_popup);
    		Intent notificationIntent = new Intent(context, reminderActivity);
    		notificationIntent.putExtra(getAlarmPackageKey(context), STATUSBAR_NOTIFICATION_KEY);
    		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
    				notificationIntent, 0);
    		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText)
    				.setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
    				.setContentIntent(contentIntent).setDefaults(notification.defaults)
    				.setAutoCancel(true).build();
    		nm.notify(STATUSBAR_NOTIFICATION_KEY, notification);
    		
		} catch (Exception e) {
            // Any failure while building or posting the notification is caught and shown as a
            // toast, so a broken notification does not crash the receiver.
            Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
		}

	}
	
	/**
	 * Schedules a weekly alarm for the first week to come.
	 */
	public static Calendar scheduleWeeklyNotification(Context context,int weekday,int hour , int minute){

		return scheduleWeeklyNotification(context, nextDateWithParams(weekday, hour, minute));
		
	}
	
	/**
	 * Next time the given weekday, hour and minute occurs, with weekday in Calendar.DAY_OF_WEEK
	 * numbering (SUNDAY=1 to SATURDAY=7); e.g. on a Wednesday (4) asking for Monday (2) gives
	 * (2-4+7)%7 = 5 days ahead.
	 */
	public static Calendar nextDateWithParams(int weekday,int hour , int minute)
	{
		Calendar now = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm a", Locale.getDefault());
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, minute);
		now.set(Calendar.HOUR_OF_DAY, hour);
		int current = now.get(Calendar.DAY_OF_WEEK);		
		// Adding 7 before the modulo keeps the offset in 0..6 even when the requested weekday is
		// earlier in the week than today.
		int add = (weekday - current + 7) % 7 ;
		//add the difference days to reach the requested weekday.		
		now.add(Calendar.DAY_OF_YEAR, add);		
		// Same weekday but an earlier time than now gives an offset of 0 and a past time, so it
		// moves on a full week to the following occurrence.
		if(now.before(Calendar.getInstance(Locale.getDefault()))){
			now.add(Calendar.DAY_OF_YEAR, 7);
		}						
		Log.i("NOT", "Date for next weekday: " + weekday + " is: " + sdf.format(now.getTime()));
		
		return now;
	}
	
	/**
	 * Cancelling first keeps a single alarm for this PendingIntent; the new one fires at nextDate
	 * and then every INTERVAL_DAY * 7 milliseconds, waking the device.
	 */
	public static Calendar scheduleWeeklyNotification(Context context, Calendar nextDate){
		
		removeWeeklyNotification(context);
		
		PendingIntent sender = createPendingIntent(context);
								
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextDate.getTimeInMillis()  ,
				AlarmManager.INTERVAL_DAY * 7, sender);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm a", Locale.getDefault());
                
        Log.i("NOT", "ALARM SET to: " +sdf.format( nextDate.getTime() ));

        return nextDate;
		
	}

	private static PendingIntent createPendingIntent(Context context) {
		Intent intent = new Intent(context, BENAlarmCenter.class);		
		// The same request code and target give an equal PendingIntent on every call, which lets
		// cancel in removeWeeklyNotification find the alarm; FLAG_UPDATE_CURRENT reuses an
		// existing one.
		return PendingIntent.getBroadcast(context, ALARM_KEY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void removeWeeklyNotification(Context context){

        Log.i("NOT", "REMOVING ALL ALARMS");

        PendingIntent sender = createPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);		
	}

	/**
	 * Uses the Date exactly as given, without the weekday and past-time adjustment that
	 * nextDateWithParams applies in the int overload.
	 */
	public static void scheduleWeeklyNotification(Context applicationContext,
			Date currentReminder) {
		
		Log.i("CALC", "Set alarm");
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentReminder);
		
		BENAlarmCenter.scheduleWeeklyNotification(applicationContext, cal);
		
	}

}
