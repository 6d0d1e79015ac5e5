/*
 * Runs the persistence factory against the real SQLite file under Robolectric and checks the
 * results both through the factory and through raw SQL on the same file. Several tests build their
 * starting state by hand, down to rewriting the file as an old schema version, and then watch what
 * the factory makes of it. Each test ends with TestApp.reset, and the upgrade test also calls it
 * before reopening its rewritten file.
 */
package ch.fenrivo.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import ch.talderen.oscar.TestApp;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telrolia.service.IService;
import com.telrolia.service.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SMManagedObjectFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TestApp.reset();
	}

	private SMManagedObjectFactory factory() {
		return SMManagedObjectFactory.getInstance();
	}

	private SQLiteDatabase openDatabase() {
		// Opens the file the helper uses, named by the same string resource, to inspect it beside
		// ORMLite.
		File file = context.getDatabasePath(context.getString(R.string.database_filname));
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private static long count(SQLiteDatabase db, String table) {
		// A missing table makes rawQuery throw, so getting any count at all proves the table
		// exists.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	private CounterEntry entry(int meterId, long time) {
		return factory().findOrCreateCounterEntryWithDate(meterId, new Date(time));
	}

	@Test
	public void createsTheDatabaseAtVersion9WithAllTables() {
		// Any factory call opens or creates the database; this one also stores the single user row
		// counted below.
		factory().findOrCreateUserDetail();
		SQLiteDatabase db = openDatabase();
		assertEquals(9, db.getVersion());
		for (String table : Arrays.asList("Meter", "CounterEntry", "UserEffiDetail", "Feed",
				"UtilityFeed", "Images", "SavingTip", "SavingTipComment", "SavingTipReminder",
				"QuizMetadata")) {
			assertTrue(table, count(db, table) >= 0);
		}
		assertEquals(1, count(db, "UserEffiDetail"));
		db.close();
	}

	/** A version 1 database (no later columns or tables) runs every upgrade step. */
	@Test
	public void upgradesAVersion1Database() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed two-hour offset makes the shift of the timestamp upgrade step measurable; the
		// finally block restores the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			// rewrite the current database that the app creates as a version 1 database
			factory().findOrCreateUserDetail();
			SQLiteDatabase db = openDatabase();
			// Drops all current tables and rebuilds only the six version 1 tables, inside one
			// transaction.
			db.beginTransaction();
			for (String table : Arrays.asList("Meter", "CounterEntry", "UserEffiDetail", "Feed",
					"UtilityFeed", "Images", "SavingTip", "SavingTipComment", "SavingTipReminder",
					"QuizMetadata")) {
				db.execSQL("DROP TABLE " + table);
			}
			AndroidConnectionSource cs = new AndroidConnectionSource(db);
			for (Class<?> cls : Arrays.asList(Meter.class, CounterEntry.class, UserDetail.class,
					FeedItemDBO.class, UtilityFeedItemDBO.class, ImageDBO.class)) {
				for (String sql : TableUtils.getCreateTableStatements(cs, cls)) {
					// leave out the columns that later versions add
					db.execSQL(sql.replaceAll("`(kind|smart|emiNr|userToken|addressUrl|"
							+ "addressDirty|householdDetailDirty)`[^,)]*,\\s*", ""));
				}
			}
			// 36000000 ms is ten hours after the epoch, stored raw on meter 7 and not deleted.
			db.execSQL("INSERT INTO CounterEntry (meterID, timestamp, created, dt, nt, deleted) "
					+ "VALUES (7, ?, ?, 12, 34, 0)", new Object[] { 36000000L, 36000000L });
			db.execSQL("INSERT INTO UserEffiDetail (dbid, userID) VALUES (1, 1001)");
			// Version 1 makes the helper run every upgrade step when the factory next opens the
			// file.
			db.setVersion(1);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			// Drops the factory so the next call reopens and upgrades the rewritten file.
			TestApp.reset();

			List<CounterEntry> entries = factory().findCounterEntryByMeterId(7);

			// step 3 reads the stored wall-clock time again as UTC: two hours later here
			assertEquals(1, entries.size());
			// Expected 43200000 ms: the ten stored hours plus the two-hour offset.
			assertEquals(36000000L + 2 * 3600000L, entries.get(0).getTimestamp().getTime());
			UserDetail user = factory().findOrCreateUserDetail();
			assertEquals(1001, user.getUserID());
			// Writes to columns and tables that only later versions add, then checks them through
			// raw SQL below.
			user.setAddressDirty(true);
			user.setUserToken("secret");
			factory().createOrUpdate(user);
			// Meter 7 was never stored in the old file, so this creates it; the setters below
			// reach the new kind and emiNr columns.
			Meter meter = factory().findOrCreateMeterByMeterID(7);
			meter.setEmiNr("EMI-1");
			meter.setKind("electricity");
			factory().createOrUpdate(new QuizMetadata(3));
			SavingTipReminder reminder = new SavingTipReminder(
					new SavingTip(5, 1, null, null, 0, null, null, null, null, null, null, null,
							null, 1, null), new Date(), 0, true);
			factory().createOrUpdate(reminder);

			db = openDatabase();
			assertEquals(9, db.getVersion());
			assertEquals(1, count(db, "QuizMetadata"));
			assertEquals(1, count(db, "SavingTipReminder"));
			// Saving the reminder stores no row for its tip.
			assertEquals(0, count(db, "SavingTip"));
			Cursor c = db.rawQuery("SELECT addressDirty, userToken FROM UserEffiDetail", null);
			c.moveToFirst();
			assertEquals(1, c.getInt(0));
			assertEquals("secret", c.getString(1));
			c.close();
			c = db.rawQuery("SELECT kind, emiNr FROM Meter WHERE id = 7", null);
			c.moveToFirst();
			assertEquals("electricity", c.getString(0));
			assertEquals("EMI-1", c.getString(1));
			c.close();
			db.close();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void readingsAreSortedAndDeletedOnesLeftOut() {
		CounterEntry first = entry(7, 1000000);
		CounterEntry second = entry(7, 2000000);
		CounterEntry third = entry(7, 3000000);
		entry(8, 4000000);
		// Three readings on meter 7 and one on meter 8; setDeleted writes the second one's flag
		// through.
		second.setDeleted(true);

		// Newest first gives third then first; the deleted second and meter 8's reading are left
		// out, while the unfiltered count sees all three of meter 7.
		assertEquals(Arrays.asList(third, first), factory().findCounterEntryByMeterId(7));
		assertEquals(Arrays.asList(first, third), factory().findCounterEntryByMeterIdASC(7));
		assertEquals(2, factory().getCounterEntryCount(7));
		assertEquals(2, factory().getCounterEntryCount(7, true));
		assertEquals(3, factory().getCounterEntryCount(7, false));

		// the lazy iterator agrees with the count and hands out the cached instances
		SMCounterEntryIterator iterator = factory().findOrCreateMeterByMeterID(7).getLazyIterator();
		// Position 0 is the newest reading, and assertSame shows the iterator returns the cached
		// instances.
		assertSame(first, iterator.moveToPosition(1));
		assertSame(third, iterator.moveToPosition(0));
		iterator.close();
		// With false, the iterator also yields the deleted reading.
		iterator = factory().findOrCreateMeterByMeterID(7).getLazyInterator(false);
		int rows = 0;
		while (iterator.hasNext()) {
			assertTrue(Arrays.asList(first, second, third).contains(iterator.next()));
			rows++;
		}
		iterator.close();
		assertEquals(3, rows);
	}

	@Test
	public void handsOutOneInstancePerId() {
		CounterEntry entry = entry(7, 1000000);
		entry.setDeleted(true);

		// find-or-create by meter and date finds the deleted entry again instead of a duplicate
		assertSame(entry, entry(7, 1000000));
		// Another meter at the same time gets its own entry, so meter 7 still holds one row, and a
		// new time starts not deleted.
		assertNotSame(entry, entry(8, 1000000));
		assertEquals(1, factory().getCounterEntryCount(7, false));
		assertFalse(entry(7, 2000000).getDeleted());

		Meter meter = factory().findOrCreateMeterByMeterID(7);
		// The meter with INVALID_CURRENT_METER_ID is a second row that findAllMeter counts and
		// findAllRealMeter leaves out; findMeterByMeterId does not create the missing id 9.
		factory().findOrCreateMeterByMeterID(UserDetail.INVALID_CURRENT_METER_ID);
		assertSame(meter, factory().findMeterByMeterId(7));
		assertNull(factory().findMeterByMeterId(9));
		assertEquals(Arrays.asList(meter), factory().findAllRealMeter());
		assertEquals(2, factory().findAllMeter().size());
		assertSame(factory().findOrCreateUserDetail(), factory().findOrCreateUserDetail());
	}

	@Test
	public void deleteAllDataLeavesAFreshStatusAndNoLoggedInUser() {
		SMStatus status = factory().findStatusObject();
		// A status flag and a logged-in user are set up so the wipe has something to reset.
		status.setErrorMessage(IService.StatusTypes.LOGIN, "error");
		UserDetail user = factory().findOrCreateUserDetail();
		user.setUserID(1001);
		user.setUsername("anna@example.org");
		entry(7, 1000000);
		assertTrue(factory().hasUserDetail());

		factory().deleteAllData();

		// The wipe yields a new status object without the error and a user detail with default
		// fields.
		assertNotSame(status, factory().findStatusObject());
		assertNull(factory().findStatusObject().getErrorMessage(IService.StatusTypes.LOGIN));
		assertFalse(factory().hasUserDetail());
		assertEquals(0, factory().findCounterEntryByMeterId(7).size());
		UserDetail fresh = factory().findOrCreateUserDetail();
		assertNotSame(user, fresh);
		assertEquals(UserDetail.INVALID_USER_ID, fresh.getUserID());
		assertNull(fresh.getUsername());
		assertNull(fresh.getLastSync());
	}

	@Test
	public void passwordRoundTripsAndIsNotStoredPlain() {
		UserDetail user = factory().findOrCreateUserDetail();
		assertNull(user.getPassword());
		// Non-ASCII text checks the UTF-8 round trip; the getter returns the plain text while the
		// column holds another form.
		user.setPassword("sönne 2014:€");
		assertEquals("sönne 2014:€", user.getPassword());

		SQLiteDatabase db = openDatabase();
		Cursor c = db.rawQuery("SELECT password FROM UserEffiDetail", null);
		c.moveToFirst();
		assertNotEquals("sönne 2014:€", c.getString(0));
		c.close();
		db.close();
	}

	/** Readings stay when a user change removes their meter; exporting one adds nothing. */
	@Test
	public void aReadingWhoseMeterIsGoneExportsNothing() {
		// Only meter 7 exists, so the reading on meter 9 adds nothing to the array.
		factory().findOrCreateMeterByMeterID(7).setType(Meter.METER_TYPE_VALUE_SINGLE);
		JSONArray readings = new JSONArray();
		entry(7, 1000000).addJSONRepresentation(readings);
		entry(9, 1000000).addJSONRepresentation(readings);
		assertEquals(1, readings.length());
	}

	/** Nothing builds the plug tables yet; here they are built as the factory builds its DAOs. */
	@Test
	public void aPlugGroupLoadsItsPlugs() throws Exception {
		// A separate helper on the same database builds the plug tables, which the factory's
		// constructor does not.
		SMDatabaseHelper helper = new SMDatabaseHelper(context);
		ConnectionSource cs = helper.getConnectionSource();
		TableUtils.createTable(cs, Plug.class);
		TableUtils.createTable(cs, PlugGroup.class);
		Dao<PlugGroup, Integer> groups = DaoManager.createDao(cs, PlugGroup.class);
		PlugGroup group = new PlugGroup();
		group.setMacAddress("00:11:22:33:44:55");
		groups.create(group);
		// Raw insert of plug 5 pointing, through plugGroup_id, at the group stored with id 0.
		groups.executeRaw("INSERT INTO Plug (id, plugGroup_id) VALUES (5, 0)");
		assertEquals(1, groups.queryForId(0).getPlugs().size());
		// Closes only this extra helper.
		helper.close();
	}
}
