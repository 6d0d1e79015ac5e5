package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.ImageDBO;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;
import ch.fenrivo.orm.UtilityFeedItemDBO;

import com.telrolia.service.IService;
import com.telrolia.service.R;
import com.fenvator.lib.telrolia.utils.Util;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *         This class is responsible for the implementation of the utility RSS Feed. It loads the RSS Feed (in French
 *         if the Language is French, otherwise in German) and updates, adds or deletes Feed Items according to what
 *         is found in the Datastore.
 * 
 *         The Task loads the Feed, analyzes each <item> and creates a new {@link UtilityFeedItemDBO} or,
 *         if an entity with the same date and title is found, updates the existing one. The image linked in the
 *         item description is extracted with a regex and scheduled to be loaded by a {@link UtilityImageTask}.
 * 
 */
public class UtilityFeedTask extends BenNetworkTask<Void, Void, Void>
{

	public static final String RSS_ITEM = "item";
	public static final String RSS_TITLE = "title";
	public static final String RSS_DESCRIPTION = "description";
	public static final String RSS_LINK = "link";
	public static final String RSS_PUBDATE = "pubDate";
	public static final String RSS_LANG_PARAM = "lang";
	public static final long ONE_HOUR = 60*60*1000;

	private final Context context;

	public UtilityFeedTask(Context context)
	{
		// Only the application context is kept, so the caller's own context is not held for as
		// long as the task lives.
		this.context = context.getApplicationContext();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		String feedUrl = context.getString(R.string.second_feed_url);
		// A missing or empty feed URL cancels the run before the sync flag is set, so
		// onPostExecute has nothing to clear.
		if(Util.isNullOrEmpty(feedUrl)){
			// no URL == do nothing...
			cancel(false);
		}
		else{
			Log.i("NET", "Starting Utility Feed Task...");
			boolean cancelThis = false;
			Date now = new Date();
			SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
			UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
			// The ongoing flag keeps two runs from reading the feed at once; a run sets it only
			// when it is not cancelled.
			if(status.isProgressOngoingOfType(IService.StatusTypes.UTILITY_RSS_SYNC)){
				Log.i("URSS", "We are already reading the Feeds, I will try to Cancel!");
				cancelThis = true;
			}
			else if(user.getLastRSS()!=null && now.getTime()-user.getLastRSS().getTime() <= ONE_HOUR){
				Log.i("URSS", "Feed was last checked less than 1Hour ago, I will try to Cancel and not Update Feeds!");
				cancelThis = true;
			}

			if(cancelThis){
				cancel(false);
			}
			else{
				// Set only here, so a cancelled run never claims the flag that another run owns.
				status.setProgressOngoingForTypew(IService.StatusTypes.UTILITY_RSS_SYNC, true);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		// Only an error-free run stamps lastRSS; a failure clears it so the next run is not
		// throttled.
		if(status.getErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC) == null){
			SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setLastRSS(new Date());
		}
		else{
			SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setLastRSS(null);
		}

		status.setProgressOngoingForTypew(IService.StatusTypes.UTILITY_RSS_SYNC, false);
	}

	@Override
	protected Void doInBackground(Void... params)
	{

		BenURLRequest worker  = new BenURLRequest(context);
		// Makes sure a UserDetail exists before the request; the returned object is not used here.
		SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

		worker.setUrlString(context.getString(R.string.second_feed_url));
		worker.setRequestName(null); // no further processing

		Log.i("RSS", "Language: "+Locale.getDefault().getLanguage());
		HashMap<String, String> reqParams = new HashMap<String, String>(1);
		// Every language other than French requests the German feed.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("fr")){
			reqParams.put(RSS_LANG_PARAM, "fr");
		}
		else{ // german
			reqParams.put(RSS_LANG_PARAM, "de");
		}
		worker.setRequestParameters(reqParams);

		HashMap<String, Object> result = worker.run();
		NetDaemon.debugLogHashMap("RSS", result);
		// Without a "response" key the error is recorded, which makes onPostExecute clear lastRSS.
		if(result.containsKey("response")){
			updateFeeds(result);
		}
		else{
			Log.w("RSS", "No Success with Feed Request");
			Log.w("RSS", "Status: "+result.get("error_code") +": "+result.get("net_error_msg"));
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC, context.getResources().getString(R.string.status_error_rss));
		}

