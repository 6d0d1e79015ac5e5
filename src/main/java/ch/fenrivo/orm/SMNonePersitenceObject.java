/*
 * Managed object kept only in memory and stamped with its creation time.
 */
package ch.fenrivo.orm;

import java.util.Date;

public abstract class SMNonePersitenceObject extends SMManagedObject {
	
	private Date created = new Date(); 
	
	public Date getCreatedTimestamp(){
		return created;
	}
}
