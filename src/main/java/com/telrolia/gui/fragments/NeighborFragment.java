/*
 * Shows the user's weekly consumption next to a neighbour comparison value as two animated bars,
 * and refreshes them whenever a neighbour request finishes. While resumed, the fragment listens
 * for data changes. onResume and any change in the user's weekly consumption send a neighbour
 * request built from the stored address. SMStatus notifications then track that request: a
 * progress bar shows while it runs, and when it ends calculateBars reads the task response and
 * rescales both bars. If the active meter is not a main meter, an overlay covers the screen and
 * scrolling is blocked.
 */
package com.telrolia.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.MeterSpinner;
import com.telrolia.gui.NeighborDetailActivity;
import com.telrolia.gui.R;
import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;
import com.fenvator.lib.telrolia.utils.Util;

import java.text.DecimalFormat;
import java.util.HashMap;

public class NeighborFragment extends Fragment implements DataChangeListener, View.OnClickListener{

	private Button myConsumptionBar;
	private TextView consumptionEditText;
	private Button neighborConsumptionBar;
	private TextView neighborConsumptionEditText;
	private LinearLayout barLayout;
	private ProgressBar progress;
	private TextView matchlevelText;
	/**
	 * Last weekly consumption seen; a UserDetail notification triggers a new neighbour request
	 * only when the value differs from this.
	 */
	private double myOldConsumption;
	/**
	 * Set once a running neighbour task has been seen, so the end of that task is handled exactly
	 * once.
	 */
	private boolean didStartNeighborSync = false;
	private ImageButton infoButton;
	private TextView overlay;
	private ScrollView scrollView;
	private MeterSpinner meterSpinner;
	
	
	public static NeighborFragment newInstance() {
        return new NeighborFragment();
    }
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Inflate the layout defined in fragment_nachbarn.xml
	        // The last parameter is false because the returned view does not need to be attached to the container ViewGroup
		View v = inflater.inflate(R.layout.fragment_nachbarn, container, false);
		barLayout = (LinearLayout) v.findViewById(R.id.fragment_neightbor_consumption_bar_1);
		consumptionEditText = (TextView) barLayout.findViewById(R.id.fragment_neighbor_consumption_field);
		myConsumptionBar = (Button)  barLayout.findViewById(R.id.fragment_neighbor_bar);
		matchlevelText = (TextView) v.findViewById(R.id.fragment_neighbor_neighbor_label);
		
		//overlay setup
		overlay = (TextView) v.findViewById(R.id.fragment_neighbor_overlay).findViewById(R.id.fragment_overlay_text);
		overlay.setText(R.string.status_overlay_efficiency_not_supported);
		
		// barLayout is reassigned here, so from now on it refers to the second bar row;
		// calculateBars takes its width as the full bar length.
		barLayout  =(LinearLayout) v.findViewById(R.id.fragment_neightbor_consumption_bar_2);
		neighborConsumptionEditText = (TextView) barLayout.findViewById(R.id.fragment_neighbor_consumption_field);
		neighborConsumptionBar = (Button) barLayout.findViewById(R.id.fragment_neighbor_bar);
		
		scrollView = (ScrollView)v.findViewById(R.id.neigbor_scrollview);
		
		progress = (ProgressBar) v.findViewById(R.id.fragment_neighbor_progressbar);
		progress.setVisibility(View.INVISIBLE);
		
		infoButton = (ImageButton) v.findViewById(R.id.fragment_neighbor_button_more);
		infoButton.setOnClickListener(this);
		
		meterSpinner = (MeterSpinner)v.findViewById(R.id.fragment_neighbor_meterSpinner);
		meterSpinner.setActivity(getActivity());

		
		// Seeds the cached value so a notification that carries an unchanged consumption starts no
		// extra request.
		myOldConsumption = SMManagedObjectFactory.getInstance().findOrCreateUserDetail().getCurrentWeeklyConsumption();
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		updateOverlay(user);
		
