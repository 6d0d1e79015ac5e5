/*
 * Maps the Plug table for ORMLite: an int key and a PlugGroup reference that ORMLite stores as the
 * group's id in plugGroup_id.
 */
package ch.fenrivo.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A smart plug, the element of a PlugGroup: a group's plugs are the rows whose plugGroup column
 * holds the group's id. Nothing in the app reads or stores one yet.
 */
@DatabaseTable(tableName = "Plug")
public class Plug {

	@DatabaseField(id = true)
	private int id;

	@DatabaseField(foreign = true)
	private PlugGroup plugGroup;
}
