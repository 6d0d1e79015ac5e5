/*
 * Persists one feed item in the Feed table, while its image bytes live in a separate ImageDBO row
 * found through the factory by this item's db_id. Reading or writing the image and deleting the
 * item all go through that lookup, and delete removes the image row before the item itself.
 * getImageUri instead points at an app-private file named from db_id. equals and hashCode use only
 * date and title, so two rows with the same date and title compare equal whatever their ids.
 */
package ch.fenrivo.orm;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.net.URI;
import java.util.Date;

@DatabaseTable(tableName = "Feed")
public class FeedItemDBO extends SMDBManagedObject<Integer, FeedItemDBO> {

	public static final String TITLE_FIELD_NAME = "title";
	public static final String DBID_FIELD_NAME = "dbid";
	public static final String TIMESTAMP_FIELD_NAME = "date";
	public static final String READ_FIELD_NAME = "isread";

	@DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
	private int db_id;
	/**
	 * Not a database field; for item 42 the image file name is "42img".
	 */
	private String imgNamePostfix = "img";
	@DatabaseField(columnName = TIMESTAMP_FIELD_NAME, index = true)
	private Date date;
	@DatabaseField
	private String itemDescription;
	@DatabaseField
	private String itemDescriptionRaw;
	@DatabaseField
	private String itemImageLink;
	@DatabaseField
	private String itemImageMIMEType;
	@DatabaseField
	private String itemLink;
	@DatabaseField(columnName = READ_FIELD_NAME, index = true)
	private Boolean itemRead = false;
	@DatabaseField(columnName = TITLE_FIELD_NAME, index = true)
	private String itemTitle;

	protected FeedItemDBO() {
		setDAO(SMManagedObjectFactory.getInstance().getRSSFeedDao());
	}

	public int getID() {
		return this.db_id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		dataChange();
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
		dataChange();
	}

	public String getItemDescriptionRaw() {
		return itemDescriptionRaw;
	}

	public void setItemDescriptionRaw(String itemDescriptionRaw) {
		this.itemDescriptionRaw = itemDescriptionRaw;
		dataChange();
	}

	public byte[] getItemImage() {
		// The image is looked up by db_id, which is 0 until the database assigns an id, so this
		// should follow the item being stored.
		return SMManagedObjectFactory.getInstance().findOrCreateImageByFeedID(db_id)
				.getImageByte();
	}

	public void setItemImage(byte[] itemImage) {
		ImageDBO img = SMManagedObjectFactory.getInstance().findOrCreateImageByFeedID(db_id);
		img.setImageByte(itemImage);
		// Marks the item as changed; the bytes themselves are set on the ImageDBO, whose own
		// setter calls dataChange.
		dataChange();
	}
	
	public URI getImageUri(Context context){
		// getFileStreamPath resolves the name inside the app's private files directory; the file
		// need not exist.
		File file = context.getFileStreamPath(getImgName());
		return file.toURI();
		
	}

	@Override
	public synchronized void delete() {
		// The image row goes first so that no image row keyed by this id is left behind.
		SMManagedObjectFactory.getInstance().findOrCreateImageByFeedID(db_id).delete();
		super.delete();
	}

	private String getImgName() {
		return db_id + imgNamePostfix;
	}

	public String getItemImageLink() {
		return itemImageLink;
	}

	public void setItemImageLink(String itemImageLink) {
		this.itemImageLink = itemImageLink;
		dataChange();
	}

	public String getItemLink() {
		return itemLink;
	}

	public void setItemLink(String itemLink) {
		this.itemLink = itemLink;
		dataChange();
	}

	public Boolean getItemRead() {
		return itemRead;
	}

	public void setItemRead(Boolean itemRead) {
		this.itemRead = itemRead;
		this.dataChange();
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
		this.dataChange();
	}

	@Override
	public FeedItemDBO getSelf() {
		return this;
	}

	@Override
	public int getDBId() {
		return db_id;
	}

	public String getItemImageMIMEType() {
		return itemImageMIMEType;
	}

	public void setItemImageMIMEType(String itemImageMIMEType) {
		this.itemImageMIMEType = itemImageMIMEType;
		this.dataChange();
	}
	
	/*
	 * UniqueId Constraints
	 */

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Computes 31 * (1 + date hash) + title hash; with both fields null the result is 31.
		result = prime * (result + ((date == null) ? 0 : date.hashCode()));
		result = result + ((itemTitle == null) ? 0 : itemTitle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Equality uses the same two fields as hashCode, so equal items always hash alike.
		FeedItemDBO other = (FeedItemDBO) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (itemTitle == null) {
			if (other.itemTitle != null)
				return false;
		} else if (!itemTitle.equals(other.itemTitle))
			return false;
		return true;
	}
}
