/*
 * Small stand-in for the outside DateSlider library, which no reachable
 * registry serves. Written only from this app's calls: FragmentPager creates DateTimeSlider /
 * TimeSlider dialogs and calls setTime(Calendar); ReminderFragment and MeasurmentFragment
 * implement OnDateSetListener.onDateSet(DateSlider, Calendar).
 *
 * The dialog is built in code (no XML resources): a vertical LinearLayout holding the
 * subclass's pickers above a button row (see setUp). The OK button has id
 * android.R.id.button1 and reports the picked Calendar to the listener, then dismisses;
 * Cancel (android.R.id.button2) only dismisses.
 */
package DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	/** Told the picked value when the user presses OK. */
	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener onDateSetListener;
	private final Calendar minTime;
	private final Calendar maxTime;
	/** Date and time the pickers started from; fields the pickers do not show come from here. */
	protected Calendar mTime;

	protected DateSlider(Context context, OnDateSetListener listener, Calendar minTime,
			Calendar maxTime) {
		super(context);
		this.onDateSetListener = listener;
		this.minTime = minTime == null ? null : (Calendar) minTime.clone();
		this.maxTime = maxTime == null ? null : (Calendar) maxTime.clone();
	}

	/**
	 * Called by each subclass constructor once its pickers exist: lays out the pickers above
	 * the OK / Cancel row, sets the content view and shows the initial time.
	 */
	protected void setUp(Context context, View pickers, Calendar initialTime) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		root.addView(pickers, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button ok = new Button(context);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDateSetListener != null) {
					onDateSetListener.onDateSet(DateSlider.this, getTime());
				}
				dismiss();
			}
		});
		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		buttons.addView(ok, half);
		buttons.addView(cancel, new LinearLayout.LayoutParams(half));
		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		setTime(initialTime);
	}

	/** Shows the given time in the pickers. */
	protected abstract void showTime(Calendar time);

	/** Writes the pickers' current values into the given calendar. */
	protected abstract void readPickers(Calendar into);

	/** Sets the value the pickers show (clamped to the optional min/max). */
	public void setTime(Calendar time) {
		Calendar c = time == null ? Calendar.getInstance() : (Calendar) time.clone();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		clamp(c);
		mTime = c;
		showTime(c);
	}

	/** The value currently picked, as a new Calendar. */
	protected Calendar getTime() {
		Calendar c = (Calendar) mTime.clone();
		readPickers(c);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		clamp(c);
		return c;
	}

	private void clamp(Calendar c) {
		if (minTime != null && c.before(minTime)) {
			c.setTimeInMillis(minTime.getTimeInMillis());
		}
		if (maxTime != null && c.after(maxTime)) {
			c.setTimeInMillis(maxTime.getTimeInMillis());
		}
	}
}
