/*
 * Handles the reading screen for the user's active meter. For a smart meter it hides the entry
 * form and loads a live consumption web page, with the user's name, token and meter number in the
 * URL. For other meters it shows one reading field (type "Single") or a high-tariff and a
 * low-tariff field, and saves the values as a CounterEntry for the chosen date. The date is picked
 * through the host FragmentPager's dialog, whose listener stores currentSettedDate and calls
 * updateDisplay. updateDisplay also runs on resume and after each UserDetail change received
 * between onResume and onPause.
 */
package com.telrolia.gui.fragments;

import DateSlider.DateSlider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.AllCounterEntriesListActivity;
import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.MeterSpinner;
import com.telrolia.gui.R;
import com.telrolia.service.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class MeasurmentFragment extends Fragment implements
		View.OnClickListener, DataChangeListener {

	private Button dateButton;
	private ImageButton showAllEntriesButton;
	private Button saveButton;
	private EditText highpriceEditText;
	private EditText lowPriceEditText;
	private LinearLayout webViewLinearLayout;
	private LinearLayout meterEntryViewLinearLayout;
	private MeterSpinner meterSpinner;
	/**
	 * The date the next reading is saved under. It starts at the fragment's creation time and
	 * changes only through mDateSetListener; seconds are kept.
	 */
	private Date currentSettedDate;
	private WebView webViewLiveData;
	private TextView titleView;

	public static MeasurmentFragment newInstance() {
		return new MeasurmentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_zaehlerstand, container,
				false);

		// Register handler for UI elements
		if (getActivity() instanceof FragmentPager) {
			((FragmentPager) getActivity()).setDateSetListener(mDateSetListener);
		} else {
			Log.e("TEST",
					"can not set date dialog OnDismissListener, because Fragment is NOT in a FragmentPager");
		}

		// Register handler for UI elements
		highpriceEditText = (EditText) v
				.findViewById(R.id.fragment_measurement_measurement_highPrice);
		lowPriceEditText = (EditText) v
				.findViewById(R.id.fragment_measurement_measurement_lowPrice);

		dateButton = (Button) v
				.findViewById(R.id.fragment_measurement_button_changeDate);
		dateButton.setOnClickListener(this);

		saveButton = (Button) v
				.findViewById(R.id.fragment_measurement_button_save_measurment);
		saveButton.setOnClickListener(this);
		
		showAllEntriesButton = (ImageButton) v
				.findViewById(R.id.fragment_measurement_button_more);
		showAllEntriesButton.setOnClickListener(this);

		meterSpinner = (MeterSpinner) v
				.findViewById(R.id.fragment_measurement_meterSpinner);
		meterSpinner.setActivity(getActivity());

		webViewLinearLayout = (LinearLayout) v
				.findViewById(R.id.fragment_measurement_webview);
		meterEntryViewLinearLayout = (LinearLayout) v
				.findViewById(R.id.fragment_measurement_meter_entry);
		titleView = (TextView) v
				.findViewById(R.id.fragment_measurement_title);

		// JavaScript is enabled for the live page; the class annotation silences the matching lint
		// warning.
		webViewLiveData = (WebView) v.findViewById(R.id.webViewLiveData);
		WebSettings webSettings = webViewLiveData.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

		webViewLiveData.setWebViewClient(new MyWebViewClient());
		// Scale 10 together with the wide viewport and overview mode lets the page start zoomed
		// out to fit.
		webViewLiveData.setInitialScale(10);
		// The listener returns true for every event, so the WebView gets no touches: no scrolling,
		// zooming or link taps.
		webViewLiveData.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// initialize date
		currentSettedDate = new Date();

		return v;
	}

	@Override
	  public void onResume() {
		  
		ServiceFactory.getInstance(getActivity()).addNotificationListener(this);  
	    
	    updateDisplay();
	    
	    super.onResume();
	  }
	  
	  @Override
	  public void onPause() {
		  
		  ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);
	    
	    super.onPause();
	  }

	protected void updateDisplay() {

		// "kk" counts hours from 1 to 24, so a time just after midnight shows as 24:xx rather than
		// 00:xx.
		SimpleDateFormat sdf = new SimpleDateFormat("E dd.MM.yyyy kk:mm",
				Locale.getDefault());

		dateButton.setText(sdf.format(currentSettedDate));
		
		UserDetail user = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail();
		// The meter type is read here but used only in the non-smart branch.
		String meterType = user.getCurrentActiveMeter().getType();

		String userToken = user.getUserToken();

		Meter meter = user.getCurrentActiveMeter();

		if (meter.isSmart()) {

			titleView.setText(R.string.counter_entry_title_consumption);
			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webViewLiveData.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webViewLiveData.setDrawingCacheEnabled(false);
			}

			webViewLinearLayout.setVisibility(View.VISIBLE);
			meterEntryViewLinearLayout.setVisibility(View.GONE);

			// These parameters are added to the base URL by appendURLParameters. ben-flow-uid gets
			// a new value from createUID each time the display is updated.
			Map<String, String> params = new HashMap<String, String>();

			params.put("ben-app-id", "APP_ID_PLACEHOLDER");
			params.put("ben-subject-id", user.getUsername());
			params.put("ben-subject-secret", userToken);
			params.put("ben-api-ver", "1.0");
			params.put("ben-flow-source-app-id", "APP_ID_PLACEHOLDER");
			params.put("ben-flow-uid", ServiceFactory.getInstance(getActivity()).createUID());
			params.put("ben-invocation-type", "live");

			params.put("mobile", "true");
			params.put("emiNr", meter.getEmiNr());
			params.put("lang", getString(R.string.url_request_lang));

			String baseURL = "https://portal.example/esb/".concat("OscarPlus/view");
			String url = ServiceFactory.getInstance(getActivity()).appendURLParameters(baseURL, params);

			// Is there a network connection?
			ConnectivityManager conMgr = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Any of these three — no active network, not available or not connected — loads the
			// bundled offline page instead of the live URL.
			if ((conMgr.getActiveNetworkInfo() == null)
					|| (conMgr.getActiveNetworkInfo().isAvailable() == false)
					|| (conMgr.getActiveNetworkInfo().isConnected() == false)) {
				webViewLiveData.loadUrl("file:///android_asset/no-connection.html");
			} else
			webViewLiveData.loadUrl(url);

		} else {

			titleView.setText(R.string.counter_entry_title_meter);
			
			webViewLinearLayout.setVisibility(View.GONE);
			meterEntryViewLinearLayout.setVisibility(View.VISIBLE);
			// The "Single" check ignores case. Every other type, and a null type, gets both tariff
			// fields.
			if ((meterType != null) && (meterType.equalsIgnoreCase("Single"))) {
				lowPriceEditText.setVisibility(View.GONE);
				highpriceEditText.setHint(R.string.counter_entry_title_meter);

			} else {
				lowPriceEditText.setVisibility(View.VISIBLE);
				highpriceEditText.setHint(R.string.entry_label_ht);
			}
		}

	}

	@Override
	public void onClick(View view) {

		// Button zum Datum setzen wurde gedrückt
		if (view.getId() == dateButton.getId()) {

			if (getActivity() instanceof FragmentPager) {
				((FragmentPager) getActivity())
						.setDateSetListener(mDateSetListener);
			} else {
				Log.e("TEST",
						"can not set date dialog OnDismissListener, because Fragment is NOT in a FragmentPager");
			}

			getActivity().showDialog(FragmentPager.DIALOG_PICK_DATE);
		}

		// Button zum Sichern wurde gedrückt
		if (view.getId() == saveButton.getId()) {

			UserDetail user = SMManagedObjectFactory.getInstance()
					.findOrCreateUserDetail();

			String meterType = user.getCurrentActiveMeter().getType();

			boolean singleMeterType = false;

			// Example: type "SINGLE" sets this flag, so the low field is not parsed and ntEntry
			// stays 0.0.
			if ((meterType != null) && ("Single".equalsIgnoreCase(meterType)))
				singleMeterType = true;

			boolean validEntries = false;
			double dtEntry = 0.0;
			double ntEntry = 0.0;

			try {
				// parseDouble throws on empty text or a decimal comma. For example "12,5" fails
				// while "12.5" passes, and either failure marks the entries invalid.
				dtEntry = Double.parseDouble(highpriceEditText.getText()
						.toString());
				if (singleMeterType == false)
					ntEntry = Double.parseDouble(lowPriceEditText.getText()
							.toString());

				validEntries = true;
			} catch (Exception e) {

				validEntries = false;

			}

			if (validEntries == true) {
				
				// Only the milliseconds are cleared, so the saved time is whole seconds of the
				// chosen date. That time is used both for the lookup and for the entry's
				// timestamp.
				Calendar cal = Calendar.getInstance(Locale.US);

				cal.setTime(currentSettedDate);
			
				// set milliseconds to zero
				cal.set(Calendar.MILLISECOND, 0);

				CounterEntry entry = SMManagedObjectFactory.getInstance()
						.findOrCreateCounterEntryWithDate(
								user.getCurrentActiveMeter().getMeterID(),
								cal.getTime());

				// Propagation is off while the fields are set and back on at the end. Any new
				// setter must go between these two calls.
				entry.setChangePropagationEnabled(false);
				entry.setMeterId(user.getCurrentActiveMeter().getMeterID());
				entry.setCreated(new Date());
				entry.setDeleted(false);
				entry.setDtEntryDouble(dtEntry);
				// For single meters ntEntry stays 0.0, as for their synced readings.
				entry.setNtEntryDouble(ntEntry);
				entry.setTimestamp(cal.getTime());
				entry.setChangePropagationEnabled(true);

				// Reset textfields
				highpriceEditText.setText("");
				// Both fields are cleared, even the hidden low field of a single meter.
				lowPriceEditText.setText("");

				Toast.makeText(getActivity(),
						getString(R.string.status_entry_saved),
						Toast.LENGTH_SHORT).show();
				saveButton.setEnabled(true);

			} else
				Toast.makeText(getActivity(),
						getString(R.string.status_error_emptyloworhightextfield),

						Toast.LENGTH_SHORT).show();
		}
		
		// Button für alle Messungen wurde gedrückt
		if (view.getId() == showAllEntriesButton.getId()) {

			Intent i = new Intent(getActivity(),
					AllCounterEntriesListActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(
					R.anim.slide_in_up, R.anim.slide_out_up);
		}
		
	}

	/**
	 * Listener für Datum einstellen
	 */

	private DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
		// The typed readings are kept. Only the date label changes, and for smart meters the page
		// reloads.
		public void onDateSet(DateSlider view, Calendar selectedDate) {

			currentSettedDate = selectedDate.getTime();
			updateDisplay();
		}
	};

	/*
	 * Web View subclass
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView itself load links instead of passing them to
			// another app.
			return false; // let the WebView load the URL itself
		}
	}

	/*
	 * Notification Listener
	 */

	@Override
	public void dataChanged(SMManagedObject ob) {

		// The activity check skips notifications that arrive after detach. Only UserDetail changes
		// cause a redraw, and it runs on the UI thread.
		if((ob instanceof UserDetail) && (getActivity() != null)){
			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateDisplay();
				}
			});
			
		}
	}
	
}
