/*
 * Stores one meter reading as an ORMLite row and converts it to and from the JSON used for
 * synchronisation. Readings are kept as integers scaled by ENTRY_FACTOR_DOUBLE, with day and night
 * values in separate columns, and the double accessors divide or multiply by that factor. Both
 * JSON directions look up the owning Meter through SMManagedObjectFactory, because the meter type
 * decides whether an entry maps to one JSON object or two. Every setter, and the JSON update,
 * calls dataChange after changing fields.
 */
package ch.fenrivo.orm;

import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a single entry in a Meter. This is a "Reading"
 * 
 * 
 */
@DatabaseTable(tableName = CounterEntry.DB_TABLE_NAME)
public class CounterEntry extends SMDBManagedObject<Integer, CounterEntry> {

	/**
	 * Starting value of both reading columns until a real value is set; read as a decimal it shows
	 * as -9.9.
	 */
	public static final int INVALID_READING = -99;
	public static final String JSON_CLSNAME_VALUE = "Reading";
	public static final String JSON_CLSNAME = "ClassName";
	public static final String JSON_CREATED = "Created";
	public static final String JSON_TIMESTAMP = "datetime";
	public static final String JSON_METERID = "MeterID";
	public static final String JSON_READING = "reading";
	public static final String JSON_TYPE = "type";
	public static final String JSON_TYPE_NT = "NightTime";
	public static final String JSON_TYPE_DT = "DayTime";
	public static final String JSON_TYPE_ST = "Single";
	public static final String JSON_DELETED = "deleted";
	/**
	 * Scale between the stored integer and the reported decimal, so a reading of 12.3 is stored as
	 * 123.
	 */
	public static final double ENTRY_FACTOR_DOUBLE = 10;
	public static final int ENTRY_FACTOR_INT = 10;
	public static final String DB_TABLE_NAME = "CounterEntry";
	public static final String DT_FIELD_NAME = "dt";
	public static final String NT_FIELD_NAME = "nt";
	public static final String METER_ID_FIELD_NAME = "meterID";
	public static final String TIMESTAMP_FIELD_NAME = "timestamp";
	public static final String DBID_FIELD_NAME = "dbid";
	public static final String DELETED_FIELD_NAME = "deleted";

	@Override
	public String toString() {
		return "DT: " + dtEntry + "\tNT; " + ntEntry + "\tMeter: " + meterId;
	}

	/**
	 * Add JSON objects representing this counter state to the given JSON
	 * array. These are either one or two elements, depending on the type of
	 * the meter of this counter. JSON errors are logged.
	 * 
	 * @param ar
	 *            A JSONArray
	 */
	public void addJSONRepresentation(JSONArray ar) {
		// Only DayTime/NightTime meters (two elements) and Single meters (one element, the dt
		// value) add anything. Any other meter type, or a meter that is not stored, leaves the array
		// unchanged.
		try {
			// The meter is fetched by this entry's meterId, so meterId must already be set before
			// serialising.
			final Meter myMeter = SMManagedObjectFactory.getInstance()
					.findMeterByMeterId(getMeterId());
			// A missing meter is logged and the array is left as it was.
			if (myMeter == null) {
				Log.e("SYN", "Meter with ID " + getMeterId()
						+ " not found for reading " + getDBId());
				return;
			}
			// Day/night meters produce two objects with the same metadata, the day object first;
			// both are built before either is added, so a JSON error leaves the array unchanged.
			if (Meter.METER_TYPE_VALUE_DTNT.equalsIgnoreCase(myMeter.getType())) {
				JSONObject meDT = baseRepresentation();
				JSONObject meNT = baseRepresentation();
				meDT.put(JSON_READING, this.getDtEntryDouble());
				meDT.put(JSON_TYPE, JSON_TYPE_DT);
				meNT.put(JSON_READING, this.getNtEntryDouble());
				meNT.put(JSON_TYPE, JSON_TYPE_NT);
				ar.put(meDT);
				ar.put(meNT);
			} else if (Meter.METER_TYPE_VALUE_SINGLE.equalsIgnoreCase(myMeter
					.getType())) {
				JSONObject meST = baseRepresentation();
				// Single meters report only the dt column; the nt value is not sent.
				meST.put(JSON_READING, this.getDtEntryDouble());
				meST.put(JSON_TYPE, JSON_TYPE_ST);
				ar.put(meST);
			}
		} catch (JSONException e) {
			Log.e("DB", "Could not Create JSON Object from Reading:"
					+ getCreated());
			e.printStackTrace();
		}

	}