		return null;
	}

	private void updateFeeds(HashMap<String, Object> result)
	{
		// set up Notification Center
		SMNotificationCenter.getInstance().addFilter(UtilityFeedItemDBO.class); // no more notifications of UtilityFeeds will be posted from now on
		SMNotificationCenter.getInstance().addFilter(ImageDBO.class); // no more notifications of Images will be posted from now on

		// compile regex patterns
		Pattern imagePattern = Pattern.compile("<img.*? src=\"(.*?)\".*?>");
		// Non-greedy, so each img tag is removed on its own: "<img a>text<img b>" becomes "text".
		Pattern imageRemoverPattern = Pattern.compile("<img(.*?)>");

		// parse rss response
		XmlPullParserFactory factory;
		XmlPullParser xpp;

		// Locale.US so English day and month names parse whatever the device language is.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		String feedItemDate = null;
		String feedItemTitle = null;
		String rawDescription = null;
		String feedItemDescription = null;
		String feedItemLink = null;
		String feedImageLink = null;
		ArrayList<UtilityFeedItemDBO> obsoleteItems;
		ArrayList<UtilityFeedItemDBO> itemsToKeep = new ArrayList<UtilityFeedItemDBO>(3);
		// Snapshot of all stored items; whatever no feed item matches is deleted after parsing.
		obsoleteItems = SMManagedObjectFactory.getInstance().findAllUtilityFeeds(); // save all Items that are currently in the DB

		try
		{
			factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName() returns the local name without its prefix.
			factory.setNamespaceAware(true);
			
			xpp = factory.newPullParser();
			
			xpp.setInput(new StringReader((String) result.get("response")));
			int eventType = xpp.getEventType();
			
			// Title, link and other elements of the channel itself are ignored outside an item.
			boolean itemMode = false;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG) {
					
					if(xpp.getName().equalsIgnoreCase(RSS_ITEM)){
						itemMode = true;
						// an item must not inherit the image or any other field of the previous item
						feedItemTitle = null;
						rawDescription = null;
						feedItemLink = null;
						feedItemDate = null;
						feedImageLink = null;
					}
					else if(itemMode){
						if(xpp.getName().equalsIgnoreCase(RSS_TITLE)){
							// Steps onto the element text; the loop's own next() moves past it.
							// For an empty element this is END_TAG and getText() returns null.
							eventType = xpp.next();
							feedItemTitle = xpp.getText();
						}
						else if(xpp.getName().equalsIgnoreCase(RSS_DESCRIPTION)){
							eventType = xpp.next();
							rawDescription = xpp.getText();
						}
						else if(xpp.getName().equalsIgnoreCase(RSS_LINK)){
							eventType = xpp.next();
							feedItemLink = xpp.getText();
						}
						else if(xpp.getName().equalsIgnoreCase(RSS_PUBDATE)){
							eventType = xpp.next();
							feedItemDate = xpp.getText();
						}
						else{
							// else just ignore anything else
						}
						
					}
				}
				else if(eventType == XmlPullParser.END_TAG){
					
					if(xpp.getName().equalsIgnoreCase(RSS_ITEM)){
						// save the item to the DB
						itemMode = false;
						// an item without a description, or with an empty one, has an empty description
						if(rawDescription == null){
							rawDescription = "";
						}
						// The stored description has its img tags removed; the raw one keeps them.
						feedItemDescription = imageRemoverPattern.matcher(rawDescription).replaceAll("");

						// image processing
						Matcher m = imagePattern.matcher(rawDescription);
						// Only the first image in the description is used.
						if(m.find()){
							feedImageLink = m.group(1);
						}
						else{
							Log.w("RSS", "Feed item contains no Image! ::"+feedItemTitle+"::");
						}


						// test print to debug
						Log.i("RSS", feedItemTitle +"\n"+ feedItemDate +"\n"+ feedItemDescription +"\n"+ feedItemLink);

						// save to db
						// a missing pubDate ends the run like an unparsable one
						Date date = sdf.parse(feedItemDate == null ? "" : feedItemDate);
						UtilityFeedItemDBO feedItem;

						// Identity is pubDate plus title; a changed title creates a new item, and
						// the old one is deleted as obsolete.
						feedItem = SMManagedObjectFactory.getInstance().findOrCreateUtilityFeedByDateAndTitle(date, feedItemTitle);

						/*
						 * We're keeping a list of items we need to keep. Once the service has iterated through all of them, the difference between the list
						 * of Keepable Items and the list of all Items currently in the Database gives us all Items that should be removed from the items!
						 */
						itemsToKeep.add(feedItem); // now we are on the DeleteList no more!!

						// Every disable is paired with the enable below; nothing in between
						// returns early.
						feedItem.setChangePropagationEnabled(false);
						feedItem.setItemDescription(feedItemDescription);
						feedItem.setItemDescriptionRaw(rawDescription);
						feedItem.setItemLink(feedItemLink);

						// we try to load the feedImage...
						if(feedImageLink != null){
							// Fetched again only when no image is stored or the link differs,
							// compared case-insensitively.
							if(feedItem.getItemImage()==null || !feedImageLink.equalsIgnoreCase(feedItem.getItemImageLink())){
								// if the image is missing or the link differs from the old one stored in the object, we need to reload the image...
								feedItem.setItemImageLink(feedImageLink);
								// One image task for each item that needs an image; it stores the
								// image on the item.
								new UtilityImageTask(context).execute(feedItem);
							}
							// we already have a feed one, we will leave it be now...
						}

						feedItem.setChangePropagationEnabled(true);
					}
				}
				
				eventType = xpp.next();
			}
			
			// now delete the leftovers
			Log.i("RSS", "Number of Items in DB: "+obsoleteItems.size());
			Log.i("RSS", "Number of Items to Keep: "+itemsToKeep.size());
			
			// removeAll relies on equals(), so a found item must compare equal to its entry in the
			// snapshot.
			obsoleteItems.removeAll(itemsToKeep);
			Log.i("RSS", "Number of Items to delete: "+obsoleteItems.size());
			
			for(UtilityFeedItemDBO fi : obsoleteItems){
				if(fi != null){
					Log.w("RSS", "\t"+fi+": "+fi.getItemTitle());
				}
				else Log.w("RSS", "\t"+fi);
			}
			
			// Deletion only follows a fully parsed feed; a caught exception skips it, so nothing
			// is deleted.
			for(UtilityFeedItemDBO dbo : obsoleteItems){
				dbo.delete();
			}
		} catch (XmlPullParserException e) {
			Log.e("RSS", "Could not Create RSS XmlPullParserFActory. Criticaaal!");
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC, context.getResources().getString(R.string.status_error_rss));
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("RSS", "Could not execute xpp.next(). Criticaaal!");
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC, context.getResources().getString(R.string.status_error_rss));
			e.printStackTrace();
		} catch (ParseException e) {
			// Items before the bad date are already saved; the rest of the feed is skipped.
			Log.e("RSS", "Could not parse received Date.");
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC, context.getResources().getString(R.string.status_error_rss));
			e.printStackTrace();
		}

		// Placed after the try, so both a complete run and a caught error restore notifications.
		SMNotificationCenter.getInstance().removeFilter(UtilityFeedItemDBO.class); // posting of notifications will be enabled again
		SMNotificationCenter.getInstance().removeFilter(ImageDBO.class);
	}

}
