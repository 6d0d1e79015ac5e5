/*
 * Downloads the image of one feed item and stores its bytes and MIME type on that item.
 * doInBackground reads the link that FeedTask set, and it adds the stored user's credentials only
 * when the link's host and scheme match the feed URL's. It then runs the request and writes the
 * result with change propagation switched off around the two setters. A failed request is only
 * logged, and the item keeps its current image.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.R;

import java.util.HashMap;

public class ImageTask extends BenNetworkTask<FeedItemDBO, Void, Void> {

    private final Context context;

    public ImageTask(Context context) {
        this.context = context.getApplicationContext();
    }


	@Override
	protected Void doInBackground(FeedItemDBO... params) {
		// Only params[0] is used; any further items are ignored.
		if(params.length < 1) {
			Log.w("IMG", "No Feed Item In Param... not loading anything");
			return null;
		}
		
		FeedItemDBO feedItem = params[0];
		
		BenURLRequest worker = new BenURLRequest(context);
		
		String imageLink = feedItem.getItemImageLink();
		if(isOnFeedServer(imageLink)) {
			UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
			worker.setUsername(user.getUsername());
			worker.setPassword(user.getPassword());
		}
		worker.setUrlString(imageLink);
		worker.setRequestName(null);
		
		HashMap<String, Object> resp = worker.run();
		
		// Bytes and the Content-Type value are stored together.
		if(resp.containsKey("response_bytes")) {
			//work in bulk, and save on exit
			feedItem.setChangePropagationEnabled(false);
			feedItem.setItemImageMIMEType((String) resp.get("Content-Type"));
			feedItem.setItemImage((byte[]) resp.get("response_bytes"));
			feedItem.setChangePropagationEnabled(true);
		}
		else {
			Log.w("IMG", "No Success with Image Request. Sad.");
		}
		
		return null;
	}

	private boolean isOnFeedServer(String link) {
		if(link == null) {
			return false;
		}
		Uri target = Uri.parse(link);
		Uri feed = Uri.parse(context.getString(R.string.first_feed_url));
		// An https feed URL and an http image on the same host fail the scheme check, so no
		// credentials are sent.
		return target.getHost() != null
				&& target.getHost().equalsIgnoreCase(feed.getHost())
				&& target.getScheme() != null
				&& target.getScheme().equalsIgnoreCase(feed.getScheme());
	}
	

}
