/*
 * Static helpers that turn durations, dates, shift items, time ranges, distance intervals and
 * geofence modes into display strings, plus one that builds a call intent. Relative labels come
 * from string resources. For java.util.Date values, today and yesterday are found by comparing
 * Calendar fields; for Joda DateTime values, today and tomorrow are found by comparing LocalDate,
 * both in the default time zone. formatRange combines these checks with isWithinOneDay to decide
 * whether the end needs its own date.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.ReminderMode;
import com.veldaro.nuba.android.model.ScheduleItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date and time and other formatting.
 * 
 * 
 */
public class FormatUtils {

	/**
	 * Example output for "HH:mm:ss": 00:00:08
	 */
	public static String formatDuration(long msec, String format) {
		// Example: 3723500 ms gives secs 3723, so hour 1, min 2 and sec 3, and "HH:mm:ss" becomes
		// "01:02:03"; hours are not wrapped, so 25 hours prints 25.
		int secs = (int) (msec / 1000);
		int sec = secs % 60;
		int min = (secs / 60) % 60;
		int hour = secs / 3600;
		
		String hourStr = hour < 10 ? String.valueOf("0" + hour) : 
			String.valueOf(hour);
		String minStr = min < 10 ? String.valueOf("0" + min) : 
			String.valueOf(min);
		String secStr = sec < 10 ? String.valueOf("0" + sec) : 
			String.valueOf(sec);
				
		// HH, mm and ss contain no regex metacharacters, so replaceAll acts as a plain
		// substitution here.
		return format.replaceAll("HH", hourStr).replaceAll("mm", minStr).replaceAll("ss", secStr);
	}
	
	private static String formatDateTime(DateTime dt, String format) {
		DateTimeFormatter formatter = 
	            DateTimeFormat.forPattern(format);
		return formatter.print(dt);
	}
	
	public static String formatDate(Date dt, String format) {		
		// Creates a new SimpleDateFormat on each call, using the default locale and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(dt);
	}	
	
	private static boolean isToday(Date d) {
		return isSameDay(d, new Date());
	}
	
	private static boolean isTodayDateTime(DateTime date) {
		DateTime now = new DateTime();
		return now.toLocalDate().equals(date.toLocalDate());
	}	
	
