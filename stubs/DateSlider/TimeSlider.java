/*
 * Small stand-in for the outside DateSlider library (class TimeSlider), which no reachable
 * registry serves. Written only from this app's calls: FragmentPager does
 * new TimeSlider(activity, listener, calendar, null, null, 5) and setTime(calendar).
 *
 * A dialog with two android.widget.NumberPickers side by side: hours 0-23 (content
 * description "hour"), then minutes in steps of minuteInterval (content description "minute";
 * the picker's value is the step index, its displayed values are the minutes). OK
 * (android.R.id.button1) reports a Calendar with the date of the last set time and the picked
 * hour and minute (seconds zeroed). minTime/maxTime, when not null, clamp the result.
 */
package DateSlider;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

public class TimeSlider extends DateSlider {

	private final int minuteInterval;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;

	public TimeSlider(Context context, OnDateSetListener listener, Calendar initialTime,
			Calendar minTime, Calendar maxTime, int minuteInterval) {
		super(context, listener, minTime, maxTime);
		this.minuteInterval = (minuteInterval < 1 || minuteInterval > 60) ? 1 : minuteInterval;

		hourPicker = new NumberPicker(context);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setContentDescription("hour");

		int steps = (60 + this.minuteInterval - 1) / this.minuteInterval;
		String[] labels = new String[steps];
		for (int i = 0; i < steps; i++) {
			labels[i] = String.format(Locale.US, "%02d", i * this.minuteInterval);
		}
		minutePicker = new NumberPicker(context);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(steps - 1);
		minutePicker.setDisplayedValues(labels);
		minutePicker.setContentDescription("minute");

		LinearLayout pickers = new LinearLayout(context);
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		pickers.addView(hourPicker, lp);
		pickers.addView(minutePicker, new LinearLayout.LayoutParams(lp));
		setUp(context, pickers, initialTime);
	}

	@Override
	protected void showTime(Calendar time) {
		// Minutes are rounded down to the interval, as the picker only shows multiples of it.
		hourPicker.setValue(time.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(time.get(Calendar.MINUTE) / minuteInterval);
	}

	@Override
	protected void readPickers(Calendar into) {
		into.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		into.set(Calendar.MINUTE, minutePicker.getValue() * minuteInterval);
	}
}
