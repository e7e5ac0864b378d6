/*
 * Builds service URLs and host names from fixed constants. DEV_SUFFIX selects the variant: when it
 * is empty, isProduction() is true and the OAuth, secure API and secure SNS getters use https,
 * otherwise plain http. isPF() switches the SNS and portal hosts to the pf host. The mood and
 * ranking dialog URLs are derived from the portal URL, and isMainBrowserUrl() checks a URL's host
 * against the SNS, portal and tavatar hosts.
 */
package jp.talveren.android.sdk;

import android.net.Uri;

public class Domain {

  private static final String SCHEME_HTTPS = "https://";

  private static final String SCHEME_HTTP = "http://";

  private static final String ROOT_FQDN = "talveren.jp";

  private static final String SUBDOMAIN_SUFFIX = ".talveren.jp";

  private static final String ROOT_DOMAIN_SUFFIX = ".talveren.jp";

  private static final String OAUTH_FQDN = "open.talveren.jp";

  private static final String PF_FQDN = "pf.talveren.jp";

  private static final String TAVATAR_FQDN = "tavatar.talveren.jp";

  private static final String PATH_API = "os.talveren.jp/api/rest";

  private static final String PF_URL = "http://pf.talveren.jp/";

  private static final String DEV_SUFFIX = "";

  private static final String HOME_PAGE_URL_QUERY_STRING = "action=home";

  private static final String LOGIN_PAGE_URL_QUERY_STRING = "action=login";

  private static final String APP_PAGE_URL_QUERY_STRING = "#tab=portal_top&from=appmenu";

  private static final String OAUTH_PATH_REQUEST_TOKEN = "open.talveren.jp/oauth/request_token";

  private static final String OAUTH_PATH_AUTHORIZE = "open.talveren.jp/oauth/authorize";

  private static final String OAUTH_PATH_ACCESS_TOKEN = "open.talveren.jp/oauth/access_token";

  private static final String ENDPOINT_API = "http://os.talveren.jp/api/rest";

  private static final String SECURE_ENDPOINT_API = "https://os.talveren.jp/api/rest";

  private static final String ROOT_DOMAIN = "http://talveren.jp";

  private static final String INVITE_DIALOG_CONTENT_URL = "http://pf.talveren.jp/?mode=component&act=invite_list";

  private static final String LOG_POLLING_URL = "http://pf.talveren.jp/?mode=service&act=analytics_android";


  public static String getRootDomain() {
    return ROOT_DOMAIN;
  }

  public static String getRootFqdn() {
    return ROOT_FQDN;
  }

  private static boolean isPF() {
    // True only when DEV_SUFFIX begins with "-sb".
    return (DEV_SUFFIX.length() > 0 && DEV_SUFFIX.startsWith("-sb"));
  }

  private static String getSNS_FQDN() {
    // Otherwise gives "t.talveren.jp".
    return isPF() ? PF_FQDN : "t" + ROOT_DOMAIN_SUFFIX;
  }

  private static String getSNS_URL() {
    // In the pf case the SNS URL includes a start page query; otherwise it is the bare host root.
    return isPF() ? SCHEME_HTTP + getSNS_FQDN() + "/?action=smnativeapp_top"
        : SCHEME_HTTP + getSNS_FQDN() + "/";
  }

  private static String getPORTAL_FQDN() {
    // Otherwise gives "tgames.talveren.jp". The mood and ranking URLs below build on this host.
    return isPF() ? PF_FQDN : "tgames" + ROOT_DOMAIN_SUFFIX;
  }

  private static String getPORTAL_URL() {
    return SCHEME_HTTP + getPORTAL_FQDN() + "/";
  }

  public static String getSnsUrl() {
    return getSNS_URL();
  }

  public static String getPortalUrl() {
    return getPORTAL_URL();
  }

  public static String getPfUrl() {
    return PF_URL;
  }

  public static String getPortalAppPageUrl() {
    return getPORTAL_URL() + APP_PAGE_URL_QUERY_STRING;
  }

  public static String getInviteDialogContentUrl() {
    return INVITE_DIALOG_CONTENT_URL;
  }

  private static String getMOOD_DIALOG_CONTENT_URL_PREFIX() {
    return getPORTAL_URL() + "?mode=component&act=mood_";
  }

  private static String getMOOD_WRITE_DIALOG_CONTENT_URL() {
    return getMOOD_DIALOG_CONTENT_URL_PREFIX() + "write";
  }

  private static String getMOOD_SCREENSHOT_DIALOG_CONTENT_URL() {
    return getMOOD_DIALOG_CONTENT_URL_PREFIX() + "screenshot";
  }

