/*
 * Small stand-in for the outside DateSlider library (class DateTimeSlider), which no reachable
 * registry serves. Written only from this app's calls: FragmentPager does
 * new DateTimeSlider(activity, listener, calendar) and setTime(calendar).
 *
 * A dialog with an android.widget.DatePicker above a 24-hour android.widget.TimePicker; OK
 * (android.R.id.button1) reports the picked date and time (seconds zeroed) to the listener.
 */
package DateSlider;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {

	private final DatePicker datePicker;
	private final TimePicker timePicker;

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, null, null);
		datePicker = new DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);

		LinearLayout pickers = new LinearLayout(context);
		pickers.setOrientation(LinearLayout.VERTICAL);
		pickers.addView(datePicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pickers.addView(timePicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setUp(context, pickers, initialTime);
	}

	@Override
	protected void showTime(Calendar time) {
		datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
				time.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(time.get(Calendar.MINUTE));
	}

	@Override
	protected void readPickers(Calendar into) {
		into.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute());
	}
}