	private static boolean isSameDay(Date d1, Date d2) {		
		Calendar date1 = Calendar.getInstance();
		Calendar date2 = Calendar.getInstance();
		date1.setTime(d1);
		date2.setTime(d2);
		
		return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && 
				date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);		
	}
	
	private static boolean isYesterday(Date d) {		
		Calendar date1 = Calendar.getInstance();
		Calendar date2 = Calendar.getInstance();
		date1.setTime(d);
		// Calendar.add rolls the year, so on 1 January the previous day is matched as the last day
		// of the prior year.
		date2.add(Calendar.DAY_OF_YEAR, -1);
		
		return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && 
				date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);		
	}	
	
	private static boolean isTomorrow(DateTime date) {
		DateTime tomorrow = new DateTime().plusDays(1);				
		LocalDate tomorrowLD = tomorrow.toLocalDate();
		LocalDate checkLD = date.toLocalDate();		
		return tomorrowLD.isEqual(checkLD);
	}
	
	private static boolean isWithinOneDay (DateTime start, DateTime end) {
        DateTime startPlusDay = start.plusDays(1);
        // The end must be strictly before start plus one calendar day: start 22:00 Monday with end
        // 06:00 Tuesday counts as within one day, while end 22:00 Tuesday does not.
        return end.isBefore(startPlusDay);
	}
	
	public static String formatRelativeDate(Context ctx, Date dt, String dateFormat, String timeFormat) {
		String str = null;
		if (dt != null) {
			String time = formatDate(dt, timeFormat);
			String date;
			
			if (isToday(dt)) {
				date = ctx.getString(R.string.timeToday);
			} else if (isYesterday(dt)) {
				date = ctx.getString(R.string.timeYesterday);
			} else {
				date = formatDate(dt, dateFormat);
			}
			
			// The result is the day label or date, a space, then the time; a null date returns
			// null.
			str = date + " " + time;
		}
		return str;
	}
	
	public static String formatShiftTimes(ScheduleItem item, String dateFormat, String timeFormat) {
		StringBuilder str = new StringBuilder();
		String startTime = formatDate(item.getInTime().toDate(), timeFormat);
		// LATER items show the date and start time; all other items show start and end times,
		// which needs a non-null out time.
		if (item.group == ScheduleItem.ScheduleGroup.LATER) {
			String date = formatDate(item.getInTime().toDate(), dateFormat);
			str.append(date);
			str.append(", ");
			str.append(startTime);
		} else {
			str.append(startTime);
			str.append(" - ");
			String endTime = formatDate(item.getOutTime().toDate(), timeFormat);
			str.append(endTime);
		}
		return str.toString();
	}
	
	public static String formatRange(Context ctx, DateTime start, DateTime end, String dateFormat, String timeFormat) {
		if (start == null || end == null) {
			return null;
		}		
		
		StringBuilder str = new StringBuilder();
		// Example: start today 09:00 and end today 17:00 gives the timeToday string followed by "
		// 09:00 - 17:00"; if the end were more than a day later and fell tomorrow, the tomorrow
		// string and the time would take the place of the end date.
		if (isTodayDateTime(start)) {
			str.append(ctx.getString(R.string.timeToday));
		} else if (isTomorrow(start)) {
			str.append(ctx.getString(R.string.timeTomorrow));
		} else {
			String startDate = formatDateTime(start, dateFormat);
			str.append(startDate);
		}
		str.append(" ");
		String startTime = formatDateTime(start, timeFormat);
		str.append(startTime);

		str.append(" - ");
		
		if (isWithinOneDay(start, end)) {
			String endTime = formatDateTime(end, timeFormat);
			str.append(endTime);
		} else {
			if (isTomorrow(end)) {
				str.append(ctx.getString(R.string.timeTomorrow));
			} else {
				String endDate = formatDateTime(end, dateFormat);
				str.append(endDate);
			}
			str.append(" ");
			String endTime = formatDateTime(end, timeFormat);
			str.append(endTime);
		}
		return str.toString();
	}
	
	public static String formatDistanceInterval(Context ctx, int interval) {
		String ret = null;
		// Only the listed meter values map to a label, with -1 meaning the long interval; any
		// other value returns null.
		switch (interval) {
		case -1:
			ret = ctx.getString(R.string.distance_interval_long);
			break;
		case 50:
			ret = ctx.getString(R.string.distance_interval_50m);
			break;
		case 100:
			ret = ctx.getString(R.string.distance_interval_100m);
			break;
		case 200:
			ret = ctx.getString(R.string.distance_interval_200m);
			break;
		case 500:
			ret = ctx.getString(R.string.distance_interval_500m);
			break;
		case 1000:
			ret = ctx.getString(R.string.distance_interval_1km);
			break;
		case 2000:
			ret = ctx.getString(R.string.distance_interval_2km);
			break;
		case 3000:
			ret = ctx.getString(R.string.distance_interval_3km);
			break;
		case 5000:
			ret = ctx.getString(R.string.distance_interval_5km);
			break;
		case 10000:
			ret = ctx.getString(R.string.distance_interval_10km);
			break;
		}
		return ret;
	}

	public static String formatGeoChoice(Context ctx, ReminderMode mode) {
		String ret =  null;
		
		// Switching on a null mode throws NullPointerException; every mode except AUTO and
		// REMINDER shows the off label.
		switch (mode) {
		default:
			ret = ctx.getString(R.string.setting_geo_choice_off);
			break;
		case AUTO:
			ret = ctx.getString(R.string.setting_geo_choice_auto);
			break;
		case REMINDER:
			ret = ctx.getString(R.string.setting_geo_choice_reminder);
			break;
		}
		return ret;
	}
	
	public static Intent dialIntent(String dialPhone) {
		// The number is expected without a leading plus, which is added here; ACTION_CALL dials
		// directly and needs the CALL_PHONE permission.
		return new Intent(Intent.ACTION_CALL,
				Uri.fromParts("tel", "+" + dialPhone, null));
	}
	
}