	/**
	 * Create a JSONObject for this entry with the meta data. throws a
	 * JSONException on any errors
	 * 
	 * @return A JSONOBject with the meta data
	 * @throws JSONException
	 *             on any JSON related errors
	 */
	private JSONObject baseRepresentation() throws JSONException {
		// Builds the fields shared by every emitted object; created, timestamp and deleted must be
		// non-null, since a null there fails outside the JSONException handler.
		final JSONObject me = new JSONObject();
		me.put(JSON_CLSNAME, JSON_CLSNAME_VALUE);
		// The kk pattern prints hours 1 to 24, so a midnight time appears as 24:00:00, formatted
		// in UTC.
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd kk:mm:ss", Locale.US);
		final TimeZone tz = TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(tz);
		me.put(JSON_CREATED, sdf.format(this.getCreated()));
		me.put(JSON_TIMESTAMP, sdf.format(this.getTimestamp()));
		me.put(JSON_METERID, this.getMeterId());
		// The deleted flag is sent as the string "1" or "0".
		me.put(JSON_DELETED, this.getDeleted() ? "1" : "0");
		return me;
	}

	/**
	 * Parse a JSON Object and update the internal states. The dates are read
	 * as UTC and the reading is stored according to the type of the meter.
	 * JSON and date errors are logged and make this method return false.
	 * 
	 * @param input
	 *            A <code>JSONOBject</code>
	 * @return true if successful, false if not
	 */
	public boolean updateWithJSONObject(JSONObject input) {
		boolean success = true;
		try {
			// meterId is taken from the input first, so the meter lookup below uses the incoming
			// id, not the previous one.
			meterId = input.getInt(JSON_METERID);
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd kk:mm:ssz", Locale.US);
			// Appending a GMT zone and parsing with the trailing z makes the wall-clock text read
			// as UTC, matching how baseRepresentation formats it.
			created = sdf.parse(input.getString(JSON_CREATED) + "GMT-00:00");
			timestamp = sdf.parse(input.getString(JSON_TIMESTAMP)
					+ "GMT-00:00");
			// Any non-zero integer counts as deleted.
			deleted = input.getInt(JSON_DELETED) == 0 ? false : true;
			final String jsonType = input.getString(JSON_TYPE);
			final Meter myMeter = SMManagedObjectFactory.getInstance()
					.findMeterByMeterId(getMeterId());
			if (myMeter == null) {
				Log.e("SYN", "Meter with ID " + getMeterId()
						+ " not found for reading " + getDBId());
				// This path returns before dataChange, although meterId, dates and deleted have
				// already been overwritten.
				return false;
			}
			// One JSON object fills only one column of a day/night entry: type DayTime writes dt
			// and any other type string writes nt, so both objects are needed for a full reading.
			// Example: 12.37 times 10 truncates to 123, read back as 12.3.
			if (Meter.METER_TYPE_VALUE_DTNT.equalsIgnoreCase(myMeter.getType())) {
				if (jsonType.equalsIgnoreCase(JSON_TYPE_DT)) {
					dtEntry = (int) (input
							.getDouble(JSON_READING) * ENTRY_FACTOR_DOUBLE);
				} else {
					ntEntry = (int) (input
							.getDouble(JSON_READING) * ENTRY_FACTOR_DOUBLE);
				}
			} else if (Meter.METER_TYPE_VALUE_SINGLE.equalsIgnoreCase(myMeter
					.getType())) {
				if (jsonType.equalsIgnoreCase(JSON_TYPE_ST)) {
					dtEntry = (int) (input
							.getDouble(JSON_READING) * ENTRY_FACTOR_DOUBLE);
					// A single-type reading clears nt to 0.
					ntEntry = 0;
				} else {
					Log.w("SYN", "Meter of Single Type ("
							+ myMeter.getName()
							+ ") received a reading which is not of Type "
							+ "" + "Single. no values written.\nReading Type is: "
							+ jsonType);
					// A type mismatch writes no reading, but the fields read above stay changed.
					success = false;
				}
			} else {
				Log.w("SYN", "Meter of this Reading has an unknown Type: "
						+ myMeter.getType());
				success = false;
			}

		} catch (JSONException e) {
			Log.e("DB", "Could not update CounterEntry with JSON Object", e);
			success = false;
		} catch (ParseException e) {
			Log.e("DB", "Could not parse Date from JSON Object for CounterEntry", e);
			success = false;
		}
		// Called on every path except the missing-meter return, so partly applied input is still
		// flagged as a change.
		dataChange();

		return success;

	}

