/*
 * Main activity that hosts a ViewPager of pages, with a row of image buttons below it in which
 * only the button of the current page is enabled. onCreate starts a sync, creates the pager
 * adapter by reflection from a class name held in a string resource, and registers this class as
 * the reminder activity of the alarm center. onStart starts a feed update. If the intent carries
 * the status bar notification id under the alarm key, it jumps to page 1, cancels that
 * notification and removes the extra. It also builds the date and time slider dialogs, which use
 * the listener set through setDateSetListener, and the back key first returns to page 0.
 */
package com.telrolia.gui;

import DateSlider.DateSlider;
import DateSlider.DateTimeSlider;
import DateSlider.TimeSlider;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.ServiceFactory;
import com.telrolia.service.calculate.BENAlarmCenter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FragmentPager extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	public static final int DIALOG_PICK_DATE = 1;
	public static final int DIALOG_PICK_TIME = 2;
	/**
	 * Holds whatever class the resource names, as long as it can be cast to
	 * BenFragmentPagerAdapter.
	 */
	BenFragmentPagerAdapter mAdapter;
	ViewPager mPager;
	private DateSlider.OnDateSetListener mDateSetListener;
	private ArrayList<ImageButton> navigation = null;
	private LinearLayout navigationLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		ServiceFactory.getInstance(this).invokeSync();
		mPager = (ViewPager) findViewById(R.id.pager);
		try {
			Class<?> clazz = null;
			// The named class must have a public constructor taking (FragmentManager, ViewPager).
			clazz = Class
					.forName(getString(R.string.classname_fragment_pager_adapter));

			Constructor<?> constructor = clazz.getConstructor(
					FragmentManager.class, ViewPager.class);
			mAdapter = (BenFragmentPagerAdapter) constructor.newInstance(
					getSupportFragmentManager(), mPager);
		} catch (Exception e) {
			e.printStackTrace();
		}

		BENAlarmCenter.reminderActivity = FragmentPager.class;

		mPager.setAdapter(mAdapter);
		// With eight pages, a limit of 7 keeps the current page and every other page alive, so
		// swiping does not rebuild the fragments.
		mPager.setOffscreenPageLimit(7);
		mPager.setOnPageChangeListener(this);

		this.navigationLayout = (LinearLayout) findViewById(R.id.view_pager_navigationLayout);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.navigation = new ArrayList<ImageButton>();

		// One button per page, inflated without attaching so it can then be added to the
		// navigation layout.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			ImageButton b = (ImageButton) inflater.inflate(
					R.layout.navigation_item, navigationLayout, false);
			this.navigation.add(b);
			this.navigationLayout.addView(b);
		}
		// Marks the button of page 0, the page shown first.
		onPageSelected(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// On any page other than 0, back moves to page 0 and the event counts as handled; on page
		// 0 the default back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mPager.getCurrentItem() != 0) {
			mPager.setCurrentItem(0);
		} else {

			b = super.onKeyDown(keyCode, event);

		}
		return b;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ServiceFactory.getInstance(this).invokeFeed();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getInt gives 0 when the key is absent, so the check below then compares 0 with the
			// notification key.
			int id = b.getInt(ServiceFactory.getInstance(this)
					.getAlarmPackageKey());
			if (id == (ServiceFactory.getInstance(this)
					.getStatusbarNotificationKey())) {
				Log.e("TEST", "ALARM ID Ist immernoch in Package");
				// Alarm launches open page 1.
				mPager.setCurrentItem(1, true);
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(ServiceFactory.getInstance(this)
						.getStatusbarNotificationKey());
				// The extra is removed so that a later onStart with the same intent does not
				// repeat the jump.
				getIntent().removeExtra(
						ServiceFactory.getInstance(this)
								.getAlarmPackageKey());
			}
		}

	}

	/**
	 * Simple list page that shows its number and a one-item list. BenFragmentPagerAdapter builds
	 * it for positions above 8.
	 */
	public static class ArrayListFragment extends ListFragment {
		int mNum;

		/**
		 * Create a new instance of ArrayListFragment, providing "num" as an
		 * argument.
		 */
		static ArrayListFragment newInstance(int num) {
			ArrayListFragment f = new ArrayListFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		/**
		 * When creating, retrieve this instance's number from its arguments.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Falls back to 1 when no arguments were supplied.
			mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		}

		/**
		 * The Fragment's UI is just a simple text view showing its instance
		 * number.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_pager_list, container,
					false);
			View tv = v.findViewById(R.id.text);
			((TextView) tv).setText("Fragment #" + mNum);
			return v;
		}

		/**
		 * This is called when the Fragment's Activity is ready to go, after
		 * its content view has been installed; it is called both after the
		 * initial fragment creation and after the fragment is re-attached to a
		 * new activity.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			String[] toppings = { "blabla" };
			setListAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, toppings));
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Log.i("FragmentList", "Item clicked: " + id);
		}
	}

	/**
	 * Runs every time a dialog is shown, so the date dialog is reset to now and the time dialog to
	 * the stored reminder on each showing, not only when it is first created.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		if (id == DIALOG_PICK_DATE) {
			Calendar c = Calendar.getInstance(Locale.getDefault());
			((DateTimeSlider) dialog).setTime(c);

		} else if (id == DIALOG_PICK_TIME) {
			UserDetail user = SMManagedObjectFactory.getInstance()
					.findOrCreateUserDetail();
			Calendar c = Calendar.getInstance();
			c.setTime(user.getCurrentReminder());

			((TimeSlider) dialog).setTime(c);

		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_PICK_DATE) {
			Calendar c = Calendar.getInstance(Locale.getDefault());
			// mDateSetListener is passed in when the dialog is first created, so it should be set
			// through setDateSetListener before the dialog is first shown.
			dialog = new DateTimeSlider(this, mDateSetListener, c);
		} else if (id == DIALOG_PICK_TIME) {
			UserDetail user = SMManagedObjectFactory.getInstance()
					.findOrCreateUserDetail();
			Calendar c = Calendar.getInstance();
			c.setTime(user.getCurrentReminder());
			dialog = new TimeSlider(this, mDateSetListener, c, null, null, 5);

		}
		// Any other id returns null.
		return dialog;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		// Enables the button at the selected position and disables all others.
		for (int i = 0; i < this.navigation.size(); i++) {
			if (i == position) {
				this.navigation.get(i).setEnabled(true);
			} else {
				this.navigation.get(i).setEnabled(false);
			}

		}

	}

	public DateSlider.OnDateSetListener getDateSetListener() {
		return mDateSetListener;
	}

	public void setDateSetListener(
			DateSlider.OnDateSetListener mDateSetListener) {
		this.mDateSetListener = mDateSetListener;
	}

}
