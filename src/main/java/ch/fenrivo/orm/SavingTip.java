/*
 * Maps one saving tip to an ORMLite row and lets it travel between Android components as a
 * Parcelable. The tip's own scalar columns sit on the tip itself. Its comments are a lazily loaded
 * foreign collection, and its optional reminder is a foreign field that is refreshed whenever the
 * tip is read. writeToParcel and the Parcel constructor must handle fields in the same order, and
 * the constructor relinks each unparcelled comment to this tip because comments do not carry that
 * link. Setters report each change through dataChange(), and compareTo orders tips by status rank
 * and then by id.
 */
package ch.fenrivo.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvator.lib.telrolia.utils.Util;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "SavingTip")
public class SavingTip extends SMDBManagedObject<Integer, SavingTip>
		implements Comparable<SavingTip>, Parcelable {
	public static final String DBID_FIELD_NAME = "id";

	/**
	 * Statuses are stored as these exact strings, and getStatusSortInt matches them
	 * case-sensitively with equals, so any other spelling ranks as unknown.
	 */
	public static final String STATUS_DONE = "Done";
	public static final String STATUS_HIDDEN = "Hidden";
	public static final String STATUS_NEW = "New";
	public static final String STATUS_PROMISED = "Promised";

	public static final String TYPE_BEHAVIORAL = "Behavioral";
	public static final String TYPE_ONE_OFF = "OneOff";
	public static final String TYPE_RECURRING = "Recurring";

	static final boolean COMPARE_BY_LAST_MODIFIED = false;

	/**
	 * Primary key column "id"; getDBId hands this value to the base class.
	 */
	@DatabaseField(columnName = DBID_FIELD_NAME, id = true)
	private int id;
	@DatabaseField
	private int points;
	@DatabaseField
	private String idea;
	@DatabaseField
	private String iconImage;
	@DatabaseField
	private int savings;
	@DatabaseField
	private String tipSet;
	@DatabaseField
	private String tipType;
	@DatabaseField
	private String title;
	@DatabaseField
	private String tag;
	@DatabaseField
	private String additionalInfo;
	@DatabaseField
	private Date lastModified;
	@DatabaseField
	private String iconLink;
	@DatabaseField
	private String status;
	@DatabaseField
	private int isActive;
	/**
	 * With eager = false, ORMLite fills this collection lazily from the SavingTipComment table
	 * instead of loading it together with the tip.
	 */
	@ForeignCollectionField(eager = false)
	private Collection<SavingTipComment> comments;
	/**
	 * Optional link, so it may be null. With foreignAutoRefresh, ORMLite loads the whole reminder
	 * when the tip is read, not just its id.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private SavingTipReminder reminder;

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(points);
		dest.writeString(idea);
		dest.writeString(iconImage);
		dest.writeInt(savings);
		dest.writeString(tipSet);
		dest.writeString(tipType);
		dest.writeString(title);
		dest.writeString(tag);
		dest.writeString(additionalInfo);

		// The date goes through the shared Util helper, and unparcelDate in the constructor must
		// read it back at the same position.
		Util.parcelDate(dest, lastModified);

		dest.writeString(iconLink);
		dest.writeString(status);
		dest.writeInt(isActive);

		// The collection is copied into an ArrayList for writeList, and each SavingTipComment is
		// written through its own Parcelable methods.
		dest.writeList(new ArrayList<SavingTipComment>(comments));

		// writeParcelable accepts a null reminder and records the null, so readParcelable gives
		// null back.
		dest.writeParcelable(reminder, flags);
	}

	protected SavingTip(Parcel source) {
		// Chaining to the no-argument constructor keeps setAutoCreateByChange(false) in effect for
		// unparcelled tips.
		this();

		// This loader lets readArrayList and readParcelable find the SavingTipComment and
		// SavingTipReminder classes.
		final ClassLoader loader = getClass().getClassLoader();

		id = source.readInt();
		points = source.readInt();
		idea = source.readString();
		iconImage = source.readString();
		savings = source.readInt();
		tipSet = source.readString();
		tipType = source.readString();
		title = source.readString();
		tag = source.readString();
		additionalInfo = source.readString();

		lastModified = Util.unparcelDate(source);

		iconLink = source.readString();
		status = source.readString();
		isActive = source.readInt();

		// Reads must mirror writeToParcel field by field, because reading one value out of place
		// shifts every later value.
		comments = source.readArrayList(loader);
		// SavingTipComment does not parcel its savingTip link, so the link is restored here.
		// Without this, each comment's required foreign key would be null.
		for (final SavingTipComment comment : comments)
			comment.setSavingTip(this);

		reminder = source.readParcelable(loader);
	}

	/**
	 * ORMLite needs this no-argument constructor to build tips from rows, and the other
	 * constructors chain to it.
	 */
	SavingTip() {
		super();
		setAutoCreateByChange(false);
	}

	public SavingTip(int id, int points, String idea, String iconImage,
			int savings, String tipSet, String tipType, String title,
			String tag, String additionalInfo, Date lastModified,
			String iconLink, String status, int isActive,
			Collection<SavingTipComment> comments) {
		this();

		this.id = id;
		this.points = points;
		this.idea = idea;
		this.iconImage = iconImage;
		this.savings = savings;
		this.tipSet = tipSet;
		this.tipType = tipType;
		this.title = title;
		this.tag = tag;
		this.additionalInfo = additionalInfo;
		this.lastModified = lastModified;
		this.iconLink = iconLink;
		this.status = status;
		this.isActive = isActive;
		// The reminder is not set here and stays null until setReminder is called.
		this.comments = comments;
	}

	/**
	 * Children are deleted first: every comment, then the reminder if there is one, then the tip
	 * row through the base class. The method is synchronized, so concurrent calls on the same tip
	 * run one after another.
	 */
	@Override
	public synchronized void delete() {
		// delete all comments and children of this tip
		for (final SavingTipComment comment : comments)
			comment.delete();
		if (reminder != null)
			reminder.delete();
		super.delete();
	}

	@Override
	protected int getDBId() {
		return id;
	}

	@Override
	public SavingTip getSelf() {
		return this;
	}

	public void addComment(final SavingTipComment comment) {
		// A null comment is ignored. A non-null comment is only added to the collection, without a
		// dataChange() call and without setting its back-link.
		if (comment != null)
			comments.add(comment);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
		dataChange();
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
		dataChange();
	}

	public String getIdea() {
		return idea;
	}

	public void setIdea(String idea) {
		this.idea = idea;
		dataChange();
	}

	public String getIconImage() {
		return iconImage;
	}

	public void setIconImage(String iconImage) {
		this.iconImage = iconImage;
		dataChange();
	}

	public int getSavings() {
		return savings;
	}

	public void setSavings(int savings) {
		this.savings = savings;
		dataChange();
	}

	public String getTipSet() {
		return tipSet;
	}

	public void setTipSet(String tipSet) {
		this.tipSet = tipSet;
		dataChange();
	}

	public String getTipType() {
		return tipType;
	}

	public void setTipType(String tipType) {
		this.tipType = tipType;
		dataChange();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		dataChange();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
		dataChange();
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
		dataChange();
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
		dataChange();
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
		dataChange();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		dataChange();
	}

	public int getIsActive() {
		return isActive;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
		dataChange();
	}

	public Collection<SavingTipComment> getComments() {
		return comments;
	}

	public void setComments(Collection<SavingTipComment> comments) {
		this.comments = comments;
		dataChange();
	}

	public SavingTipReminder getReminder() {
		return reminder;
	}

	public void setReminder(SavingTipReminder reminder) {
		this.reminder = reminder;
		dataChange();
	}

	/**
	 * Android looks up this static CREATOR field to rebuild tips from a Parcel.
	 */
	public static final Parcelable.Creator<SavingTip> CREATOR = new Parcelable.Creator<SavingTip>() {
		public SavingTip createFromParcel(Parcel in) {
			return new SavingTip(in);
		}

		public SavingTip[] newArray(int size) {
			return new SavingTip[size];
		}
	};

	@Override
	public int compareTo(SavingTip another) {
		// Subtracting this rank from the other's puts higher ranks first. For example, if this tip
		// is Done (1) and another is New (3), diff is 2, so the New tip comes first. Equal ranks
		// fall back to ascending id, so ids 5 and 9 give -4.
		int diff = another.getStatusSortInt() - getStatusSortInt();
		if (diff == 0)
			diff = getId() - another.getId();
		return diff;
	}

	/**
	 * Maps status to a rank: Done 1, Promised 2, New 3, Hidden 4. Null or any other string gives
	 * 99, which compareTo places before all known statuses.
	 */
	int getStatusSortInt() {
		int result = 99;

		final String status = getStatus();
		if (STATUS_DONE.equals(status)) {
			result = 1;
		} else if (STATUS_PROMISED.equals(status)) {
			result = 2;
		} else if (STATUS_NEW.equals(status)) {
			result = 3;
		} else if (STATUS_HIDDEN.equals(status)) {
			result = 4;
		}

		return result;
	}
}
