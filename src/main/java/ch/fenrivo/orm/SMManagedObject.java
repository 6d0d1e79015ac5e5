/*
 * Base for objects that announce their changes: each new instance reports to the shared
 * notification center, and delete drops the object from the cache set by setCash. Change events
 * are sent only while propagation is on.
 */
package ch.fenrivo.orm;

public abstract class SMManagedObject {

	private DataChangeListener listener = null;
	protected SMCachManager<?> objectCache;
	protected Boolean propagatesChanges = true;
	
	protected SMManagedObject() {
		setListener(SMNotificationCenter.getInstance());
	}
	
	public abstract Integer getUniqueCashID(); 
	
	public void setCash(SMCachManager<?> objectCach){
		this.objectCache = objectCach;
	}
	
	protected void setListener(DataChangeListener listener) {
		this.listener = listener;
	}
	
	public synchronized void setChangePropagationEnabled(Boolean propagate){
		
		boolean oldPropagatesChanges = this.propagatesChanges;
		this.propagatesChanges = propagate;
		// Turning propagation back on sends one event, so changes made while it was off still
		// reach listeners.
		if(propagate && !oldPropagatesChanges){
			dataChange();
		}
	}
	
	/**
	 * removes the Object from the central cash.
	 */
	synchronized public void delete(){
		objectCache.remove(getUniqueCashID());
		dataChangeFromDelete();
	}
	
	protected synchronized void dataChangeFromDelete() {
		dataChange();
	}
	
	protected synchronized void dataChange(){
		if(listener != null && this.propagatesChanges){
			listener.dataChanged(this);
		}
	}
}
