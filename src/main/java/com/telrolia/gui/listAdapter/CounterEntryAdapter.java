/*
 * Shows the readings of one meter in a list, one row per counter entry. Rows are read through a
 * lazy iterator moved to each position, not held in the adapter's array. The constructor fixes the
 * meter ID, the iterator and whether rows use the single-value or two-value layout. getCount asks
 * the object factory for the current entry count, and getView moves the iterator to the row and
 * fills a cached view holder. notifyDataSetChanged swaps in a fresh iterator before refreshing,
 * and close releases the iterator when the list no longer needs it.
 */
package com.telrolia.gui.listAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMCounterEntryIterator;
import ch.fenrivo.orm.SMManagedObjectFactory;

import com.telrolia.gui.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CounterEntryAdapter extends ArrayAdapter<CounterEntry> {
    private int resourceIDMultri;
    private int resourceIDSingle;
    private int meterID;
    private LayoutInflater layoutInflater;
    private SMCounterEntryIterator iterator;
    SimpleDateFormat timeformater;
    private Boolean isfreezed =false;
    private Boolean isSingle = false;
    
    public CounterEntryAdapter(Context ctx, int resourceIDForMultri,int resourceIDForSingle, int meterID){

        // Nothing is ever added to the base array; getCount and getItem below supply the rows
        // instead.
        super(ctx, resourceIDForMultri);

        this.resourceIDMultri = resourceIDForMultri;
        this.resourceIDSingle =resourceIDForSingle;
        this.meterID = meterID;
        this.layoutInflater = LayoutInflater.from(ctx);

        this.iterator = SMManagedObjectFactory.getInstance().findOrCreateMeterByMeterID(meterID).getLazyIterator();
        timeformater = new SimpleDateFormat("HH:mm",Locale.getDefault());
        // A missing meter or a null type leaves isSingle false, so the two-value layout is used;
        // the type match ignores case.
        Meter meter = SMManagedObjectFactory.getInstance().findMeterByMeterId(meterID);
        if(meter !=null && meter.getType() !=null) {
            if (meter.getType().equalsIgnoreCase(Meter.METER_TYPE_VALUE_SINGLE))
                isSingle = true;
        }

		
    }
    
    public void setFreezed(Boolean freezed) {
        isfreezed = freezed;
    }
    @Override
    public int getCount() {
        // While frozen the list reports no rows. The long count from the factory is cast to int.
        if(!isfreezed) {
            return (int) SMManagedObjectFactory.getInstance().getCounterEntryCount(this.meterID, true);
        } else return 0;
    }
	
	
	 @Override
     public CounterEntry getItem(int position) {

         return this.iterator.moveToPosition(position);
     }

     @Override
     public long getItemId(int position) {

         return 0;
     }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }
 
   @Override
	public View getView(int position, View convertView, ViewGroup parent) {
       // If frozen, or the iterator has no entry at this position, convertView is returned as
       // passed, which may be null.
       if(!isfreezed) {
           CounterEntry entry = this.iterator.moveToPosition(position);

           if (entry != null) {
               // reuse views
               CounterEntryAdapterViewHolder viewHolder;
               // isSingle is fixed at construction, so a recycled view always carries the holder
               // built for the same layout. The nt field is only looked up for the two-value
               // layout.
               if (convertView == null) {
                   if (isSingle) {
                       convertView = layoutInflater.inflate(resourceIDSingle, null);
                       viewHolder = new CounterEntryAdapterViewHolder();
                       viewHolder.ht = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_single_field);
                       viewHolder.time = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_time);
                       viewHolder.date = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_date);
                       convertView.setTag(viewHolder);
                   } else {
                       convertView = layoutInflater.inflate(resourceIDMultri, null);
                       viewHolder = new CounterEntryAdapterViewHolder();
                       viewHolder.nt = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_nt_field);
                       viewHolder.ht = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_ht_field);
                       viewHolder.time = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_time);
                       viewHolder.date = (TextView) convertView.findViewById(R.id.fragment_measurement_detail_date);
                       convertView.setTag(viewHolder);
                   }
               } else {
                   viewHolder = (CounterEntryAdapterViewHolder) convertView.getTag();
               }

               viewHolder.ht.setText(Double.toString(entry.getDtEntryDouble()));
               if (!isSingle)
                   viewHolder.nt.setText(Double.toString(entry.getNtEntryDouble()));


               Calendar cal = Calendar.getInstance();
               cal.setTime(entry.getTimestamp());
               viewHolder.time.setText(timeformater.format(cal.getTime()));

               // Calendar months start at 0, so 1 is added. Day and month are not zero-padded, so
               // the fifth day of month index 2 shows as 5.3. followed by the year.
               int month = cal.get(Calendar.MONTH) + 1;
               viewHolder.date.setText(cal.get(Calendar.DAY_OF_MONTH) + "." + month + "." + cal.get(Calendar.YEAR));
           }
       }
       return convertView;
       
    }


    @Override
    public void notifyDataSetChanged() {
        // replace the iterator so the list reads the current entries
        if(this.iterator !=null) {
            // The old iterator is closed before it is replaced. super is called last so the list
            // re-reads rows through the new iterator.
            this.iterator.close();
        }
        this.iterator = SMManagedObjectFactory.getInstance().findOrCreateMeterByMeterID(this.meterID).getLazyIterator();

        super.notifyDataSetChanged();
    }

    /**
     * Closes the current iterator; a later notifyDataSetChanged opens a new one.
     */
    public void close() {
        this.iterator.close();
    }

}
