package ch.fenrivo.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent a Meter as a database Object
 * 
 * 
 */
@DatabaseTable(tableName = "Meter")
public class Meter extends SMDBManagedObject<Integer, Meter> {

	public static final String JSON_METER_EMINR = "AssignedSensorEMINr";
	public static final String JSON_METER_SMART = "Smart";
	public static final String JSON_METER_KIND = "Kind";
	public static final String JSON_METER_NAME = "Name";
	public static final String JSON_METER_ID = "ID";
	public static final String JSON_METER_MAIN = "Main";
	public static final String JSON_METER_UNIT = "Unit";
	public static final String JSON_METER_TYPE = "Type";
	public static final String KIND_FIELD_NAME = "kind";
	public static final String ID_FIELD_NAME = "id";
	/**
	 * CounterEntry compares these case-insensitively with getType(). They decide whether a reading
	 * has two values or one.
	 */
	public static final String METER_TYPE_VALUE_DTNT = "DayTime/NightTime";
	public static final String METER_TYPE_VALUE_SINGLE = "Single";


	@DatabaseField(canBeNull = true, columnName = KIND_FIELD_NAME)
	private String kind;
	@DatabaseField(canBeNull = true)
	private boolean smart = false;
	@DatabaseField(canBeNull = true)
	private boolean main;
	@DatabaseField(canBeNull = true)
	private String name;
	/**
	 * Primary key supplied by the caller, not generated, defaulting to 1. getDBId returns it, and
	 * CounterEntry refers to it by meterId.
	 */
	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private int meterID = 1;
	@DatabaseField(canBeNull = true)
	private String unit;
	@DatabaseField(canBeNull = true)
	private String type;
	@DatabaseField(canBeNull = true)
	private String emiNr;
	/**
	 * An int separate from the string type; updateWithJSONObject never sets it.
	 */
	@DatabaseField(canBeNull = true)
	private int meterType;

	protected Meter() {
		setDAO(SMManagedObjectFactory.getInstance().getMeterDao());
	}

	/**
	 * Returns a SMCounterEntryIterator for this meter. See the
	 * <code>SMCounterEntryIterator</code> class for more information on the
	 * iterator.
	 * 
	 * @return an iterator for this meter
	 */
	public SMCounterEntryIterator getLazyIterator() {
		return new SMCounterEntryIterator(meterID);
	}

	/**
	 * Returns a SMCounterEntryIterator for this meter. See the
	 * <code>SMCounterEntryIterator</code> class for more information on the
	 * iterator.
	 * 
	 * @param onlyNotDeleted
	 *            true if deleted items should be ignored by the iterator
	 * @return An Iterator
	 */
	public SMCounterEntryIterator getLazyInterator(Boolean onlyNotDeleted) {
		return new SMCounterEntryIterator(meterID, onlyNotDeleted);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		dataChange();
	}

	public int getMeterID() {
		return meterID;
	}

	public void setMeterID(int meterID) {
		this.meterID = meterID;
		dataChange();
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
		dataChange();
	}

	public boolean isSmart() {
		return smart;
	}

	/**
	 * Unlike most setters here, this does not call dataChange().
	 */
	public void setSmart(boolean smart) {
		this.smart = smart;
	}

	public String getEmiNr() {
		return emiNr;
	}

	/**
	 * Also does not call dataChange().
	 */
	public void setEmiNr(String emiNr) {
		this.emiNr = emiNr;
	}

	/**
	 * Deletes every reading of this meter before its own row. The iterator is closed before
	 * super.delete().
	 */
	@Override
	public void delete() {
		SMCounterEntryIterator interator = this.getLazyIterator();
		while (interator.hasNext()) {
			CounterEntry c = interator.next();
			c.delete();
		}
		interator.close();
		super.delete();
	}

	@Override
	public Meter getSelf() {
		return this;
	}

	@Override
	public int getDBId() {
		return meterID;
	}

	/**
	 * Updates this object with the values of a JSONOBject. The JSONObject will
	 * be parsed and the variables of this object will be extracted and set
	 * accordingly. If on this process any error occurs, false will be returned.
	 * The EMI number is optional and only set if it is present in the JSON
	 * Object.
	 * 
	 * @param jsonObject
	 *            A JSONObject representing a Meter
	 * @return True if no errors occurred, false otherwise
	 */
	public boolean updateWithJSONObject(JSONObject jsonObject) {
		// The JSON ID is not read, so meterID must already be set. Main and Smart are true only
		// for the string "1". A missing EMI number keeps the previous value. dataChange runs even
		// after a JSON error, with earlier fields already assigned.
		boolean success = true;
		try {
			this.name = jsonObject.getString(JSON_METER_NAME);
			this.type = jsonObject.getString(JSON_METER_TYPE);
			this.unit = jsonObject.getString(JSON_METER_UNIT);
			this.main = jsonObject.getString(JSON_METER_MAIN)
					.equalsIgnoreCase("1") ? true : false;
			this.kind = jsonObject.getString(JSON_METER_KIND);
			this.smart = jsonObject.getString(JSON_METER_SMART)
					.equalsIgnoreCase("1") ? true : false;
			if (jsonObject.has(JSON_METER_EMINR)) {
				this.emiNr = jsonObject.getString(JSON_METER_EMINR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}
		dataChange();
		return success;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
		dataChange();
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
		dataChange();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		dataChange();
	}

	public int getMeterType() {
		return meterType;
	}

	public void setMeterType(int meterType) {
		this.meterType = meterType;
		dataChange();
	}
}
