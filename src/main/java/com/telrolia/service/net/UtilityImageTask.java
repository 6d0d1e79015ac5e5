package com.telrolia.service.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;
import ch.fenrivo.orm.UtilityFeedItemDBO;

import com.telrolia.service.R;

import java.util.HashMap;

/**
 *         Given a UtilityFeedItemDBO, this class loads the image behind its image link from the Web Server and
 *         stores it, together with its MIME type, in the feed item.
 * 
 */
public class UtilityImageTask extends BenNetworkTask<UtilityFeedItemDBO, Void, Void>
{
	private final Context context;

	public UtilityImageTask(Context context)
	{
		this.context = context.getApplicationContext();
	}

	// should always have just a single item
	@Override
	protected Void doInBackground(UtilityFeedItemDBO... params)
	{
		// Only params[0] is used; an empty call loads nothing.
		if(params.length<1){
			Log.w("IMG", "No Feed Item In Param... not loading anything");
			return null;
		}
		UtilityFeedItemDBO feedItem = params[0];

		BenURLRequest worker = new BenURLRequest(context);
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

		// credentials are only sent to the server that delivers the feed
		if(isSameOrigin(feedItem.getItemImageLink(), context.getString(R.string.second_feed_url))){
			worker.setUsername(user.getUsername());
			worker.setPassword(user.getPassword());
		}
		worker.setUrlString(feedItem.getItemImageLink()); // items image link
		worker.setRequestName(null);

		HashMap<String, Object> resp = worker.run();
		if(resp.containsKey("response_bytes")){
			feedItem.setChangePropagationEnabled(false);
			// The type comes from the "Content-Type" entry and is null if the response has none.
			feedItem.setItemImageMIMEType((String)resp.get("Content-Type"));
			feedItem.setItemImage((byte[])resp.get("response_bytes"));
			feedItem.setChangePropagationEnabled(true);
		}
		else{
			Log.w("IMG", "No Success with Image Request. Sad.");
		}

		return null;
	}

	/**
	 * Scheme and host are compared case-insensitively and the port exactly, so an explicit default
	 * port and an omitted one (-1) differ. A null link or base never matches.
	 */
	private static boolean isSameOrigin(String link, String base)
	{
		if(link == null || base == null){
			return false;
		}
		Uri linkUri = Uri.parse(link);
		Uri baseUri = Uri.parse(base);
		return linkUri.getScheme() != null && linkUri.getScheme().equalsIgnoreCase(baseUri.getScheme())
				&& linkUri.getHost() != null && linkUri.getHost().equalsIgnoreCase(baseUri.getHost())
				&& linkUri.getPort() == baseUri.getPort();
	}


}
