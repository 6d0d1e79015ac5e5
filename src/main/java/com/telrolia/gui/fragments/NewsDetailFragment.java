/*
 * Shows one news item, from either the general feed or the utility feed, as HTML in a WebView.
 * newInstance stores the list position and the feed choice in the fragment arguments. onCreate
 * reads them back, onCreateView picks the item at that position from the matching list and sends
 * an analytics event, and onResume renders the item. Both feed branches build the same page: an
 * optional inline image, an escaped title, a formatted date and the raw description.
 */
package com.telrolia.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UtilityFeedItemDBO;

import com.telrolia.gui.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NewsDetailFragment extends Fragment {

	private FeedItemDBO feedItem;
	private UtilityFeedItemDBO utilityFeedItem;
	private SimpleDateFormat dateformater;
	private View v;
	private boolean isUtilityFeed = false;

	public static NewsDetailFragment newInstance(int pos, boolean isUtilityFeed) {
		NewsDetailFragment f = new NewsDetailFragment();
		// The field is also set directly, but onCreate overwrites it from the arguments, which are
		// kept when the fragment is recreated.
		f.isUtilityFeed = isUtilityFeed;
		Bundle b = new Bundle();
		b.putInt("position", pos);
		b.putBoolean("isUtilityFeed", isUtilityFeed);
		f.setArguments(b);

		return f;
	}
	
	int pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, the position defaults to 1 and the general feed is used.
		pos = getArguments() != null ? getArguments().getInt("position") : 1;
		isUtilityFeed = getArguments() != null ? getArguments().getBoolean("isUtilityFeed") : false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EasyTracker.getInstance().setContext(getActivity());

		if (!isUtilityFeed) {
			List<FeedItemDBO> newsList = SMManagedObjectFactory.getInstance()
					.findAllFeeds();

			// The position must lie within the feed list, or get throws.
			feedItem = newsList.get(pos);

			v = inflater.inflate(R.layout.fragment_news_detail, container,
					false);
			dateformater = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			EasyTracker.getTracker().sendEvent("news", "detail",
					feedItem.getItemTitle(), null);
		} else {
			List<UtilityFeedItemDBO> newsList = SMManagedObjectFactory.getInstance()
					.findAllUtilityFeeds();

			utilityFeedItem = newsList.get(pos);

			v = inflater.inflate(R.layout.fragment_news_detail, container,
					false);
			dateformater = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			EasyTracker.getTracker().sendEvent("news", "detail",
					utilityFeedItem.getItemTitle(), null);
		}

		return v;
	}

	@Override
	public void onResume() {
		// The page is rebuilt on every resume, using the item chosen in onCreateView.
		updateData(isUtilityFeed);
		super.onResume();
	}

	private void updateData(boolean isUtilityFeed) {
		if (!isUtilityFeed) {
			WebView description = (WebView) v.findViewById(R.id.webview);

			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

			byte[] imageRaw = feedItem.getItemImage();
			String image = "";
			// The image is embedded only when both the bytes and an image link exist, as a base64
			// data URI that carries the item's MIME type.
			if (imageRaw != null && feedItem.getItemImageLink() != null) {
				String image64 = Base64
						.encodeToString(imageRaw, Base64.DEFAULT);
				image = "<img style=\"width: 70%\" src=\"data:"
						+ htmlText(feedItem.getItemImageMIMEType()) + ";base64,"
						+ image64 + "\" />";
			}

			// The title is HTML-escaped, but the description is inserted as it is, so its own
			// markup renders.
			String content = header + "<html><body><center>"
					+ image + "</center>" + "<h1 style='font-size:1.5em'>"
					+ htmlText(feedItem.getItemTitle()) + "</h1>" + "<div style='color:gray'>"
					+ dateformater.format(feedItem.getDate()) + "</div>"
					+ feedItem.getItemDescription() + "</body></html>";
			;
			if (description != null) {
				// With a null base URL, the page is loaded from the string alone, with no relative
				// links resolved.
				description.loadDataWithBaseURL(null, content, "text/html",
						"UTF-8", null);
			}
		} else { // Utility feed
			WebView description = (WebView) v.findViewById(R.id.webview);

			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

			byte[] imageRaw = utilityFeedItem.getItemImage();
			String image = "";
			if (imageRaw != null && utilityFeedItem.getItemImageLink() != null) {
				String image64 = Base64
						.encodeToString(imageRaw, Base64.DEFAULT);
				image = "<img style=\"width: 70%\" src=\"data:"
						+ htmlText(utilityFeedItem.getItemImageMIMEType()) + ";base64,"
						+ image64 + "\" />";
			}

			String content = header + "<html><body><center>"
					+ image + "</center>" + "<h1 style='font-size:1.5em'>"
					+ htmlText(utilityFeedItem.getItemTitle()) + "</h1>" + "<div style='color:gray'>"
					+ dateformater.format(utilityFeedItem.getDate()) + "</div>"
					+ utilityFeedItem.getItemDescription() + "</body></html>";
			;
			if (description != null) {
				description.loadDataWithBaseURL(null, content, "text/html",
						"UTF-8", null);
			}
		}
	}

	private static String htmlText(String text) {
		// A null value becomes the literal text "null" instead of an empty string.
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

}
