package ch.fenrivo.orm;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds objects by id through soft references, so the garbage collector may drop any entry under
 * memory pressure. A miss is normal and callers must reload.
 */
public class SMCachManager<VALUE extends SMManagedObject>{

	private HashMap<Integer, SoftReference<VALUE>> cache = new HashMap<Integer, SoftReference<VALUE>>();
	
	/**
	 * @return saved object or null if it does not exist
	 */
	public synchronized VALUE get(int key){
		VALUE object = null;
		if (cache.containsKey(key)) {
			object = cache.get(key).get();
			if(object == null){
				// could be that null is store or the reference has been remove by garbage collection
				cache.remove(key);
			}
		}
		return object;
	}
	
	public synchronized void put(int key, VALUE val){
		cache.put(key, new SoftReference<VALUE>(val));
	}
	
	public synchronized void remove(int key){
		cache.remove(key);
	}

	public synchronized void removeAllExcept(Set<Integer> ids) {
		// Retaining on the key set removes the matching map entries; an empty set clears the whole
		// cache.
		cache.keySet().retainAll(ids);
	}
	
	public synchronized int getSize(){
		return cache.size();
	}

	public synchronized SMManagedObject getFirstByKeySet() {
        Iterator<Integer> keys = cache.keySet().iterator();
		// May return null even when the cache is not empty, if the first reference was cleared;
		// HashMap iteration order is unspecified.
		return keys.hasNext() ? cache.get(keys.next()).get() : null;
	}
	
}
