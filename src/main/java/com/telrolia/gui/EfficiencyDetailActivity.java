/*
 * Lets the user edit the household data stored in the user detail: housing type, main heating,
 * water heating, a device-count bucket, floor area and number of people. onCreate fills each
 * spinner from an IService enum or bucket list in index order, so a spinner position equals the
 * enum ordinal or bucket index in both directions. updateDisplay loads the stored values, and seek
 * bar moves keep areaValue and peopleValue current. onClicked saves only for the save button and
 * then finishes in every case. save writes all fields while change propagation is off and marks
 * the household detail dirty.
 */
package com.telrolia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Activity which let the user modifiy its basic data
 */
public class EfficiencyDetailActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Area progress is the floor area minus areamin.
	 */
	private SeekBar area;
	private SeekBar people;

	private RadioButton house;
	private RadioButton apatement;
	private Spinner primery_heat_type_spinner;
	private TextView peopleSeekBarvalue;
	private TextView areaSeekBarvalue;
	private Spinner water_type_spinner;
	private Spinner electro_count_spinner;
	private Button save;
	private int areaValue;
	/**
	 * Number of people in half steps, taken from the people seek bar.
	 */
	private float peopleValue;
	/**
	 * Offset of the area seek bar: progress 0 means 10 m².
	 */
	private final int areamin = 10;
	/**
	 * Lower limit applied to the people value shown and saved.
	 */
	private final int peoplemin = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_effizienz_detail);
		this.setTitle(R.string.your_household);

		primery_heat_type_spinner = (Spinner) findViewById(R.id.fragment_efficiency_detail_primary_heater_spinner);
		ArrayList<String> heaterTypesList = new ArrayList<String>(
				IService.HeaterType.values().length);
		// Entries are added in values() order, so spinner index i is the enum with ordinal i;
		// updateDisplay and save both rely on this.
		for (int i = 0; i < IService.HeaterType.values().length; i++) {
			heaterTypesList.add(IService.HeaterType.values()[i].toLocalizedString(this));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, heaterTypesList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		primery_heat_type_spinner.setAdapter(adapter);

		house = (RadioButton) findViewById(R.id.fragment_efficiency_detail_housetype_checkHouse);
		apatement = (RadioButton) findViewById(R.id.fragment_efficiency_detail_housetype_checkApartment);

		ArrayList<String> waterHeaterTypesList = new ArrayList<String>(
				IService.WaterHeaterType.values().length);
		for (int i = 0; i < IService.WaterHeaterType.values().length; i++) {
			waterHeaterTypesList.add(IService.WaterHeaterType.values()[i]
					.toLocalizedString(this));
		}

		water_type_spinner = (Spinner) findViewById(R.id.fragment_efficiency_detail_water_spinner);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, waterHeaterTypesList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		water_type_spinner.setAdapter(adapter);
		// Building and setting Spinner for number of electro devices
		electro_count_spinner = (Spinner) findViewById(R.id.fragment_efficiency_detail_numberOfElectro_spinner);
		ArrayList<String> devicesTypesList = new ArrayList<String>(
				IService.DevicesAmountTypes.count());
		// Bucket index i is also the spinner position, which is how fromDeviceCount's getIndex and
		// save's get(position) line up.
		for (int i = 0; i < IService.DevicesAmountTypes.count(); i++) {
			devicesTypesList.add(IService.DevicesAmountTypes.get(i).toLocalizedString(
					this));
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, devicesTypesList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		electro_count_spinner.setAdapter(adapter);

		area = (SeekBar) findViewById(R.id.fragment_efficiency_detail_size_seeker);
		areaSeekBarvalue = (TextView) findViewById(R.id.fragment_efficiency_detail_size_seeker_value);
		area.setOnSeekBarChangeListener(this);
		people = (SeekBar) findViewById(R.id.fragment_efficiency_detail_people_seeker);
		people.setOnSeekBarChangeListener(this);
		peopleSeekBarvalue = (TextView) findViewById(R.id.fragment_efficiency_detail_people_seeker_value);
		save = (Button) findViewById(R.id.oscar_save_button);
		// Runs after the listeners are attached, so the setProgress calls there also update the
		// labels and the stored values through onProgressChanged.
		updateDisplay();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * loads the current value into the view
	 */
	private void updateDisplay() {
		UserDetail user = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail();
		// setProgress reports no change when the progress stays 0, so the stored area is kept first
		areaValue = user.getM2();
		// Example: a stored area of 80 m² gives progress 70.
		area.setProgress((user.getM2() - areamin));
		areaSeekBarvalue.setText(user.getM2() + "");
		// the seek bar works in half steps
		people.setProgress((int) (user.getHouseHoldMember() * 2));
		// Example: 2.5 people gives progress 5.
		peopleSeekBarvalue
				.setText(user.getHouseHoldMember() + "");

		// Any housing type other than HOUSE is shown as an apartment.
		if (user.getHousingType() == UserDetail.HOUSING_TYPE_HOUSE) {
			house.setChecked(true);
		} else {
			apatement.setChecked(true);
		}

		// The ordinal is used as the spinner position, matching the order in which the list was
		// built.
		primery_heat_type_spinner
				.setSelection(user.getMainHeating().ordinal(), true);

		water_type_spinner.setSelection(user.getWaterHeating().ordinal(), true);

		// The stored device count is mapped to its amount bucket for the spinner; save() stores
		// the selected bucket's amount.
		final IService.DevicesAmountTypes amountType = IService.DevicesAmountTypes
				.fromDeviceCount(user.getNumberOfDevices());
		electro_count_spinner.setSelection(amountType.getIndex(), true);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The seek bars are told apart by view id; any seek bar other than area is treated as the
		// people bar.
		if (seekBar.getId() == area.getId()) {
			// Example: progress 70 shows and stores 80 m².
			areaSeekBarvalue.setText((progress + areamin) + "");
			areaValue = (progress + areamin);
		} else {
			// Example: progress 5 gives 2.5 people; progress 0 or 1 gives 0 or 0.5, which is then
			// raised to peoplemin (1).
			peopleValue = progress / 2f;

			if (peopleValue < peoplemin) {
				peopleValue = peoplemin;
			}
			peopleSeekBarvalue.setText(peopleValue
					+ "");

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	/**
	 * Saves the input into the user details
	 */
	private void save() {
		// This is the same user detail that updateDisplay read, since both go through
		// findOrCreateUserDetail.
		UserDetail user = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail();
		// disabling propagation while the values are set
		user.setChangePropagationEnabled(false);
		if (house.isChecked()) {
			user.setHousingType(UserDetail.HOUSING_TYPE_HOUSE);
		} else {
			user.setHousingType(UserDetail.HOUSING_TYPE_APARTMENT);
		}

		// Spinner positions are mapped back to enum values by index into values().
		user.setMainHeating(IService.HeaterType.values()[primery_heat_type_spinner
				.getSelectedItemPosition()]);

		user.setWaterHeating(IService.WaterHeaterType.values()[water_type_spinner
				.getSelectedItemPosition()]);

		// The stored count becomes the selected bucket's amount, not the count the user had
		// before.
		user.setNumberOfDevices(IService.DevicesAmountTypes.get(
				electro_count_spinner.getSelectedItemPosition()).getAmount());

		user.setM2(areaValue);
		user.setHouseHoldMember(peopleValue);
		user.setHouseholdDetailDirty(true);
		// enabling propagation again
		user.setChangePropagationEnabled(true);

	}

	/**
	 * called when the user clicked on a button
	 * 
	 * @param v
	 */
	public void onClicked(View v) {
		// Any other view finishes without saving.
		if (v.getId() == save.getId()) {
			save();
		}
		finish();
	}
}
