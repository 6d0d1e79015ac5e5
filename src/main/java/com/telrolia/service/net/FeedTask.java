/*
 * Fetches the RSS feed at most once an hour and mirrors its items into the local feed store.
 * onPreExecute checks the shared status object and the user's last RSS time, and either cancels or
 * marks an RSS sync as ongoing. doInBackground requests the feed URL with a language parameter and
 * passes a successful response to updateFeeds. updateFeeds pull-parses each item, creates or
 * updates it by date and title, starts an ImageTask when its image link changed, and then deletes
 * stored items that the feed no longer lists. onPostExecute records the sync time only when no RSS
 * error message is set, then clears the ongoing flag.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.ImageDBO;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.R;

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

public class FeedTask extends BenNetworkTask<Void, Void, Void> {

    /** String Tokens in the BEN RSS feed. */
    public static final String RSS_ITEM = "item";
    /**
     * Element names are compared case-insensitively, so a tag written as "Title" also matches.
     */
    public static final String RSS_TITLE = "title";
    public static final String RSS_DESCRIPTION = "description";
    public static final String RSS_LINK = "link";
    public static final String RSS_PUBDATE = "pubDate";
	
	/**
	 * Query parameter key whose value is "fr" or "de", chosen in doInBackground.
	 */
	public static final String RSS_LANG_PARAM = "lang";

    /**
     * Application context taken in the constructor; used for string resources, the feed URL and
     * each ImageTask it starts.
     */
    private final Context context;
    
    /**
     * 60 * 60 * 1000 ms; the minimum gap between two feed updates.
     */
    public static final long ONE_HOUR = 3600000L;

    public FeedTask(Context context) {
        this.context = context.getApplicationContext();
    }

    
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("NET", "Starting Feed Task...");
		
		Date now = new Date();
        SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

		// The ongoing flag is the only guard against a second sync; it is set below and cleared in
		// onPostExecute.
		if(status.isProgressOngoingOfType(IService.StatusTypes.RSS_SYNC)) {
			// there is already RSS Sync running...
			Log.i( "RSS", "We are already reading the Feeds, I will try to Cancel!");
			// cancel task
			cancel(false);
		}
		else if(user.getLastRSS() == null || now.getTime() - user.getLastRSS().getTime() > ONE_HOUR) {
			//We should indeed do Feed Update:
			status.setProgressOngoingForTypew(IService.StatusTypes.RSS_SYNC, true);
		}
		else {
			// A gap of exactly ONE_HOUR is not greater than it, so it also lands here; a gap of
			// 3540000 ms (59 minutes) is cancelled as well.
			Log.i("RSS", "Feed was last checked less than 1 Hour ago, I will try to Cancel and not Update Feeds!");
			// cancel task
			cancel(false);
		}
		
	}

	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
        SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();

		// A non-null lastRSS makes the next onPreExecute wait an hour, while null passes its null
		// check at once.
		if(status.getErrorMessage(IService.StatusTypes.RSS_SYNC) == null) {
			//No Error, Update Date:
			SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setLastRSS(new Date());
		}
		else {
			//Set Date to null, so that Update will run as soon as someone tries again...
			SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setLastRSS(null);
		}
		// Cleared after success and after failure alike, so a later run is not blocked by the
		// ongoing check.
		status.setProgressOngoingForTypew(IService.StatusTypes.RSS_SYNC, false);
	
	}

	
	@Override
	protected Void doInBackground(Void... params) {
		BenURLRequest worker = new BenURLRequest(context);
		
		SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		worker.setUrlString(context.getString(R.string.first_feed_url));
		worker.setRequestName(null);

		Log.i("RSS","Language: "+Locale.getDefault().getLanguage());
		
		
		HashMap<String, String> reqParams = new HashMap<String, String>(1);
		// Any other language, such as "en" or "it", falls through to "de".
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
			reqParams.put(RSS_LANG_PARAM, "fr");
		} else {
			reqParams.put(RSS_LANG_PARAM, "de");
		}
		worker.setRequestParameters(reqParams);
		
		// Judging by the keys read here, success carries "response", and failure carries
		// "error_code" and "net_error_msg".
		HashMap<String, Object> result = worker.run();
		
		NetDaemon.debugLogHashMap("RSS", result);
		
		if(result.containsKey("response")) {
			updateFeeds(result);
		}
		else {
			Log.w("RSS", "No Success with Feed Request");
			Log.w("RSS", "Status: "+result.get("error_code")+": "+result.get("net_error_msg"));
			// This error message makes onPostExecute reset lastRSS to null.
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.RSS_SYNC,
					context.getResources().getString(R.string.status_error_rss));
		}
		
		return null;
	}


	private void updateFeeds(HashMap<String, Object> result) {
		//Suppress change notifications for feed items and images while updating:
        SMNotificationCenter.getInstance().addFilter(FeedItemDBO.class);
        // Both filters are lifted at the end of this method, after the try block.
        SMNotificationCenter.getInstance().addFilter(ImageDBO.class);
		
		// Captures the first src value, e.g. <img alt="x" src="a.jpg"> gives group 1 "a.jpg"; a
		// space must come before src.
		Pattern imagePattern = Pattern.compile("<img.*? src=\"(.*?)\".*?>");
		// Removes whole img tags, e.g. Hi <img src="a.jpg"> there becomes "Hi  there".
		Pattern imageRemoverPattern = Pattern.compile("<img(.*?)>");
		// Locale.US lets English day and month names in the pubDate parse on devices set to any
		// language.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);

		String itemTitle		= null;
		String itemDescription	= null;
		String itemDescriptionRaw=null;
		String itemLink			= null;
		String itemPubDate		= null;
		String imageUri			= null;
		
		
		// Collects every item found in the feed; 3 is only the initial capacity.
		ArrayList<FeedItemDBO> itemsToKeep = new ArrayList<FeedItemDBO>(3);
		// Copy of all stored items; after parsing it is reduced to the items the feed no longer
		// lists.
		ArrayList<FeedItemDBO> allItems = new ArrayList<FeedItemDBO>(SMManagedObjectFactory.getInstance().findAllFeeds());
		
		//Get PullParser and parse the file:
		//<rss>
		//	<channel>
		//		<item> <-- we run this parsing
		//		.
		//		.
		//  	</item>
		//	<channel>
		//</rss>
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader ((String) result.get("response")));
			
			int eventType = xpp.getEventType();
			// Elements such as the channel's own title are ignored unless they appear inside an
			// item.
			boolean itemfound = false;
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// Resetting the fields here stops values from the previous item carrying over
					// to an item that lacks them.
					if(xpp.getName().equalsIgnoreCase(RSS_ITEM)) {
						itemfound		= true;
						itemTitle		= null;
						itemDescriptionRaw	= null;
						itemLink		= null;
						itemPubDate		= null;
						imageUri		= null;
					}
					else if(itemfound && xpp.getName().equalsIgnoreCase(RSS_TITLE)) {
						//Get the next, which will be title.contents:
						xpp.next(); 
						// The next() call above moves onto the element's content, and the loop's
						// own next() then steps past it.
						itemTitle = xpp.getText();
					}
					else if(itemfound && xpp.getName().equalsIgnoreCase(RSS_DESCRIPTION)) {
						//Get the next, which will be description.contents:
						xpp.next(); 
						itemDescriptionRaw = xpp.getText();
					}
					else if(itemfound && xpp.getName().equalsIgnoreCase(RSS_LINK)) {
						//Get the next, which will be link.contents:
						xpp.next(); 
						itemLink = xpp.getText();
					}
					else if(itemfound && xpp.getName().equalsIgnoreCase(RSS_PUBDATE)) {
						//Get the next, which will be pubDate.contents:
						xpp.next(); 
						itemPubDate = xpp.getText();
					}
				}
				else if(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase(RSS_ITEM)) {
					// The closing item tag is where the collected fields are turned into a stored
					// feed item.
					itemfound = false;
					// an item without a description, or with an empty one, has an empty description
					if(itemDescriptionRaw == null) {
						itemDescriptionRaw = "";
					}

					Matcher m = imageRemoverPattern.matcher(itemDescriptionRaw);
					// The stripped text becomes the shown description, and the raw text is kept
					// for the image search below.
					itemDescription = m.replaceAll("");
					
					// we got an item! CALL IT!
					m = imagePattern.matcher(itemDescriptionRaw);
					// Only the first image in the description is used.
					if(m.find()) {
						imageUri = m.group(1);
					}
					else {
						Log.w("RSS", "Feed item contains no Image! ::"+itemTitle+"::");
					}
					
					Log.i("RSS", itemTitle+"\n"+itemPubDate+"\n"+itemDescription+"\n"+itemLink);
					// One missing or unparsable pubDate jumps to the catch. Later items are then
					// skipped, and no stale items are deleted in that run.
					Date date = sdf.parse(itemPubDate == null ? "" : itemPubDate);

					// An item with the same date and title as a stored one reuses that row, so the
					// title itself is never changed.
					FeedItemDBO feedItem = SMManagedObjectFactory.getInstance().findOrCreateFeedByDateAndTitle(date, itemTitle);
					// Adding the item here keeps it out of the deletion list.
					itemsToKeep.add(feedItem);
				
					// Change propagation stays off for the setters below and is switched back on
					// once they are done.
					feedItem.setChangePropagationEnabled(false);

					feedItem.setItemDescription(itemDescription);
					feedItem.setItemDescriptionRaw(itemDescriptionRaw);
					feedItem.setItemLink(itemLink);

					// An image is fetched only when none is stored yet or the link differs,
					// ignoring case; a stored "a.jpg" with an image and a new "A.JPG" fetch
					// nothing.
					if(imageUri != null && (feedItem.getItemImage() == null || !imageUri.equalsIgnoreCase(feedItem.getItemImageLink()))) {
						//image needs to be obtained!
						feedItem.setItemImageLink(imageUri);
						//calll task to load that image!
						new ImageTask(context).execute(feedItem);
					}

					feedItem.setChangePropagationEnabled(true);
				}

				eventType = xpp.next();
			}
			Log.i("RSS", "Number of Items in DB: "+allItems.size());
			Log.i("RSS", "Number of Items to Keep: "+itemsToKeep.size());
			// Removal uses the items' equality; with 5 stored items and 3 of them in the feed, 2
			// remain to be deleted.
			allItems.removeAll(itemsToKeep);
			Log.i("RSS", "Number of Items to delete: "+allItems.size());
			for(FeedItemDBO fi: allItems) {
				if(fi != null)
					Log.w("RSS", "\t"+fi+": "+fi.getItemTitle());
				else
					Log.w("RSS", "\t"+fi);
			}
			// Runs only when the whole loop finished without an exception.
			for(FeedItemDBO dbo: allItems)
				dbo.delete();
			
		} catch (XmlPullParserException e) {
			Log.e("RSS","Could not Create RSS XmlPullParserFActory. Criticaaal!");
			// Each catch sets the RSS error, so onPostExecute resets lastRSS to null.
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.RSS_SYNC,
					context.getResources().getString(R.string.status_error_rss));
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("RSS","Could not execute xpp.next(). Criticaaal!");
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.RSS_SYNC,
					context.getResources().getString(R.string.status_error_rss));
			e.printStackTrace();
		} catch (ParseException e) {
			Log.e("RSS","Could not parse received Date.");
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.RSS_SYNC,
					context.getResources().getString(R.string.status_error_rss));
			e.printStackTrace();
		}
		
		SMNotificationCenter.getInstance().removeFilter(FeedItemDBO.class);
        SMNotificationCenter.getInstance().removeFilter(ImageDBO.class);
	}
}
