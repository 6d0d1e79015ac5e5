/*
 * Runs on the thread started by the notification center, taking queued changes one at a time and
 * passing each to every listener still referenced.
 */
package ch.fenrivo.orm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SMNotificationWorker implements Runnable {

	private boolean run = true;
	SMNotificationCenter nCenter;		
	
	public SMNotificationWorker(SMNotificationCenter nCenter) {
		this.nCenter = nCenter;
	}

	@Override
	public void run() {		
		while(run){
			SMManagedObject ob = nCenter.getDataChange();
			ArrayList<WeakReference<DataChangeListener>> listeners = nCenter.getListeners();
			for (int i = 0; i < listeners.size(); i++) {
				DataChangeListener listener = listeners.get(i).get();
				if(listener != null){
					listener.dataChanged(ob);
				}
			}
		}
	}
	
	/**
	 * The flag is checked only after a change is delivered, because getDataChange blocks while the
	 * queue is empty.
	 */
	public void stopWorker(){
		this.run  = false;
	}

}