	@DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
	private int db_id;
	@DatabaseField(columnName = METER_ID_FIELD_NAME)
	private int meterId;
	/**
	 * Stored as epoch milliseconds and indexed.
	 */
	@DatabaseField(canBeNull = true, columnName = TIMESTAMP_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
	private Date timestamp;
	@DatabaseField(canBeNull = true, columnName = NT_FIELD_NAME)
	private int ntEntry = INVALID_READING;
	@DatabaseField(canBeNull = true, columnName = DT_FIELD_NAME)
	private int dtEntry = INVALID_READING;
	@DatabaseField(canBeNull = true, columnName = DELETED_FIELD_NAME)
	private Boolean deleted;
	@DatabaseField(canBeNull = true, dataType = DataType.DATE_LONG)
	private Date created;

	/**
	 * Each instance is bound to the counter-entry DAO taken from the factory singleton.
	 */
	protected CounterEntry() {
		setDAO(SMManagedObjectFactory.getInstance().getCounterEntryDao());
	}

	public int getMeterId() {
		return meterId;
	}

	public void setMeterId(int meterId) {
		this.meterId = meterId;
		dataChange();
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Drops the milliseconds so the value survives the seconds-precision JSON round trip;
	 * 12:30:05.789 becomes 12:30:05.000. A null argument throws in Calendar.setTime.
	 */
	public void setTimestamp(Date timestamp) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(timestamp);
        cal.set(Calendar.MILLISECOND, 0);
        this.timestamp = cal.getTime();
		dataChange();
	}

	public int getDtEntry() {
		return dtEntry;
	}

	public double getDtEntryDouble() {
		// 1234 gives 123.4.
		return this.dtEntry / ENTRY_FACTOR_DOUBLE;
	}

	public void setDtEntryDouble(double dtEntry) {
		// The cast truncates toward zero: 5.67 becomes 56, and -0.15 becomes -1.
		this.setDtEntry((int) (ENTRY_FACTOR_DOUBLE * dtEntry));
	}

	public void setDtEntry(int dtEntry) {
		this.dtEntry = dtEntry;
		dataChange();
	}

	public int getNtEntry() {
		return ntEntry;
	}

	public double getNtEntryDouble() {
		return this.ntEntry / ENTRY_FACTOR_DOUBLE;
	}

	public void setNtEntryDouble(double ntEntry) {
		this.setNtEntry((int) (ENTRY_FACTOR_DOUBLE * ntEntry));
	}

	public void setNtEntry(int ntEntry) {
		this.ntEntry = ntEntry;
		dataChange();
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
		dataChange();
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
		dataChange();
	}

	@Override
	public CounterEntry getSelf() {
		return this;
	}

	@Override
	protected int getDBId() {
		return db_id;
	}

	/**
	 * Produces a different shape from the sync format, with keys ht and nt, dates from
	 * Date.toString in the default zone, empty strings for null dates, and null on a JSON error.
	 */
	public String toJsonRepresentation() {
		try {
			final JSONObject json = new JSONObject();
			json.put("created", this.getCreated() != null ? this.getCreated().toString() : "");
			json.put("timestamp", this.getTimestamp() != null ? this.getTimestamp().toString() : "");
			json.put("ht", this.getDtEntryDouble());
			json.put("nt", this.getNtEntryDouble());
			return json.toString();
		} catch (JSONException e) {
			Log.e(this.getClass().getSimpleName(), "Failed to create JSON from entry " + this, e);
			return null;
		}
	}
}
