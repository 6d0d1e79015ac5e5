package ch.fenrivo.orm;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton queue of changed objects. dataChanged only enqueues, and the worker thread delivers,
 * so listeners run off the caller's thread.
 */
public class SMNotificationCenter implements DataChangeListener {

	private static SMNotificationCenter instance = null; 
	private  HashMap<String, SMManagedObject> filters;
	private  ArrayList<SMManagedObject> changes;
	private  ArrayList<WeakReference<DataChangeListener>> listeners;
	private  SMNotificationWorker worker;
	
	private SMNotificationCenter() {
		filters = new HashMap<String, SMManagedObject>();
		changes = new ArrayList<SMManagedObject>();
		listeners = new ArrayList<WeakReference<DataChangeListener>>();
		worker = new SMNotificationWorker(this);
		Thread t = new Thread(worker);
		t.start();
	}
	
	public static synchronized SMNotificationCenter getInstance(){
		if(instance  == null){
			instance = new SMNotificationCenter();
		}
		return instance;
	}
	
	/**
	 * This will prevent changes of the object from the subscriber.
	 * The subscriber will receive the last change made to the coped object when the filter will removed again. 
	 */
	public synchronized void addFilter(Class<? extends SMManagedObject> classname){
		if(!filters.containsKey(getIdFromClass(classname))){
			// Keyed by exact class name, so a filter on a superclass does not catch subclass
			// instances.
			filters.put(getIdFromClass(classname), null);
		}
		Log.d("DATAC", "filter added for " + getIdFromClass(classname) + "");
	}
	
	/**
	 * A last change of the object will be sent to the subscriber but only
	 * if a change has been made while the filter was active else this call will be ignored.
	 */
	public synchronized void removeFilter(Class<? extends SMManagedObject> classname) {
		if (filters.containsKey(getIdFromClass(classname))) {
			Log.d("DATAC", "filter removed" + getIdFromClass(classname));
			SMManagedObject lastChanged = filters.get(getIdFromClass(classname));
			filters.remove(getIdFromClass(classname));
			if (lastChanged != null) {
				dataChanged(lastChanged);
			}
		}
	}
	
	public synchronized void addListener(DataChangeListener listener){
		// Weak references keep registration from holding a listener alive; callers must keep their
		// own reference.
		listeners.add(new WeakReference<DataChangeListener>(listener));
	}
	
	public synchronized void removeListener(DataChangeListener listener){
		
		for (WeakReference<DataChangeListener> reference : listeners) {
			
			if(reference.get() != null && reference.get().equals(listener)){
				Log.d("DATAC", "Removed listener" + "" + listener.getClass());
				// Breaking right after the remove avoids a ConcurrentModificationException from
				// the for-each loop.
				listeners.remove(reference);
				break;
			}
		}
	}
	
	
	protected synchronized ArrayList<WeakReference<DataChangeListener>> getListeners(){
		// A copy lets the worker iterate without the lock while listeners are added or removed.
		return new ArrayList<WeakReference<DataChangeListener>>(listeners);
	}
	
	protected synchronized SMManagedObject getDataChange(){
		// Loops rather than checks once, to survive spurious wakeups; an interrupt is only logged.
		while(changes.size() == 0){
			try {
				this.wait();
			} catch (InterruptedException e) {
				Log.d("DATAC", "SMNotificationCenter-worker thread could not wait" + "");
			}
		}
		return changes.remove(0);
	}


	@Override
	public synchronized void dataChanged(SMManagedObject ob) {
		if(!filters.containsKey(getIdFromClass(ob.getClass()))){
			changes.add(ob);
			// The worker only waits on an empty queue, so a notify is needed only when the queue
			// goes from empty to one. The same object may be queued more than once.
			if(changes.size() == 1){
				this.notify();
			}
		}else{
			// While filtered, only the latest object per class is kept; earlier changes are
			// dropped.
			filters.put(getIdFromClass(ob.getClass()), ob);
		}
		
	}
	
	private String getIdFromClass(Class<? extends SMManagedObject> classname) {
		return classname.getName();
	}
}
