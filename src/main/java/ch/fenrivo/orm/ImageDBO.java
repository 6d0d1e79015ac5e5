/*
 * Stores the raw bytes of one image in the Images table, tied to a feed item through the indexed
 * feedId column. The constructor binds the image DAO from the factory singleton, and each setter
 * calls dataChange.
 */
package ch.fenrivo.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Images")
public class ImageDBO extends SMDBManagedObject<Integer, ImageDBO> {

	public static final String DBID_FIELD_NAME = "dbIdim";
	public static final String FEEDID_FIELD_NAME = "feedId";

	@DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
	private int db_id;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] imageByte;
	/**
	 * Holds the db_id of the owning feed item; indexed for lookups by that id.
	 */
	@DatabaseField(columnName = FEEDID_FIELD_NAME, index = true)
	private int feedDbId;

	protected ImageDBO() {
		setDAO(SMManagedObjectFactory.getInstance().getImageDao());
	}

	public int getFeedDbId() {
		return feedDbId;
	}

	public void setFeedDbId(int feedDbId) {
		this.feedDbId = feedDbId;
		dataChange();
	}

	public byte[] getImageByte() {
		return imageByte;
	}

	public void setImageByte(byte[] imageByte) {
		this.imageByte = imageByte;
		dataChange();
	}

	@Override
	public ImageDBO getSelf() {
		return this;
	}

	@Override
	public int getDBId() {
		return this.db_id;
	}

}
