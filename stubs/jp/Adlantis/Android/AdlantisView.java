/*
 * Stand-in for the ad SDK's banner view (the real SDK can't be had here). A plain View, inflatable from a
 * layout, that shows a solid banner placeholder where the ad would be; nothing is fetched.
 */
package jp.Adlantis.Android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdlantisView extends View {
	private String publisherID_;

	public AdlantisView(Context context) {
		this(context, null);
	}

	public AdlantisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF2E7D32);
	}

	public void setPublisherID(String publisherID) {
		publisherID_ = publisherID;
	}
}
