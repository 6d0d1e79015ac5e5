/*
 * Maps one comment on a saving tip to an ORMLite row and makes it Parcelable. Each comment row
 * refers to its tip through a foreign key column that may not be null. That link is not written to
 * the parcel, so whoever unparcels comments must set it again, as SavingTip's Parcel constructor
 * does. Setters for the comment's own data report changes through dataChange().
 */
package ch.fenrivo.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SavingTipComment")
public class SavingTipComment extends SMDBManagedObject<Integer, SavingTipComment> implements Parcelable {
	public static final String DBID_FIELD_NAME = "commentId";
	/**
	 * Names the column that holds the owning tip's id.
	 */
	public static final String DB_SAVING_TIP_ID_FIELD_NAME = "savingTip_id";

	@DatabaseField(columnName = DBID_FIELD_NAME, id = true)
	private int commentId;
	@DatabaseField
	private String commenterCity;
	@DatabaseField
	private int userRating;
	@DatabaseField
	private int totalRatings;
	@DatabaseField
	private int score;
	@DatabaseField
	private int spam;
	@DatabaseField
	private int commenterID;
	@DatabaseField
	private int upvotes;
	@DatabaseField
	private String comment;
	@DatabaseField
	private String commenterFirstName;

	/**
	 * ORMLite stores only the tip's id in this column. Because of canBeNull = false, the tip must
	 * be set before the comment is written.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnName = DB_SAVING_TIP_ID_FIELD_NAME)
	private SavingTip savingTip;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(commentId);
		dest.writeString(commenterCity);
		dest.writeInt(userRating);
		dest.writeInt(totalRatings);
		dest.writeInt(score);
		dest.writeInt(spam);
		dest.writeInt(commenterID);
		dest.writeInt(upvotes);
		dest.writeString(comment);
		dest.writeString(commenterFirstName);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. savingTip stays null until the caller sets
	 * it.
	 */
	protected SavingTipComment(Parcel source) {
		this();

		commentId = source.readInt();
		commenterCity = source.readString();
		userRating = source.readInt();
		totalRatings = source.readInt();
		score = source.readInt();
		spam = source.readInt();
		commenterID = source.readInt();
		upvotes = source.readInt();
		comment = source.readString();
		commenterFirstName = source.readString();
	}

	/**
	 * ORMLite uses this no-argument constructor, and the others chain to it, so
	 * setAutoCreateByChange(false) applies to every comment.
	 */
	SavingTipComment() {
		super();
		setAutoCreateByChange(false);
	}

	public SavingTipComment(int commentId, String commenterCity, int userRating, int totalRatings, int score, int spam,
			int commenterID, int upvotes, String comment, String commenterFirstName) {
		this();

		this.commentId = commentId;
		this.commenterCity = commenterCity;
		this.userRating = userRating;
		this.totalRatings = totalRatings;
		this.score = score;
		this.spam = spam;
		this.commenterID = commenterID;
		this.upvotes = upvotes;
		this.comment = comment;
		this.commenterFirstName = commenterFirstName;
	}

	@Override
	protected int getDBId() {
		return commentId;
	}

	@Override
	public SavingTipComment getSelf() {
		return this;
	}

	public SavingTip getSavingTip() {
		return savingTip;
	}

	/**
	 * Unlike the other setters, this one does not call dataChange().
	 */
	public void setSavingTip(SavingTip savingTip) {
		this.savingTip = savingTip;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
		dataChange();
	}

	public String getCommenterCity() {
		return commenterCity;
	}

	public void setCommenterCity(String commenterCity) {
		this.commenterCity = commenterCity;
		dataChange();
	}

	public int getUserRating() {
		return userRating;
	}

	public void setUserRating(int userRating) {
		this.userRating = userRating;
		dataChange();
	}

	public int getTotalRatings() {
		return totalRatings;
	}

	public void setTotalRatings(int totalRatings) {
		this.totalRatings = totalRatings;
		dataChange();
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
		dataChange();
	}

	public int getSpam() {
		return spam;
	}

	public void setSpam(int spam) {
		this.spam = spam;
		dataChange();
	}

	public int getCommenterID() {
		return commenterID;
	}

	public void setCommenterID(int commenterID) {
		this.commenterID = commenterID;
		dataChange();
	}

	public int getUpvotes() {
		return upvotes;
	}

	public void setUpvotes(int upvotes) {
		this.upvotes = upvotes;
		dataChange();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
		dataChange();
	}

	public String getCommenterFirstName() {
		return commenterFirstName;
	}

	public void setCommenterFirstName(String commenterFirstName) {
		this.commenterFirstName = commenterFirstName;
		dataChange();
	}

	/**
	 * readArrayList in SavingTip uses this CREATOR to rebuild each comment from the parcel.
	 */
	public static final Parcelable.Creator<SavingTipComment> CREATOR = new Parcelable.Creator<SavingTipComment>() {
		public SavingTipComment createFromParcel(Parcel in) {
			return new SavingTipComment(in);
		}

		public SavingTipComment[] newArray(int size) {
			return new SavingTipComment[size];
		}
	};
}
