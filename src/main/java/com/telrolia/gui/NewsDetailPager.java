/*
 * A swipeable detail view shows either the news feed or the utility feed, chosen by the
 * isUtilityFeed intent extra and opened at the position extra. MyAdapter creates one
 * NewsDetailFragment per position and asks the factory for the page count on each call, so the
 * count follows the stored feed list. Every page that becomes current is marked read. The activity
 * listens for data changes and, when a feed item changes, refreshes the adapter on the UI thread.
 * It stops listening in onDestroy.
 */
package com.telrolia.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UtilityFeedItemDBO;

import com.telrolia.gui.fragments.NewsDetailFragment;
import com.telrolia.service.ServiceFactory;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class NewsDetailPager extends FragmentActivity implements DataChangeListener {
	
	public static class MyAdapter extends FragmentPagerAdapter {
		
		/**
		 * Selects which list getCount and getItem use; update sets it and refreshes the pages.
		 */
		boolean isUtilityFeed = false;
		
		public MyAdapter(FragmentManager fm, ViewPager pager) {
			super(fm);
		}
		
		/**
		 * Reloads the chosen list on each call and ignores positions outside it, so a stale page
		 * index marks nothing.
		 */
		public void setItemRead(int pos, boolean isUtilityFeed) {
			
			if (!isUtilityFeed) {
				List<FeedItemDBO> items = SMManagedObjectFactory.getInstance().findAllFeeds();
				if (items != null && pos>=0 && pos<items.size()) {
					FeedItemDBO item = items.get(pos);
					item.setItemRead(true);
				}
			} else {
				List<UtilityFeedItemDBO> items = SMManagedObjectFactory.getInstance().findAllUtilityFeeds();
				if (items != null && pos>=0 && pos<items.size()) {
					UtilityFeedItemDBO item = items.get(pos);
					item.setItemRead(true);
				}
			}
		}
		
		public void update(boolean _isUtilityFeed) {
			isUtilityFeed = _isUtilityFeed;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			
			if (isUtilityFeed)
				return SMManagedObjectFactory.getInstance().findAllUtilityFeeds().size();
			else
				return SMManagedObjectFactory.getInstance().findAllFeeds().size();
			
		}

		@Override
		public Fragment getItem(int position) {
			return NewsDetailFragment.newInstance(position, isUtilityFeed);
		}
	}

	private ViewPager mPager;
	MyAdapter mAdapter;
	
	boolean isUtilityFeed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		
		setTitle(R.string.Neues);
		
		Intent intent = getIntent();
		
		
		// The starting intent must carry extras; a missing position reads as 0 and a missing
		// isUtilityFeed as false.
		int pos = intent.getExtras().getInt("position");
		isUtilityFeed = intent.getExtras().getBoolean("isUtilityFeed");
		
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new MyAdapter(getSupportFragmentManager(), mPager);
		mAdapter.isUtilityFeed = isUtilityFeed;
		mPager.setAdapter(mAdapter);
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mAdapter.setItemRead(position, isUtilityFeed);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mPager.setCurrentItem(pos);
		// Marks the opening page directly, so it is marked read even when no page-change callback
		// fires for it.
		mAdapter.setItemRead(pos, isUtilityFeed);
		
		ServiceFactory.getInstance(this).addNotificationListener(this);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void dataChanged(SMManagedObject ob) {
		// Both feed types trigger the same refresh, which keeps the current feed type.
		if (ob instanceof FeedItemDBO) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.update(isUtilityFeed);
				}
			});
		}
		if (ob instanceof UtilityFeedItemDBO) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.update(isUtilityFeed);
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the listener added in onCreate.
		ServiceFactory.getInstance(this).removeNotificationListener(this);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);

	}

}
