package com.telrolia.service.net;

import android.os.AsyncTask;

import java.util.WeakHashMap;

/**
 * General Type AsyncTask for Network Operations;
 * Registers it self upon startup and allows networking to be cancelled!
 */
public abstract class BenNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final static Object PRESENT = new Object();
	
	/**
	 * Tasks are the weak keys, so being registered never keeps a finished task alive, and a task
	 * that is still referenced stays registered.
	 */
	static WeakHashMap<BenNetworkTask<?, ?, ?>,Object> tasks = new WeakHashMap<BenNetworkTask<?,?,?>, Object>(); 

	private static synchronized void registerTask(BenNetworkTask<?, ?, ?> task){
		tasks.put(task,PRESENT);
	}
	
	
	/**
	 * Interrupts every task still reachable, then starts an empty registry; tasks created
	 * afterwards are not affected.
	 */
	public static synchronized void cancelAllTasks(){
		for(BenNetworkTask<?, ?, ?> task:tasks.keySet()){
			task.cancel(true);
		}
		tasks = new WeakHashMap<BenNetworkTask<?,?,?>, Object>();
	}
	
	/**
	 * Every subclass instance registers itself when constructed, before execute is called.
	 */
	protected BenNetworkTask(){
		registerTask(this);
	}
	
}
