/*
 * Caches a row's text views so recycled rows skip repeated lookups.
 */
package com.telrolia.gui.listAdapter;

import android.widget.TextView;

public class CounterEntryAdapterViewHolder {
 public TextView ht;   
 public TextView nt;
 public TextView time;
 public TextView date;

}
