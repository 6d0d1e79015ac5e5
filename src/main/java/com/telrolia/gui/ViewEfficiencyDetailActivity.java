/*
 * A read-only summary of the household settings stored in UserDetail, filled once in onCreate and
 * closed by the OK button with a slide-down animation.
 */
package com.telrolia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * @overview
 *           <h3>Scope:</h3> <br/>
 *           Shows the efficiency detail screen, which provides the user a
 *           overview over his settings regarding his or her household and the
 *           household members.
 * 
 */
public class ViewEfficiencyDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_view_effizienz_detail);

		setTitle(R.string.your_household);

		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

		TextView houseType;

		houseType = (TextView) findViewById(R.id.fragment_efficiency_detail_housetype);

		// Any housing type other than HOUSE is shown as an apartment.
		if (user.getHousingType() == UserDetail.HOUSING_TYPE_HOUSE) {
			houseType.setText(R.string.house);
		} else {
			houseType.setText(R.string.appartement);
		}

		TextView primaryHeatType = (TextView) findViewById(R.id.fragment_efficiency_detail_primary_heater);
		// Heating types are shown by their localized names, not their raw values.
		primaryHeatType.setText(user.getMainHeating().toLocalizedString(this));

		TextView waterHeatType = (TextView) findViewById(R.id.fragment_efficiency_detail_water);
		waterHeatType.setText(user.getWaterHeating().toLocalizedString(this));

		TextView numberOfElectro = (TextView) findViewById(R.id.fragment_efficiency_detail_numberOfElectro);
		// The stored device count is shown as its amount category rather than as the number
		// itself.
		IService.DevicesAmountTypes devicesAmountType = IService.DevicesAmountTypes
		.fromDeviceCount(user.getNumberOfDevices());
		numberOfElectro
		.setText(devicesAmountType.toLocalizedString(this));

		TextView size = (TextView) findViewById(R.id.fragment_efficiency_detail_size);
		size.setText(Integer.toString(user.getM2()));
		
		TextView people = (TextView) findViewById(R.id.fragment_efficiency_detail_people_value);
		// Household members are a float, so two people show as "2.0".
		people.setText(Float.toString(user.getHouseHoldMember()));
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

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	public void onClicked(View v) {
		// Clicks on other views are ignored and leave the screen open.
		if (v.getId() == R.id.ok_button) {
			finish();
		}
	}
}
