/*
 * Wraps an ORMLite lazy iterator over one meter's counter entries and returns the cached instance
 * of each entry instead of the raw row. It counts positions so moveToPosition can turn an absolute
 * position into a relative cursor move. close must be called to release the underlying iterator.
 */
package ch.fenrivo.orm;

import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.Iterator;

public class SMCounterEntryIterator implements Iterator<CounterEntry> {

	private CloseableIterator<CounterEntry> privateInterator;
	private CounterEntry currentCounterEntry;
	/**
	 * Counts next calls, or holds the last target of moveToPosition; 0 means before the first
	 * entry.
	 */
	private int currentPosition = 0;
	
	protected SMCounterEntryIterator(int meterId) {
		privateInterator = SMManagedObjectFactory.getInstance().getLazyCounterEntryInteratorByMeterID(meterId);
	}
	protected SMCounterEntryIterator(int meterId, Boolean onlyNotdeleted) {
		privateInterator = SMManagedObjectFactory.getInstance().getLazyCounterEntryInteratorByMeterID(meterId, onlyNotdeleted);
	}

	@Override
	public boolean hasNext() {
		return privateInterator.hasNext();
	}

	
	@Override
	public CounterEntry next() {
		currentPosition++;
		currentCounterEntry = privateInterator.next();
		currentCounterEntry = getCounterEntry(currentCounterEntry);
		return currentCounterEntry;
	}
	

	@Override
	public void remove() {
		currentCounterEntry = getCounterEntry(currentCounterEntry);
		privateInterator.remove();
		currentCounterEntry.delete();
		currentCounterEntry= null;
	}
	
	
	/**
	 * Moves by the difference from the tracked position, e.g. at position 3 a call with 1 moves
	 * the cursor by -2; on SQLException it logs, returns null and still keeps the new position.
	 */
	public CounterEntry moveToPosition(int position) {
		final int relindex = position - currentPosition;
		currentPosition = position; 
		CounterEntry c = null; 
		try {
			c = privateInterator.moveRelative(relindex);
			c = getCounterEntry(c);
			currentCounterEntry = c;
		} catch (SQLException e) {
			Log.e(getClass().toString(), e.getLocalizedMessage() );
		}
		return c;
	}
	
	/**
	 * Looks up the shared instance by the row's unique cache id; null input or a failed lookup
	 * gives null.
	 */
	private CounterEntry getCounterEntry(CounterEntry c) {
		CounterEntry cc = null; 
		if(c != null){
			cc = SMManagedObjectFactory.getInstance().findCounterEntry(c.getUniqueCashID());
			if(cc == null){
				Log.e(getClass().getSimpleName(), "NoSuchElementException");
			}
		}
		return cc;
	}
	
	public void close(){
		try {
			privateInterator.close();
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
		}		
	}
	
	public void remove(int position){
		moveToPosition(position);
		remove();
	}
	
}
