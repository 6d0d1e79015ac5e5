/*
 * An address form for the user's location, whose country spinner shows the default country first
 * and the remaining countries in their fixed order. onCreate builds a mapping from spinner
 * position to index in standardCountryOrder and reorders the country labels with it. It then fills
 * the fields from UserDetail through setupView. Saving maps the spinner position back through the
 * same mapping, writes the address to UserDetail, starts a forced user-data sync and requests
 * neighbours for the new address. Any click handled by onClicked closes the screen with a
 * slide-down animation.
 */
package com.telrolia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.fragments.NeighborFragment;
import com.telrolia.service.ServiceFactory;
import com.telrolia.service.net.SyncTask;
import com.telrolia.service.net.UserDataSyncer;
import com.fenvator.lib.telrolia.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

/**
 * @overview
 *           <h3>Scope:</h3> <br />
 *           Shows the neighbor detail screen.
 * 
 */
public class NeighborDetailActivity extends Activity {

	private EditText zip;
	private EditText city;
	private EditText street;
	private EditText nr;
	private Spinner landSpinner;
	private Button save;

	public final static String COUNTRY_VALUE_GERMANY = "Deutschland";
	public final static String COUNTRY_VALUE_SWITZERLAND = "Schweiz";
	public final static String COUNTRY_VALUE_AUSTRIA = "\u00d6sterreich";
	public final static String COUNTRY_VALUE_FRANCE = "Frankreich";

	/**
	 * Read from a string resource, falling back to Switzerland when empty; it must equal one of
	 * the four country values.
	 */
	String defaultCountryValue;

	static final String[] standardCountryOrder = { COUNTRY_VALUE_GERMANY,
		COUNTRY_VALUE_SWITZERLAND, COUNTRY_VALUE_AUSTRIA,
		COUNTRY_VALUE_FRANCE };

	/**
	 * countryPermutation[p] is the index in standardCountryOrder of the country shown at spinner
	 * position p.
	 */
	int[] countryPermutation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_nachbarn_detail);

		setTitle(R.string.your_location);

		defaultCountryValue = this.getString(R.string.neighbors_default_country);
		if (Util.isNullOrEmpty(defaultCountryValue)) {
			defaultCountryValue = COUNTRY_VALUE_SWITZERLAND;
		}

		countryPermutation = new int[standardCountryOrder.length];
		{
			// Slot 0 takes the default's index and the other slots follow in order. Example with
			// Schweiz as default: i=0 puts 0 in slot 1, i=1 puts 1 in slot 0, then 2 and 3 follow,
			// giving {1,0,2,3}. Exactly one match keeps idx within the array.
			int idx = 1;

			for (int i = 0; i < standardCountryOrder.length; ++i) {
				if (defaultCountryValue.equals(standardCountryOrder[i])) {
					countryPermutation[0] = i;
				} else {
					countryPermutation[idx++] = i;
				}
			}
		}

		String[] standardCountries = getResources().getStringArray(
				R.array.countries);

		String[] countries = new String[standardCountries.length];

		// Entry k of R.array.countries is taken as the label of standardCountryOrder[k], so the
		// labels end up in the same permuted order.
		for (int i = 0; i < standardCountries.length; ++i) {
			countries[i] = standardCountries[countryPermutation[i]];
		}

		landSpinner = (Spinner) findViewById(R.id.fragment_neighbor_neighbor_detail_country_spinner);

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, countries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		landSpinner.setAdapter(adapter);

		zip = (EditText) findViewById(R.id.fragment_neighbor_neighbor_detail_zip_field);
		city = (EditText) findViewById(R.id.fragment_neighbor_neighbor_detail_city_field);
		street = (EditText) findViewById(R.id.fragment_neighbor_neighbor_detail_street_field);
		nr = (EditText) findViewById(R.id.fragment_neighbor_neighbor_detail_hausenr_field);
		save = (Button) findViewById(R.id.oscar_save_button);

		setupView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	public void setupView() {
		UserDetail user = SMManagedObjectFactory.getInstance()
		.findOrCreateUserDetail();

		int pos = 0;

		// A null or unknown stored country leaves position 0, which is the default country.
		if (user.getCountry() != null) {
			String userCountry = user.getCountry();
			
			for (int i=0; i<standardCountryOrder.length; ++i) {
				if (userCountry.equals(standardCountryOrder[countryPermutation[i]])) {
					pos = i;
					break;
				}
			}
		}

		landSpinner.setSelection(pos);

		zip.setText(user.getZip());
		city.setText(user.getCity());
		street.setText(user.getStreet());

		// A street number of "0" counts as none and leaves the field empty.
		if (user.getStreetNumber() != null && !user.getStreetNumber().equals("0")) {
			nr.setText(user.getStreetNumber());
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	private void save() {
		int pos = landSpinner.getSelectedItemPosition();

		String country;

		// This is the inverse of setupView: position p yields
		// standardCountryOrder[countryPermutation[p]], so position 0 gives the default, and
		// positions past the four also fall back to it.
		if (pos < standardCountryOrder.length)
			country = standardCountryOrder[countryPermutation[pos]];
		else
			country = defaultCountryValue;

		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

		// Auto-create and change propagation stay off while the address fields and the dirty flag
		// are set. Both are switched back on before the sync starts.
		user.setAutoCreateByChange(false);
		user.setChangePropagationEnabled(false);

		user.setCountry(country);
		user.setZip(zip.getText().toString());
		user.setCity(city.getText().toString());
		user.setStreet(street.getText().toString());
		user.setStreetNumber(nr.getText().toString());
		user.setAddressDirty(true);

		user.setAutoCreateByChange(true);
		user.setChangePropagationEnabled(true);

		new SyncTask(this).setSyncers(new UserDataSyncer())
		.setForceSync(true).execute();
		
		// The neighbour request carries city, country, street and postcode, but not the street
		// number.
		HashMap<String, String> reqParams = new HashMap<String, String>();
		NeighborFragment.addToMapIfNotNull("city", user.getCity(), reqParams);
		NeighborFragment.addToMapIfNotNull("country", user.getCountry(), reqParams);
		NeighborFragment.addToMapIfNotNull("street", user.getStreet(), reqParams);
		NeighborFragment.addToMapIfNotNull("postcode", user.getZip(), reqParams);
		ServiceFactory.getInstance(this).invokeNeighbour(reqParams);
	}

	public void onClicked(View v) {
		// Only the save button saves, but every click finishes the screen.
		if (v.getId() == save.getId()) {
			save();
		} 
		finish();
	}
}
