package com.telrolia.service.net;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * General Type AsyncTask for Network Operations;
 * Registers it self upon startup and allows networking to be cancelled!
 */
public abstract class BenNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final static Object PRESENT = new Object();
	
	/**
	 * Tasks are held only through weak references, so being registered never keeps a finished task
	 * alive.
	 */
	static WeakHashMap<WeakReference<BenNetworkTask<?, ?, ?>>,Object> tasks = new WeakHashMap<WeakReference<BenNetworkTask<?,?,?>>, Object>(); 

	private static synchronized void registerTask(BenNetworkTask<?, ?, ?> task){
		tasks.put(new WeakReference<BenNetworkTask<?,?,?>>(task),PRESENT);
	}
	
	
	/**
	 * Interrupts every task still reachable, then starts an empty registry; tasks created
	 * afterwards are not affected.
	 */
	public static synchronized void cancelAllTasks(){
		for(WeakReference<BenNetworkTask<?, ?, ?>> taskRef:tasks.keySet()){
			if(null!=taskRef){
				BenNetworkTask<?, ?, ?> task = taskRef.get();
				if(null!=task){
					task.cancel(true);
				}
			}
		}
		tasks = new WeakHashMap<WeakReference<BenNetworkTask<?,?,?>>, Object>();
	}
	
	/**
	 * Every subclass instance registers itself when constructed, before execute is called.
	 */
	protected BenNetworkTask(){
		registerTask(this);
	}
	
}