		return v;
	    }
	 




	
	private void startNeighborSync(){
		Context context = getActivity();
		if(context==null)
			return;		
		// Only non-null address fields are sent; empty strings still pass addToMapIfNotNull
		// because it checks only for null.
		HashMap<String, String> reqParams = new HashMap<String, String>();
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

		addToMapIfNotNull("city", user.getCity(), reqParams);
		// When the user has no country, the default country from resources is sent instead, and
		// only if that resource is itself non-empty.
		if(Util.isNullOrEmpty(user.getCountry())) {
			String defaultCountry = getResources().getString(R.string.neighbors_default_country);
			if (!Util.isNullOrEmpty(defaultCountry)) {
				addToMapIfNotNull("country", defaultCountry, reqParams);
			}
		} else { // We have the country: set it!
			addToMapIfNotNull("country", user.getCountry(), reqParams);
		}
		addToMapIfNotNull("street", user.getStreet(), reqParams);
		addToMapIfNotNull("postcode", user.getZip(), reqParams);
		ServiceFactory.getInstance(context).invokeNeighbour(reqParams);
	}
	
	public static void addToMapIfNotNull(String key, String para, HashMap<String, String> reqParams){
		if(para!=null){
			reqParams.put(key, para);
		}
	}
	 
	@Override
	public void dataChanged(final SMManagedObject ob) {
		Context context = getActivity();
		if(context==null)
			return;
		// Both branches touch views, so the work is posted to the UI thread.
		if(ob instanceof SMStatus){
			try{
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						//do we currently sync?
						SMStatus status = (SMStatus)ob;
						if(status.isProgressOngoingOfType(IService.StatusTypes.NEIGHBOUR)){
							didStartNeighborSync = true;
							progress.setVisibility(View.VISIBLE);
						}else{
							// Only the end of a task that was seen running hides the progress bar,
							// shows any error and redraws the bars. Status updates that arrive
							// with no sync pending change nothing.
							if(didStartNeighborSync){
								progress.setVisibility(View.INVISIBLE);
								String errorMessage = status.getErrorMessage(IService.StatusTypes.NEIGHBOUR);
								if (errorMessage != null)
									Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
								calculateBars();
							}
							didStartNeighborSync = false;
						}
					}
				});
			}catch (NullPointerException npe){
				
			}
		}else if(ob instanceof UserDetail){
			try{
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						UserDetail user = (UserDetail) ob;
						// Sends the request before updating the cache; the new value is stored
						// only when it differs.
						if(user.getCurrentWeeklyConsumption()!=myOldConsumption){
							//consumption has changed, start neighbor sync by api
							startNeighborSync();
							myOldConsumption  = user.getCurrentWeeklyConsumption();
						}
					}
				});
			}catch (NullPointerException npe){
				
			}
		}
	}

	 
	private void calculateBars(){
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		updateOverlay(user);
			
		// Bars are computed only for a main meter; otherwise the overlay set by updateOverlay
		// covers the view.
		if(user.getCurrentActiveMeter().isMain()){
			HashMap<String, String> map =(HashMap<String, String>) SMManagedObjectFactory.getInstance().findStatusObject().getTaskResponse(IService.StatusTypes.NEIGHBOUR);
			Double neighborweekly = 0.0;
			String netMatchLevel = "";
			String netMatchInstance = "";
			// With no task response, the neighbour value stays 0 and both labels stay empty.
			if(map!=null){
				neighborweekly = Double.valueOf(map.get("WeeklyConsumption"));
				netMatchLevel = map.get("MatchLevel");
				netMatchInstance = map.get("MatchInstance");
			}
			Log.i("DEBUG", "map.get(NeighbourTask.JSON_WEEKLY_CONSUMTPTION) : "+ neighborweekly);;
			double myweekly = SMManagedObjectFactory.getInstance().findOrCreateUserDetail().getCurrentWeeklyConsumption();
	
			double maxweekly;
			if(neighborweekly>myweekly){
				maxweekly = neighborweekly;
			}else{
				maxweekly = myweekly;
			}
			// If both values are 0, the divisor becomes 1, giving bar sizes of 0+1 and avoiding
			// division by zero.
			if(maxweekly==0)
				maxweekly = 1;
			
			//Bar sizes relative to the larger of both weekly values
			int maxBarLength = barLayout.getWidth();
			// Example: a width of 300, my value 20 and a neighbour value 40 give a max of 40, my
			// bar int(300*20/40)+1=151 and the neighbour bar 301.
			int myBarSize = ((int) ((maxBarLength* myweekly/maxweekly))+1);
			int neighborBarSize = ((int) ((maxBarLength* neighborweekly/maxweekly))+1);
			
			DecimalFormat df = new DecimalFormat( "0.0" ) ;
			// Zero or negative consumption shows as "0.0"; any other value is formatted to one
			// decimal.
			if(myweekly<=0){
				consumptionEditText.setText(Double.toString(0));
				
			}else{
				consumptionEditText.setText(df.format(myweekly));
			}
			
			String matchLevel = usersMatchLevel(user);
			Log.i("NEI", "Matchlevel from JSON is: " + netMatchLevel + " Level from User: " + matchLevel);
			
			if (matchlevelText != null) {
				matchlevelText.setText(localizedCountryString(netMatchInstance));
			}

			neighborConsumptionEditText.setText(df.format(neighborweekly));
			Log.d("TEST", "scale: " + myBarSize/(myConsumptionBar.getWidth()+1) + " from " + myBarSize + "/" + "("+myConsumptionBar.getWidth()+"+1)");
			// Scales horizontally from the bar's current width to its target size, with 1 added to
			// avoid dividing by zero; for example, 151/(99+1) gives 1.51. setFillAfter keeps the
			// final size once the animation ends.
			ScaleAnimation anim = new ScaleAnimation(1, (float)myBarSize/(float)(myConsumptionBar.getWidth()+1), 1, 1);
			anim.setDuration(1000);
			anim.setFillAfter(true);
			myConsumptionBar.startAnimation(anim);
			
			ScaleAnimation neighborAnim = new ScaleAnimation(1, (float)neighborBarSize/(float)(neighborConsumptionBar.getWidth()+1), 1, 1);
			neighborAnim.setDuration(1000);
			neighborAnim.setFillAfter(true);
			neighborConsumptionBar.startAnimation(neighborAnim);
			
		}
	}
	
	private void updateOverlay(UserDetail user){
		// For a non-main meter, the touch listener returns true for every event, so the ScrollView
		// receives no touches and cannot scroll. For a main meter, the listener is removed.
		if(!user.getCurrentActiveMeter().isMain()){
			overlay.setVisibility(View.VISIBLE);
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    return true;
				}
			});
		}else{
			overlay.setVisibility(View.GONE);
			scrollView.setOnTouchListener(null);
		}
	}
	
	/**
	 * Maps the country names the service returns to localized string resources; any other value,
	 * including an empty string, is returned as it is.
	 */
	public String localizedCountryString(String matchLevelCountry) {
		String loc = matchLevelCountry;

		if ("Schweiz".equalsIgnoreCase(matchLevelCountry)) {
			loc = getString(R.string.neighbour_swiss);
		} else if ("Deutschland".equalsIgnoreCase(matchLevelCountry)) {
			loc = getString(R.string.neighbour_germany);
		} else if ("\u00d6sterreich".equalsIgnoreCase(matchLevelCountry)) {
			loc = getString(R.string.neighbour_austria);
		} else if ("Frankreich".equalsIgnoreCase(matchLevelCountry)) {
			loc = getString(R.string.neighbour_france);
		}
		return loc;
	}
	
	/**
	 * Priority is street, then city, then postcode, then country. For example, an empty street, a
	 * city "A" and a zip "1234" give "city".
	 */
	public static String usersMatchLevel(UserDetail user){
		//Zip,street, city 
		String matchLevel = "country";
		if(user.getStreet()!=null && user.getStreet().length()>0){
			matchLevel = "street";
			//street match level
		}else if(user.getCity()!=null && user.getCity().length()>0){
			matchLevel = "city";
		}else if(user.getZip()!=null && user.getZip().length()>0){
			matchLevel = "postcode";
			//zip match level
		}
		return matchLevel;
	}
	
	 @Override
	public void onPause() {
		
		// Stops notifications while paused; onResume registers the listener again, so dataChanged
		// runs only between the two.
		ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The listener is registered before the sync starts, so the status changes of that request
		// reach dataChanged.
		ServiceFactory.getInstance(getActivity()).addNotificationListener(this);
		startNeighborSync();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Only infoButton uses this listener, so every click opens the neighbour detail screen.
		Intent i = new Intent(getActivity(), NeighborDetailActivity.class);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}
}
