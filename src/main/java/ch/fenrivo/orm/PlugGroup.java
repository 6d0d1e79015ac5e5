/*
 * Plain ORMLite mapping for a group of Plug rows, keyed by an assigned id and carrying a required
 * MAC address, status time, title and device type. Unlike the other entities it does not extend
 * SMDBManagedObject, and its setters do not call dataChange.
 */
package ch.fenrivo.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

/**
 * Represents a group of Plugs
 * 
 */
@DatabaseTable(tableName = "PlugGroup")
public class PlugGroup {

	public static final String ID_FIELD_NAME = "id";

	public static String getIdFieldName() {
		return ID_FIELD_NAME;
	}

	/**
	 * id = true means the key is supplied, not generated; with no setter, only ORMLite fills it
	 * when loading.
	 */
	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private int plugId;

	@DatabaseField(canBeNull = false)
	private String macAddress;

	@DatabaseField(canBeNull = true)
	private Date statusTimeStamp;

	@DatabaseField(canBeNull = true)
	private String title;

	@DatabaseField(canBeNull = true)
	private String deviceType;

	/**
	 * Eager, so the plugs are loaded along with the group whenever the group is queried.
	 */
	@ForeignCollectionField(eager = true)
	private Collection<Plug> plugs;

	public int getPlugId() {
		return plugId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public Date getStatusTimeStamp() {
		return statusTimeStamp;
	}

	public void setStatusTimeStamp(Date statusTimeStamp) {
		this.statusTimeStamp = statusTimeStamp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public Collection<Plug> getPlugs() {
		return plugs;
	}

	public void setPlugs(Collection<Plug> plugs) {
		this.plugs = plugs;
	}

}
