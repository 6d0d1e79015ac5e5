/*
 * Shows either the main news feed or the utility feed as a list, chosen by isUtilityFeed, which
 * newInstance sets and the saved-state bundle carries across recreation. onActivityCreated builds
 * the inner adapter, which loads the chosen feed from SMManagedObjectFactory. onResume registers
 * the fragment as a data-change listener, reads the current sync state and reloads the list, and
 * onPause unregisters it. dataChanged reloads the list on the UI thread when a feed item changes
 * while no sync of its type runs, or once when a running sync ends. Tapping a row opens
 * NewsDetailPager with the row position and the feed flag.
 */
package com.telrolia.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UtilityFeedItemDBO;

import com.telrolia.gui.NewsDetailPager;
import com.telrolia.gui.R;
import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class NewsFragment extends ListFragment implements DataChangeListener {


	private UserItemAdapter adapter;
	/**
	 * True while the status reports an RSS_SYNC in progress. While it is set, FeedItemDBO changes
	 * do not reload the list; the single reload comes when the flag turns false.
	 */
	private boolean isRSSSync = false;
	/**
	 * Same role as isRSSSync, for UTILITY_RSS_SYNC and UtilityFeedItemDBO changes.
	 */
	private boolean isUtilityRSSSync = false;

	/**
	 * Selects which of the adapter's two lists is loaded and shown. It is not put in the fragment
	 * arguments, so onSaveInstanceState and onCreate must carry it across recreation.
	 */
	private boolean isUtilityFeed = false;

	/**
	 * Create a new instance of NewsFragment showing either the main feed
	 * or the utility feed.
	 */
	public static NewsFragment newInstance(boolean isUtilityFeed) {
		NewsFragment f = new NewsFragment();

		f.isUtilityFeed = isUtilityFeed;

		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A bundle is present only when the fragment is recreated. The key is the class name plus
		// ".isUtilityFeed" and must match onSaveInstanceState. A missing key reads as false, which
		// means the main feed.
		if(savedInstanceState!=null){
			String name = this.getClass().getName();
			isUtilityFeed = savedInstanceState.getBoolean(name+".isUtilityFeed");
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		String name = this.getClass().getName();
		outState.putBoolean(name+".isUtilityFeed",isUtilityFeed);
	}

	

	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view. For a
		// ListFragment, this layout has to contain a ListView with the id android.R.id.list.
		return inflater.inflate(R.layout.fragment_news, container, false);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

       
        // The constructor already loads the feed, so the list has rows before onResume. onResume
        // calls adapter.update and relies on this step having run first.
        adapter = new UserItemAdapter(getActivity());
        setListAdapter(adapter);
    }
	@Override
	public void onListItemClick(ListView l,View v, int position, long id){
		Log.i("NewsList", "Item clicked: " + id);
		
		
		
		Intent intent = new Intent(getActivity(), NewsDetailPager.class);
		// Only the position and the feed flag are passed on. Because getItemId returns the
		// position, the logged id equals it.
		intent.putExtra("position", position); 
		intent.putExtra("isUtilityFeed",isUtilityFeed); 
		
		startActivity(intent);
		
		// Must follow startActivity so the slide animations apply to this transition.
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}

	
	@Override
	public void dataChanged(SMManagedObject ob) {
		// FeedItemDBO changes during a main sync are skipped, so a sync that writes many items
		// does not reload the list once per item. The SMStatus branch reloads when the sync ends.
		// Whichever type changed, update reloads the list that isUtilityFeed selects.
		if(ob instanceof FeedItemDBO&&!isRSSSync){
			// notifyDataSetChanged inside update must run on the UI thread, so the reload is
			// posted there. If the fragment is detached, getActivity() returns null, the
			// NullPointerException is caught, and the reload is dropped.
			try{
				(getActivity()).runOnUiThread(new Runnable() {
					public void run() {
						adapter.update();
					}
				});
			}
			catch(NullPointerException e){
			}
			
		}
		// Mirrors the main-feed check for utility items, gated by the utility sync flag.
		if(ob instanceof UtilityFeedItemDBO&&!isUtilityRSSSync){
			try{
				(getActivity()).runOnUiThread(new Runnable() {
					public void run() {
						adapter.update();
					}
				});
			}
			catch(NullPointerException e){
			}
			
		}
		if(ob instanceof SMStatus){
			SMStatus status = (SMStatus) ob;
			// A reload fires only on the edge from ongoing to finished. Example: isRSSSync is true
			// and this status no longer reports RSS_SYNC, so newflag is false and one reload runs.
			// If both are false, nothing happens.
			boolean newflag = status.isProgressOngoingOfType(IService.StatusTypes.RSS_SYNC);
			
			// refresh once the sync has finished
			if(isRSSSync&&!newflag){
				
				try{
					(getActivity()).runOnUiThread(new Runnable() {
						public void run() {
							
							adapter.update();
							
						}
					});
				}
				catch(NullPointerException e){
				}
				
			}
			// Stored after the edge check so the next status can be compared against this one.
			this.isRSSSync = newflag;
			
			
		}
		// The same status object is also checked for the utility sync. Both SMStatus blocks run
		// for every status change.
		if(ob instanceof SMStatus){
			SMStatus status = (SMStatus) ob;
			boolean newflag = status.isProgressOngoingOfType(IService.StatusTypes.UTILITY_RSS_SYNC);
			
			// refresh once the sync has finished
			if(isUtilityRSSSync&&!newflag){
				
				try{
					(getActivity()).runOnUiThread(new Runnable() {
						public void run() {
							
							adapter.update();
							
						}
					});
				}
				catch(NullPointerException e){
				}
				
			}
			this.isUtilityRSSSync = newflag;
			
			
		}
	}

	

	@Override
	public void onResume() {
		if(isUtilityFeed){
			
			// getView() is non-null here because onResume follows onCreateView.
			TextView title = (TextView) getView().findViewById(R.id.news_fragment_title);
			title.setText(R.string.second_feed_title);


		}
		
		// Registering first and then reading the sync flags from the current status object keeps
		// the flags in step with later notifications. The reload covers changes missed while
		// paused, when no listener was registered.
		ServiceFactory.getInstance(getActivity()).addNotificationListener(this);
		isRSSSync = SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoingOfType(IService.StatusTypes.RSS_SYNC);
		isUtilityRSSSync = SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoingOfType(IService.StatusTypes.UTILITY_RSS_SYNC);
		adapter.update();
		
		ServiceFactory.getInstance(getActivity()).invokeFeed();

		EasyTracker.getInstance().setContext(getActivity());
		EasyTracker.getTracker().sendEvent("news", "list", null, null);
		
		// The superclass call comes after the refresh work here.
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops dataChanged calls while paused. onResume re-registers the listener and reloads the
		// list to catch up.
		ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);

		super.onPause();

	}
	/**
	 * Reads the enclosing fragment's isUtilityFeed on every call. Only the list for that mode is
	 * loaded, and the other list stays null.
	 */
	public class UserItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<FeedItemDBO> feedItems; 
		private List<UtilityFeedItemDBO> utilityFeedItems;
		/**
		 * Re-queries the whole list from the factory and then notifies the ListView, so it must
		 * run on the UI thread.
		 */
		public void update(){
			if(!isUtilityFeed){
				feedItems  = SMManagedObjectFactory.getInstance().findAllFeeds();
			}
			else{
				utilityFeedItems = SMManagedObjectFactory.getInstance().findAllUtilityFeeds();
			}
			
			notifyDataSetChanged();
		}
		public UserItemAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			update();
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the view
			// supplied by ListView is null.
			if(!isUtilityFeed){
				if (v == null) {
					v = mInflater.inflate(R.layout.news_list_item, null);
				}
				Log.i("UserItemAdapter","did load" + v);
				// feedItems is non-null whenever rows are requested, because getCount returns 0
				// while it is null.
				FeedItemDBO feedItem = feedItems.get(position); 
				if (feedItem != null) {

					TextView title = ((TextView) v.findViewById(R.id.title));
					TextView description = ((TextView) v.findViewById(R.id.description));
					ImageView icon = ((ImageView) v.findViewById(R.id.icon));
					ImageView icon_list_follow = ((ImageView) v.findViewById(R.id.icon_list_follow));
					
					String itemTitleString = feedItem.getItemTitle();
					if ((title != null) && (itemTitleString != null)) {
						title.setText(itemTitleString);

					}

					String itemDescriptionHtml = feedItem.getItemDescription();
					if ((description != null) && (itemDescriptionHtml != null)) {
						// Html.fromHtml parses the HTML description, and toString keeps only its
						// plain text.
						String itemDescription = Html.fromHtml(itemDescriptionHtml).toString();
						description.setText(itemDescription);
						// Rows are recycled, so the read and unread style is set on every call
						// rather than only on inflation.
						if(feedItem.getItemRead()){
							description.setTextAppearance(getActivity(), R.style.textNewsRead);
						}
						else{
							description.setTextAppearance(getActivity(), R.style.textNewsUnread);
						}
					}

					if ((icon_list_follow != null)) {
						if(feedItem.getItemRead()){
							// The filter is cleared because a recycled row may still carry the
							// unread tint.
							icon_list_follow.clearColorFilter();
							icon_list_follow.setImageResource(R.drawable.detail_indicator);
						}
						else{
							// Unread rows tint the "new" indicator with mainColor using SRC_IN,
							// which keeps the image's shape and replaces its colour.
							icon_list_follow.setColorFilter(((getResources().getColor(R.drawable.mainColor))), PorterDuff.Mode.SRC_IN);
							icon_list_follow.setImageResource(R.drawable.detail_indicator_new);
						}
							
						
						
					}

					if ((icon != null) ) {

						// The icon is reset first so a recycled row never shows a previous item's
						// picture. It becomes visible only when the item has both an image link
						// and stored image bytes.
						icon.setImageBitmap(null);
						icon.setVisibility(View.GONE);
						if(feedItem.getItemImageLink()!=null){
							byte[] bMapArray= feedItem.getItemImage();
							if(bMapArray!=null){
								Log.i("UserItemAdapter", "imagelength: " + bMapArray.length);
								Bitmap bMap= BitmapFactory.decodeByteArray(bMapArray, 0,bMapArray.length);
								icon.setImageBitmap(bMap);
								icon.setVisibility(View.VISIBLE);
							}

						}


					}
				}
			}
			else{
				//utility item
				if (v == null) {
					v = mInflater.inflate(R.layout.news_list_item, null);
				}
				Log.i("UserItemAdapter","did load" + v);
				// Same row binding as the main feed, with utility items.
				UtilityFeedItemDBO feedItem = utilityFeedItems.get(position); 
				if (feedItem != null) {

					TextView title = ((TextView) v.findViewById(R.id.title));
					TextView description = ((TextView) v.findViewById(R.id.description));
					ImageView icon = ((ImageView) v.findViewById(R.id.icon));
					ImageView icon_list_follow = ((ImageView) v.findViewById(R.id.icon_list_follow));
					String itemTitleString = feedItem.getItemTitle();
					if ((title != null) && (itemTitleString != null)) {
						title.setText(itemTitleString);

					}

					String itemDescriptionHtml = feedItem.getItemDescription();
					if ((description != null) && (itemDescriptionHtml != null)) {
						String itemDescription = Html.fromHtml(itemDescriptionHtml).toString();
						description.setText(itemDescription);
						if(feedItem.getItemRead()){
							description.setTextAppearance(getActivity(), R.style.textNewsRead);
						}
						else{
							description.setTextAppearance(getActivity(), R.style.textNewsUnread);
						}
					}

					if ((icon_list_follow != null)) {
						if(feedItem.getItemRead()){
							icon_list_follow.clearColorFilter();
							icon_list_follow.setImageResource(R.drawable.detail_indicator);
						}
						else{
							icon_list_follow.setColorFilter(((getResources().getColor(R.drawable.mainColor))), PorterDuff.Mode.SRC_IN);
							icon_list_follow.setImageResource(R.drawable.detail_indicator_new);
						}
							
						
						
					}

					if ((icon != null) ) {
						// Unlike the main feed, the icon shows whenever image bytes are stored,
						// with no image-link check.
						icon.setImageBitmap(null);
						icon.setVisibility(View.GONE);
						
						byte[] bMapArray= feedItem.getItemImage();
						if(bMapArray!=null){
							Log.i("UserItemAdapter", "imagelength: " + bMapArray.length);
							Bitmap bMap= BitmapFactory.decodeByteArray(bMapArray, 0,bMapArray.length);
							icon.setImageBitmap(bMap);
							icon.setVisibility(View.VISIBLE);
						}

						


					}
				}
			}
			return v;
		}

		/**
		 * The number of items in the list is determined by the number of
		 * loaded feed items.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// In utility mode with a null utility list, the expression falls through to the main
			// list's size, or to 0 when that list is null too.
			return (isUtilityFeed&&utilityFeedItems!=null)?utilityFeedItems.size():(feedItems!=null)?feedItems.size():0;
		}

		/**
		 * Returns the feed item at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			// No null check is made, so callers must pass only positions below getCount.
			return (isUtilityFeed)?utilityFeedItems.get(position):feedItems.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// The list position doubles as the row id, and onListItemClick logs it.
			return position;
		}
	}


}