  private static String getMOOD_RANKING_DIALOG_CONTENT_URL() {
    // Ranking dialog uses an action parameter, while the ranking post URL below uses mode and act.
    return getPORTAL_URL() + "?action=component_ranking";
  }

  private static String getMOOD_RANKING_POST_CONTENT_URL() {
    return getPORTAL_URL() + "?mode=component&act=ranking";
  }

  private static String getMOOD_RANKING_POST_CONTENT_PREVIOUS_URL() {
    // Mood write page with next=ranking, so it leads on to the ranking post.
    return getPORTAL_URL() + "?mode=component&act=mood_write&next=ranking";
  }

  public static String getMoodWriteDialogContentUrl() {
    return getMOOD_WRITE_DIALOG_CONTENT_URL();
  }

  public static String getMoodScreenshotDialogContentUrl() {
    return getMOOD_SCREENSHOT_DIALOG_CONTENT_URL();
  }

  public static String getMoodRankingDialogContentUrl() {
    return getMOOD_RANKING_DIALOG_CONTENT_URL();
  }

  public static String getMoodRankingPostContentUrl() {
    return getMOOD_RANKING_POST_CONTENT_URL();
  }

  public static String getMoodRankingPostContentPreviousUrl() {
    return getMOOD_RANKING_POST_CONTENT_PREVIOUS_URL();
  }

  /** The root url for oAuth. */
  public static String getOauthRootPath() {
    // Always http, unlike the request token, authorize and access token endpoints, which switch to
    // https when DEV_SUFFIX is empty.
    return SCHEME_HTTP + OAUTH_FQDN;
  }

  /** The url to use to get a Request Token in oAuth. */
  public static String getOauthRequestTokenEndpoint() {
    String scheme = DEV_SUFFIX.length() == 0 ? SCHEME_HTTPS : SCHEME_HTTP;
    return scheme + OAUTH_PATH_REQUEST_TOKEN;
  }

  /** The url to use to authorize in oAuth. */
  public static String getOauthAuthorizeEndpoint() {
    String scheme = DEV_SUFFIX.length() == 0 ? SCHEME_HTTPS : SCHEME_HTTP;
    return scheme + OAUTH_PATH_AUTHORIZE;
  }

  /** The url to use to get an Access Token in oAuth. */
  public static String getOauthAccessTokenEndpoint() {
    String scheme = DEV_SUFFIX.length() == 0 ? SCHEME_HTTPS : SCHEME_HTTP;
    return scheme + OAUTH_PATH_ACCESS_TOKEN;
  }

  /** The url to use to make API calls. */
  public static String getApiEndpoint() {
    // Always plain http regardless of DEV_SUFFIX; getSecureApiEndpoint() is the variant that
    // switches.
    return ENDPOINT_API;
  }

  /** The secure url to use to make API calls when using https. */
  public static String getSecureApiEndpoint() {
    return DEV_SUFFIX.length() == 0 ? SECURE_ENDPOINT_API : ENDPOINT_API;
  }

  public static String getSnsSecureEndpoint() {
    String scheme = DEV_SUFFIX.length() == 0 ? SCHEME_HTTPS : SCHEME_HTTP;
    // Same host as getSnsUrl(), but the scheme follows DEV_SUFFIX and no start page query is
    // added.
    return scheme + getSNS_FQDN() + "/";
  }

  public static String getHomePageQueryString() {
    return HOME_PAGE_URL_QUERY_STRING;
  }

  public static String getLoginPageQueryString() {
    return LOGIN_PAGE_URL_QUERY_STRING;
  }

  public static String getOAuthFqdn() {
    return OAUTH_FQDN;
  }

  public static String getPfFqdn() {
    return PF_FQDN;
  }

  public static String getTavatarFqdn() {
    return TAVATAR_FQDN;
  }

  public static String getLogPollingUrl() {
    return LOG_POLLING_URL;
  }

  public static boolean isMainBrowserUrl(String url) {
    // Null input and URLs without a host, such as relative paths, are rejected before any
    // comparison.
    if (url == null) return false;

    String hostName = Uri.parse(url).getHost();
    if (hostName == null) return false;

    return hostName.equalsIgnoreCase(getSNS_FQDN()) | hostName.equalsIgnoreCase(getPORTAL_FQDN())
        | hostName.equalsIgnoreCase(TAVATAR_FQDN);
  }

  public static boolean isProduction() {
    // Uses the same test as the https choices above, so production and https endpoints always go
    // together.
    return DEV_SUFFIX.length() == 0;
  }

}
