package ch.fenrivo.orm;

import com.j256.ormlite.dao.Dao;

/**
 * Base for database-backed objects; the cache id is the database id.
 */
public abstract class SMDBManagedObject<ID, VALUE> extends SMManagedObject {
	
	private Dao<VALUE, ID> dao;
	private boolean autoCreateByChange = true;
	
    protected SMDBManagedObject() {
		
	}
    
    public void setAutoCreateByChange(boolean autoCreate){
    	this.autoCreateByChange = autoCreate;
    }

	protected Dao<VALUE, ID> getDao() {
		return this.dao;
	}


	protected void setDAO(Dao<VALUE, ID> dao) {
		this.dao = dao;
	}
	
	/**
	 * Saves all changes to the DB if auto create is enabled
	 * and propagates the data change.
	 */
	@Override
	protected synchronized void dataChange() {
		// Every change is written to the database before listeners are notified, unless auto
		// create was switched off.
		if (this.autoCreateByChange) {
			SMManagedObjectFactory.getInstance().createOrUpdate(this);
		}
		super.dataChange();
	}
	
	@Override
	public Integer getUniqueCashID(){
		return getDBId();
	}
	
	protected abstract int getDBId();
	public abstract VALUE getSelf();
	
	@Override
	protected synchronized void dataChangeFromDelete() {
		// Skips this class's dataChange so a deleted object is not written back by createOrUpdate.
		super.dataChange();
	}

	/**
	 * delete save and propagate the data change
	 */
	@Override
	synchronized public void delete(){
		// Delete from the database first; super then removes from the cache and notifies.
		SMManagedObjectFactory.getInstance().delete(this);
		super.delete();
	}
}
