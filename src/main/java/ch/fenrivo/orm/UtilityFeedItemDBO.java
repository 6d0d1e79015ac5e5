/*
 * Stores one feed entry per row in the UtilityFeed table, with its title, date, texts, links, read
 * flag and image MIME type. Each setter calls dataChange after assigning. The image bytes live in
 * a separate ImageDBO that the factory finds or creates by this row's generated ID. delete removes
 * that image before the row itself. getImageUri derives a file name from the same ID.
 */
package ch.fenrivo.orm;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.net.URI;
import java.util.Date;

/**
 * 
 * RSSItem stored as database object.
 * 
 */
@DatabaseTable(tableName = "UtilityFeed")
public class UtilityFeedItemDBO extends
		SMDBManagedObject<Integer, UtilityFeedItemDBO> {

	public static final String TITLE_FIELD_NAME = "title";
	public static final String DBID_FIELD_NAME = "dbid";
	public static final String READ_FIELD_NAME = "isread";
	public static final String TIMESTAMP_FIELD_NAME = "date";

	/**
	 * ORMLite fills this generated ID when the row is created. Until then it is 0, so image
	 * lookups and file names use 0.
	 */
	@DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
	private int db_id;

	/**
	 * Not a database column; appended to the ID to name the image file, e.g. ID 42 gives "42img".
	 */
	private String imgNamePostfix = "img";

	@DatabaseField(columnName = TITLE_FIELD_NAME, index = true)
	private String itemTitle;

	@DatabaseField(columnName = TIMESTAMP_FIELD_NAME, index = true)
	private Date date;
	
	@DatabaseField
	private String itemDescription;

	@DatabaseField
	private String itemDescriptionRaw;
	
	@DatabaseField
	private String itemImageLink;

	@DatabaseField
	private String itemLink;

	/**
	 * Indexed column that starts as false for new items.
	 */
	@DatabaseField(columnName = READ_FIELD_NAME, index = true)
	private Boolean itemRead = false;

	@DatabaseField
	private String itemImageMIMEType;
	
	/**
	 * Attaches the factory's feed DAO through setDAO.
	 */
	protected UtilityFeedItemDBO() {
		setDAO(SMManagedObjectFactory.getInstance().getRSSUtilityFeedDao());
	}

	public int getID() {
		return db_id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		this.dataChange();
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
		// Looks up, or creates if missing, the ImageDBO keyed by this item's ID, then returns its
		// bytes.
		ImageDBO img = SMManagedObjectFactory.getInstance().findOrCreateImageByUtilityFeedID(db_id);
		return img.getImageByte();
	}

	public void setItemImage(byte[] itemImage) {
		ImageDBO img = SMManagedObjectFactory.getInstance().findOrCreateImageByUtilityFeedID(db_id);
		img.setImageByte(itemImage);
		// Only the image object receives the bytes; this call marks the feed item itself as
		// changed.
		dataChange();
	}
	
	public URI getImageUri(Context context) {
		// getFileStreamPath resolves the name inside the app's private files directory, whether or
		// not the file exists.
		File f = context.getFileStreamPath(getImgName());
		return f.toURI();
	}

	@Override
	public synchronized void delete() {
		// The image is deleted first, while db_id still identifies it. findOrCreate may create an
		// image row just to delete it.
		ImageDBO img = SMManagedObjectFactory.getInstance().findOrCreateImageByUtilityFeedID(db_id);
		img.delete();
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
	public UtilityFeedItemDBO getSelf() {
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

}
