/*
 * Stand-in for the ad SDK's AdManager (the real SDK can't be had here). It only keeps the publisher ID
 * the app sets; no ad is requested or fetched.
 */
package jp.Adlantis.Android;

public class AdManager {
	private static final AdManager instance_ = new AdManager();
	private String publisherID_;

	public static AdManager getInstance() {
		return instance_;
	}

	public void setPublisherID(String publisherID) {
		publisherID_ = publisherID;
	}
}
