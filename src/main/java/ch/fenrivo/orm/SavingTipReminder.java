/*
 * Maps a reminder for a saving tip to an ORMLite row and makes it Parcelable. The tip's id is
 * reused as the reminder's primary key, so a tip has at most one reminder row. The date is written
 * and read at the same position through the shared Util date helpers, and enabled is carried as an
 * int.
 */
package ch.fenrivo.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.lib.telrolia.utils.Util;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SavingTipReminder")
public class SavingTipReminder extends SMDBManagedObject<Integer, SavingTipReminder> implements Parcelable {
	public static final String DBID_FIELD_NAME = "savingTipId";

	/**
	 * Repeat modes are plain ints from 0 to 6 stored in repeatMode. Nothing here checks that a
	 * stored value is one of them.
	 */
	public static final int REPEAT_MODE_ONCE = 0;
	public static final int REPEAT_MODE_WEEKLY = 1;
	public static final int REPEAT_MODE_FORTNIGHTLY = 2;
	public static final int REPEAT_MODE_MONTHLY = 3;
	public static final int REPEAT_MODE_EVERY_3_MONTHS = 4;
	public static final int REPEAT_MODE_EVERY_6_MONTHS = 5;
	public static final int REPEAT_MODE_EVERY_YEAR = 6;

	/**
	 * Primary key shared with SavingTip.id; the tip's foreign reminder column stores this value.
	 */
	@DatabaseField(columnName = DBID_FIELD_NAME, id = true)
	private int savingTipId;
	/**
	 * Required column, so ORMLite will not write a reminder without a date.
	 */
	@DatabaseField(canBeNull = false)
	private Date reminderDate;
	@DatabaseField
	private int repeatMode;
	@DatabaseField
	private boolean enabled;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(savingTipId);

		Util.parcelDate(dest, reminderDate);

		dest.writeInt(repeatMode);
		// true is written as 1 and false as 0, and the constructor reads any non-zero value back
		// as true.
		dest.writeInt(enabled ? 1 : 0);
	}

	protected SavingTipReminder(Parcel source) {
		this();

		savingTipId = source.readInt();

		reminderDate = Util.unparcelDate(source);

		repeatMode = source.readInt();
		enabled = source.readInt() != 0;
	}

	/**
	 * Public no-argument constructor for ORMLite. The other constructors chain to it, so
	 * setAutoCreateByChange(false) applies to every instance.
	 */
	public SavingTipReminder() {
		super();
		setAutoCreateByChange(false);
	}

	public SavingTipReminder(SavingTip savingTip, Date reminderDate, int repeatMode, boolean enabled) {
		this();

		// Only the tip's id is kept, and it is copied now, so a later setId on the tip does not
		// change this key. The tip passed in must not be null.
		this.savingTipId = savingTip.getId();
		this.reminderDate = reminderDate;
		this.repeatMode = repeatMode;
		this.enabled = enabled;
	}

	@Override
	public SavingTipReminder getSelf() {
		return this;
	}

	@Override
	protected int getDBId() {
		return savingTipId;
	}

	public int getSavingTipId() {
		return savingTipId;
	}

	public void setSavingTipId(int savingTipId) {
		this.savingTipId = savingTipId;
		dataChange();
	}

	public Date getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
		dataChange();
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
		dataChange();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		dataChange();
	}

	/**
	 * SavingTip's readParcelable uses this CREATOR, with the loader it passes, to rebuild the
	 * reminder.
	 */
	public static final Parcelable.Creator<SavingTipReminder> CREATOR = new Parcelable.Creator<SavingTipReminder>() {
		public SavingTipReminder createFromParcel(Parcel in) {
			return new SavingTipReminder(in);
		}

		public SavingTipReminder[] newArray(int size) {
			return new SavingTipReminder[size];
		}
	};
}
