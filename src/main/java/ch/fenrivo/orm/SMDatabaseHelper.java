/*
 * ORMLite helper that creates the app's tables on first open, upgrades older database files in
 * steps and can copy the database file to external storage. onCreate builds every table at the
 * current schema, while onUpgrade runs each step whose target version is above the stored one, in
 * ascending order. Each step catches and logs its own SQLException, so one failed step does not
 * stop the steps after it.
 */
package ch.fenrivo.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.telrolia.service.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

class SMDatabaseHelper extends OrmLiteSqliteOpenHelper {

		/**
		 * Raising this number makes the base helper call onUpgrade with the stored version; each
		 * new schema step needs a matching oldV block below.
		 */
		private static final int DATABASE_VERSION = 9;
	    
		/**
		 * Application context, so the helper keeps no reference to a shorter-lived component.
		 */
		private final Context context;
		public static final String LOGTAG = "DBHELPER";
		
	    public SMDatabaseHelper(Context context) {
	        super(context, context.getString(R.string.database_filname), null, DATABASE_VERSION);
	    	this.context = context.getApplicationContext();
	    }

	    @Override
	    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) { 
	        // All creates share one try block: a failure is printed, the tables after it are not
	        // created, and nothing is rethrown.
	        try {
	        	database.setLockingEnabled(true);
		        Log.i(this.getClass().getSimpleName(), "create DB...");
	        	TableUtils.createTable(connectionSource, Meter.class);
	        	Log.i(this.getClass().getSimpleName(), "Table Meter created.");
	        	
	        	TableUtils.createTable(connectionSource, CounterEntry.class);
	        	Log.i(this.getClass().getSimpleName(), "Table CounterEntry created.");
	        	
	        	TableUtils.createTable(connectionSource, UserDetail.class);
	        	Log.i(this.getClass().getSimpleName(), "Table UserDetail created.");
	        	
	        	TableUtils.createTable(connectionSource, FeedItemDBO.class);
	        	Log.i(this.getClass().getSimpleName(), "Table Feeds created.");
	        	
	        	
	        	TableUtils.createTable(connectionSource, UtilityFeedItemDBO.class);
	        	Log.i(this.getClass().getSimpleName(), "Table UtilityFeeds created.");
	        	
	        	TableUtils.createTable(connectionSource, ImageDBO.class);
	        	Log.i(this.getClass().getSimpleName(), "Table Images created.");

	        	TableUtils.createTable(connectionSource, SavingTipComment.class);
	        	TableUtils.createTable(connectionSource, SavingTipReminder.class);
	        	TableUtils.createTable(connectionSource, SavingTip.class);
	        	Log.i(this.getClass().getSimpleName(), "Tables for Saving Tips created.");


                TableUtils.createTable(connectionSource, QuizMetadata.class);
                Log.i(this.getClass().getSimpleName(), "Table QuizMetadata created.");

                Log.i(this.getClass().getSimpleName(), "DB created.");
	        }
	        catch (SQLException e) {
	            e.printStackTrace();
	            
	        }
	    }
	    
		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource con,
				int oldV, int newV) {
			Log.i(LOGTAG, "Changes on the DB have been detected. Try to update from " + oldV + " to " + newV);
			// Steps are cumulative: a file at version 6 runs only the blocks for 7, 8 and 9, while
			// version 1 runs all eight.
			if(oldV < 2){
				Log.i(LOGTAG, "Updating DB from: " + oldV + " to 2");
				try {
					// Each step builds its own Dao from the helper's connection source and uses
					// the con parameter only for the table info.
					Dao<Meter, Integer> meterDao = DaoManager.createDao(connectionSource, Meter.class);
					TableInfo<Meter, Integer> meterInfo = new TableInfo<Meter, Integer>(
							con, meterDao, Meter.class);
					// The table name comes from the Meter table info, so it matches the ORM
					// mapping.
					meterDao.executeRaw("ALTER TABLE '" + meterInfo.getTableName()
							+ "' ADD COLUMN 'kind' VARCHAR;");
				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB: " + e.getLocalizedMessage());
				}
			}
			
			if(oldV < 3){
				Log.i(LOGTAG, "Updating DB from: " + oldV + " to 3");				
				// Loads every counter entry through the factory so its timestamps can be
				// rewritten.
				List<CounterEntry> entries = 
						SMManagedObjectFactory.getInstance().findAllCounterEntry();
				
				Log.i(LOGTAG, "Updating " + entries.size() + " entires");
				
				// The first pattern prints wall-clock time in the default zone with no zone text;
				// the second expects a zone suffix, so appending GMT-00:00 reads the same digits
				// as UTC.
				SimpleDateFormat sdfWithTimeZone = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
				SimpleDateFormat sdfToUTC = new SimpleDateFormat("yyyy-MM-dd kk:mm:ssz", Locale.US);

				try {
					for (CounterEntry entry : entries) {
						// Example: in a zone one hour ahead of UTC, an entry shown as 10:00
						// becomes 10:00 UTC, which moves the instant one hour later; created is
						// shifted the same way.
						String dateString = sdfWithTimeZone.format(entry.getTimestamp());
						entry.setTimestamp(sdfToUTC.parse(dateString + "GMT-00:00"));
						
						dateString = sdfWithTimeZone.format(entry.getCreated());
						entry.setCreated(sdfToUTC.parse(dateString + "GMT-00:00"));
					}
				} catch (ParseException e) {
					Log.e(LOGTAG,
							"Could not update DB, ParseException: " 
									+ e.getLocalizedMessage());
				}
			}
			if(oldV < 4){
				Log.i(LOGTAG, "Updating DB from: " + oldV + " to 4");
				try {
					Dao<Meter, Integer> meterDao = DaoManager.createDao(connectionSource, Meter.class);
					Dao<UserDetail, Integer> userDetailDao = DaoManager.createDao(connectionSource, UserDetail.class);
					TableInfo<Meter, Integer> meterInfo = new TableInfo<Meter, Integer>(
							con, meterDao, Meter.class);
					meterDao.executeRaw("ALTER TABLE '" + meterInfo.getTableName()
							+ "' ADD COLUMN smart INTEGER;");
					meterDao.executeRaw("ALTER TABLE '" + meterInfo.getTableName()
							+ "' ADD COLUMN emiNr VARCHAR;");
					
					TableInfo<UserDetail, Integer> userDetail = new TableInfo<UserDetail, Integer>(
							con, userDetailDao, UserDetail.class);
					userDetailDao.executeRaw("ALTER TABLE '" + userDetail.getTableName()
							+ "' ADD COLUMN userToken INTEGER;");
					
				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB: " + e.getLocalizedMessage());
				}
			}
			if(oldV < 5){
				Log.i(LOGTAG, "Updating DB from " + oldV + " to 5");
				try {

					// These two saving tip tables are added in the version 5 step; the reminder
					// table follows in the version 6 step.
					TableUtils.createTable(connectionSource, SavingTipComment.class);
					TableUtils.createTable(connectionSource, SavingTip.class);

				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB", e);
				}
			}
			if(oldV < 6){
				Log.i(LOGTAG, "Updating DB from " + oldV + " to 6");
				try {

					TableUtils.createTable(connectionSource, SavingTipReminder.class);

					Dao<SavingTip, Integer> savingTipDao = DaoManager.createDao(connectionSource, SavingTip.class);
					TableInfo<SavingTip, Integer> savingTip = new TableInfo<SavingTip, Integer>(con, savingTipDao, SavingTip.class);
					// Existing tips get a null reminder_id, since the column has no default.
					savingTipDao.executeRaw("ALTER TABLE '" + savingTip.getTableName() +"' ADD COLUMN reminder_id INTEGER;");

				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB", e);
				}
			}
			if(oldV < 7){
				Log.i(LOGTAG, "Updating DB from " + oldV + " to 7");
				try {
					Dao<UserDetail, Integer> userDetailDao = DaoManager.createDao(connectionSource, UserDetail.class);
					TableInfo<UserDetail, Integer> userDetail = new TableInfo<UserDetail, Integer>(
							con, userDetailDao, UserDetail.class);
					userDetailDao.executeRaw("ALTER TABLE '" + userDetail.getTableName()
							+ "' ADD COLUMN addressUrl TEXT;");
				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB", e);
				}
			}
			if(oldV < 8){
				Log.i(LOGTAG, "Updating DB from " + oldV + " to 8");
				try {
					Dao<UserDetail, Integer> userDetailDao = DaoManager.createDao(connectionSource, UserDetail.class);
					TableInfo<UserDetail, Integer> userDetail = new TableInfo<UserDetail, Integer>(
							con, userDetailDao, UserDetail.class);
					// SQLite needs a default when ALTER TABLE adds a NOT NULL column; existing
					// rows get 0.
					userDetailDao.executeRaw("ALTER TABLE '" + userDetail.getTableName()
							+ "' ADD COLUMN addressDirty INTEGER NOT NULL DEFAULT 0;");
					userDetailDao.executeRaw("ALTER TABLE '" + userDetail.getTableName()
							+ "' ADD COLUMN householdDetailDirty INTEGER NOT NULL DEFAULT 0;");
				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB", e);
				}
			}
			if(oldV < 9){
				Log.i(LOGTAG, "Updating DB from " + oldV + " to 9");
				try {
					TableUtils.createTable(connectionSource, QuizMetadata.class);
				} catch (SQLException e) {
					Log.e(LOGTAG, "Could not update DB", e);
				}
			}
			Log.i(LOGTAG, "DBVersion is now: " + newV);
		}

		/**
		 * Copies the database file named by databaseName to a file named after the app plus
		 * _backup in the external storage root, replacing any earlier copy.
		 */
		@SuppressWarnings("deprecation")
		public void dumpDBToSDCard(String databaseName) {
			try {
				Log.w(LOGTAG, "Dumping DB to SDCard");
				
			    File sd = Environment.getExternalStorageDirectory();
			    File data = Environment.getDataDirectory();

			    // When external storage is not writable, nothing is copied and only a warning is
			    // logged.
			    if (sd.canWrite()) {
			        // Resolved against Environment.getDataDirectory, this points at the app's
			        // private databases folder.
			        String currentDBPath = "//data//"+ context.getPackageName() + "//databases//" + databaseName;
			        String backupDBPath = context.getString(R.string.app_name) + "_backup";
			        
			        Log.d(LOGTAG, "current db path: " + currentDBPath);

			        File currentDB = new File(data, currentDBPath);
			        File backupDB = new File(sd, backupDBPath);

			        if (currentDB.exists()) {
			        	// try-with-resources closes both channels; transferFrom copies src.size()
			        	// bytes from offset 0 into the new file.
			        	try (FileChannel src = new FileInputStream(currentDB).getChannel();
			        			FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
			        		dst.transferFrom(src, 0, src.size());
			        	}
			        }
			        else {
			        	Log.w(LOGTAG, "Db does not exist");
					}
			        // Logged even when the source file was missing and nothing was written.
			        Log.w(LOGTAG, "End DB-Dumping to: " + backupDB.getAbsolutePath());
			    }
			    else {
			    	Log.w(LOGTAG, "can not dump. No write access.");
				}
			} catch (Exception e) {
				Log.w(LOGTAG, "Error while dumping..");
			}
		}
}
