package com.telrolia.gui;

import android.app.Application;

import ch.fenrivo.orm.SMManagedObjectFactory;

import com.telrolia.service.ServiceFactory;
import com.telrolia.service.calculate.BENAlarmCenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @overview 
 * <h3>Scope:</h3>
 * Extends the Application class of Android. Hands the applicationContext to the
 * SMManagedObjectFactory and starts the ServiceFactory.
 * Contains some simple parsing methods, which come handy when serving JSON from the backend.
 * 
 *
 */
public class SMApplication extends Application {

	public SMApplication() {
		super();
	}
	
	@Override
	public void onCreate() {
		
		//First store the context for the smManagedObjectFactory
		SMManagedObjectFactory.setContext(this.getApplicationContext());
		
		super.onCreate();
		
		// The weekly reminder opens the main screen, also when it was not created in this process.
		BENAlarmCenter.reminderActivity = FragmentPager.class;

		//start the ServiceFactory here.
		ServiceFactory.getInstance(this.getApplicationContext());

	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();

	}
	
	/**
	 * Parses a utcTimestamp in String-format to a UTC-Date (timezone set to "00:00")
	 * @param jsonString utcDate in String Format without a zone; the GMT zone is appended before parsing.
	 * @return The converted Date object, "00:00" timezone.
	 * @throws ParseException on parsing error
	 */
	public static  Date utcJSONToUTCDB(String jsonString) throws ParseException {
		
		// kk is the hour in its 1-24 form, and the default lenient parsing also accepts 00. For
		// example, "2013-05-01 13:45:00" becomes "2013-05-01 13:45:00GMT-00:00" and is read as
		// 13:45 UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ssz", Locale.US);
		return sdf.parse(jsonString + "GMT-00:00");
	}
}
