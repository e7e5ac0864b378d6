/*
 * Shows a splash screen while the SDK is initialised with the app ID and full name from resources,
 * then launches the next screen after at least two seconds. On an init result of 0, onCreate
 * builds mSSOHandler and starts FinishSplashTask, whose background thread runs doProcessInSplash
 * and startApplication; any other result shows a dialog whose button ends the process. When a new
 * enough jp.talveren.android.app is installed and no token is held, a send intent asks that app
 * for a client ID, and the task polls until the static unlockSSOWait delivers it through
 * mSSOHandler and a next screen has been chosen. The static hasSSODialogClosed, mActivityNextID
 * and the monitor-guarded isActive_/isDestroyed_ pair coordinate the main thread with the task,
 * which opens the next screen only if the activity is not destroyed.
 */
package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.util.TokenRetriever;

public class SplashActivity extends Activity {

    /**
     * Minimum splash time in milliseconds, counted from just before doProcessInSplash runs.
     */
    private static final long SPLASHWINDOW_PLAY_TIME = 2000;
    /**
     * Target of unlockSSOWait; static because that method is static, and cleared after each
     * delivery, so one registration receives at most one message.
     */
    private static Handler mGreeAppSSOWaitingHandler = null;
    /**
     * Created in verifyAndInitApplication on the main thread, so its handleMessage runs there;
     * startApplication registers it as the waiting handler.
     */
    private static Handler mSSOHandler = null;
    /**
     * False while an SSO reply is still awaited; FinishSplashTask polls it every 100 ms for
     * packages other than jp.talveren.android.app.
     */
    private static boolean hasSSODialogClosed = false;
    
    private final int ACTIVITY_BROWSER = 0x01;
    private final int ACTIVITY_APPLICATION = 0x02;
    
    /**
     * -1 means no next screen chosen yet; both ID constants are at least ACTIVITY_BROWSER, so the
     * task's loop on mActivityNextID < ACTIVITY_BROWSER ends once either is set.
     */
    private int mActivityNextID = -1;
    
    /**
     * Written under this activity's monitor; true between onStart and onStop.
     */
    private boolean isActive_ = false;

    private boolean isDestroyed_ = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_layout);

        // The flag starts false just when the installed app could answer a request;
        // startApplication sets it true in each branch that sends none.
        if (isGreeAppSSOAvailable() == true)
            hasSSODialogClosed = false;
        else
            hasSSODialogClosed = true;

        // App ID/Fullname Verification
        verifyAndInitApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // notifyAll wakes the task's wait loop so it can finish now that the activity is visible
        // again.
        synchronized (this) {
            isActive_ = true;
            this.notifyAll();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        synchronized (this) {
            isActive_ = false;
            this.notifyAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static handler would keep this activity alive
        mSSOHandler = null;
        synchronized (this) {
            isDestroyed_ = true;
            this.notifyAll();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aKeyEvent) {
        // Both the down and up events of the back key are consumed here.
        if (aKeyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return true; // The back key can't be used on Splash Window.
        return super.dispatchKeyEvent(aKeyEvent);
    }

    /**
     * AppInfo(AppID&AppFullName) Verification and Initialize
     */
    private void verifyAndInitApplication() {

        // A result of 0 continues the splash flow; -1 and any other value each show a dialog whose
        // button ends the process.
        int aGreeSDKInitResultCode = Gree.getInstance().init(getString(R.string.app_id), getString(R.string.app_fullname), this);
        Log.d("SplashActivity_Gree_Init()", "AppInfoInit Status: " + aGreeSDKInitResultCode);

        switch (aGreeSDKInitResultCode) {
            case 0:

                // Receives the client ID from unlockSSOWait as msg.obj; each branch chooses
                // ACTIVITY_BROWSER, but the last does so only when the TokenRetriever callback
                // arrives, which keeps the task's first polling loop waiting until then.
                mSSOHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        //ClientID retrieving completed.

                        if (Gree.getInstance().hasToken()) {
                            // With a token already held, the client ID is stored and user info is
                            // refreshed only when the system reports a connected network.
                            Gree.getInstance().setupCredentials((String) msg.obj, SplashActivity.this);
                            
                            if (isNetworkConnectedBySystemFlag()) {
                                Gree.getInstance().updateUserInfo(SplashActivity.this);
                                // Open Browser
                                setNextActivityID(ACTIVITY_BROWSER);
                            } else {
                                // Open Browser(Offline Mode)
                                setNextActivityID(ACTIVITY_BROWSER);

                            }
                        } else if (((String)msg.obj).length() < 1) {
                            // An empty client ID clears the stored credentials instead of storing
                            // the empty string.
                            Gree.getInstance().setupCredentials(null, SplashActivity.this);
                            // Open Browser
                            setNextActivityID(ACTIVITY_BROWSER);
                        } else {
                            // ClientID Available
                            Gree.getInstance().setupCredentials((String) msg.obj, SplashActivity.this);
                            
                            // The callback picks the browser for every message code, so the result
                            // of the token request does not change the next screen.
                            TokenRetriever aTokenRetriever = new TokenRetriever(SplashActivity.this, (String)msg.obj, new Handler() {

                                public void handleMessage(Message msg) {

                                    switch (msg.what) {
                                        case 1:
                                            // Open Browser
                                            setNextActivityID(ACTIVITY_BROWSER);
                                            break;

                                        default:
                                            // Open Browser
                                            setNextActivityID(ACTIVITY_BROWSER);
                                            break;
                                    }
                                }
                            });
                            aTokenRetriever.requestAccessTokenAndStartApplication();
                        }
                    }
                };
                
                // Start Task
                new FinishSplashTask().execute(new Activity[] { this });
                
                break;
                
            case -1:

                // No FinishSplashTask is started on this path, so the splash stays up until the
                // button is pressed.
                AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
                anAlert.setTitle(getString(R.string.error_init_appauth_title));
                anAlert.setMessage(getString(R.string.error_init_appauth_message));

                anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_OK);
                        finish();
                        // System.exit(-1) ends the whole process right after finish.
                        System.exit(-1);
                    }
                });

                anAlert.create();
                anAlert.show();
                break;
            default:
                AlertDialog.Builder anAlert2 = new AlertDialog.Builder(this);
                anAlert2.setTitle(getString(R.string.error_init_unknown_title));
                anAlert2.setMessage(getString(R.string.error_init_unknown_message));

                anAlert2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_OK);
                        finish();
                        System.exit(-1);
                    }
                });

                anAlert2.create();
                anAlert2.show();
                break;
        }
    }

    /**
     * Do processes when splash window.
     */
    private void doProcessInSplash() {
        try {

            // The jp.talveren.android.app package never sends itself an SSO request;
            // FinishSplashTask also skips its polling loops for it.
            if (getPackageName().equals("jp.talveren.android.app")) {
                // In case of GREE application not to use SSO feature
                
                setNextActivityID(ACTIVITY_BROWSER);
            } else {
                // In case of applications other than GREE standard app
                
                startApplication();
            }
        } catch (ActivityNotFoundException anException) {
            anException.printStackTrace();
        }
    }

    /**
     * Returns false when there is no active network, otherwise that network's connected state.
     */
    private boolean isNetworkConnectedBySystemFlag() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        if (cm.getActiveNetworkInfo() != null) {
            isConnected = cm.getActiveNetworkInfo().isConnected();
        }
        return isConnected;
    }

    /**
     * A later call replaces the handler; unlockSSOWait delivers to whichever is set.
     */
    public static void setSSOWaitingHandler(Handler aHandler) {
        mGreeAppSSOWaitingHandler = aHandler;
    }

    /**
     * Sends a message with what 0 and the client ID as obj to the waiting handler if one is set,
     * then clears it and marks the reply received, which releases the task's second polling loop
     * even when no handler was set.
     */
    public static void unlockSSOWait(String aClientID) {
        if (mGreeAppSSOWaitingHandler != null) {
            mGreeAppSSOWaitingHandler.sendMessage(Message.obtain(mGreeAppSSOWaitingHandler, 0, aClientID));
        }

        mGreeAppSSOWaitingHandler = null;
        hasSSODialogClosed = true;
    }

    private void setNextActivityID(int aNextID) {
        mActivityNextID = aNextID;
    }

    private void openNextActivity() {
        switch (mActivityNextID) {
            case ACTIVITY_BROWSER:
                // unflattenFromString splits at the slash into package and class; a class name
                // starting with a dot is taken relative to this package.
                startActivity(new Intent().setComponent(ComponentName.unflattenFromString(this.getPackageName() + "/"
                        + getString(R.string.browser_activity_class_name))));
                finish();
                break;
            case ACTIVITY_APPLICATION:
                // The format resource is filled with app_id and started as a data-only intent, so
                // the system chooses the handler by the URI.
                startActivity(new Intent().setData(Uri.parse(String.format(getString(R.string.app_intent_url_format), getString(R.string.app_id)))));
                finish();
                break;
            default:
                // An unset or unknown ID falls back to the browser.
                startActivity(new Intent().setComponent(ComponentName.unflattenFromString(this.getPackageName() + "/"
                        + getString(R.string.browser_activity_class_name))));
                finish();
                break;
        }
    }

    private boolean isGreeAppSSOAvailable() {
        PackageManager aManager = getPackageManager();
        PackageInfo aGreeAppPackageInfo = null;

        try {
            // A missing package is only logged and leaves the info null.
            aGreeAppPackageInfo = aManager.getPackageInfo("jp.talveren.android.app", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SplashActivity_isGreeAppSSOAvailable()", "jp.talveren.android.app is not found.");
        }

        // True only if the package is installed with a version code of at least 0x000a.
        return (aGreeAppPackageInfo != null && aGreeAppPackageInfo.versionCode >= 0x000a);
    }

    private Signature[] getGreeAppSignatures() {
        PackageManager aManager = getPackageManager();
        PackageInfo aGreeAppPackageInfo = null;

        try {
            aGreeAppPackageInfo = aManager.getPackageInfo("jp.talveren.android.app", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SplashActivity_getGreeAppSignatures()", "jp.talveren.android.app is not found.");
        }

        // Same install and version test as isGreeAppSSOAvailable, giving null when it fails.
        return (aGreeAppPackageInfo != null && aGreeAppPackageInfo.versionCode >= 0x000a ? aGreeAppPackageInfo.signatures : null);
    }

    private void startApplication() {

        // Initialize current ClientID
        Gree.getInstance().setupCredentials(null, SplashActivity.this);

        // A request goes out only when the installed app is usable and no token is held; a held
        // token takes the second branch whether or not that app is installed.
        if (isGreeAppSSOAvailable() == true && Gree.getInstance().hasToken() == false) {
            // GREE app is installed.

            try {
                
                // Only the first signature of the GREE app is used.
                String anAppSignature = getGreeAppSignatures()[0].toCharsString();

                // An ACTION_SEND with a custom MIME type, limited by setPackage to
                // jp.talveren.android.app, carries this package's name and that app's signature;
                // any exception here, including one from the signature lookup, lands in the catch
                // below.
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.setType("GREEApp/SSOAuthRequest");
                intent.setPackage("jp.talveren.android.app");

                // only case of not having access token
                intent.putExtra("packagename", getPackageName());
                intent.putExtra("signature", anAppSignature);
                intent.putExtra("action", "getPermission");

                startActivity(intent);

            } catch (Exception e) {
                Log.d("SplashActivity_startApplication()", e.toString());
                // No reply will come: open the browser as without the platform app
                setNextActivityID(ACTIVITY_BROWSER);
                hasSSODialogClosed = true;
                return;
            }

            // The request was sent: hasSSODialogClosed stays false until unlockSSOWait is called.
            SplashActivity.setSSOWaitingHandler(mSSOHandler);

        } else if (Gree.getInstance().hasToken()){

            // Both outcomes open the browser; only the online one refreshes user info first.
            if (isNetworkConnectedBySystemFlag()) {
                Gree.getInstance().updateUserInfo(SplashActivity.this);
                // Open Browser
                setNextActivityID(ACTIVITY_BROWSER);
                hasSSODialogClosed = true;
            } else {
                // Open Browser(Offline Mode)
                setNextActivityID(ACTIVITY_BROWSER);
                hasSSODialogClosed = true;
            }

        } else {
            
            // Open Browser
            setNextActivityID(ACTIVITY_BROWSER);
            
            hasSSODialogClosed = true;
        }
    }

    /**
     * Splash Window Processing DON'T RUN onCreate Method directly. Use AsyncTask Class.
     */
    private final class FinishSplashTask extends AsyncTask<Activity, Void, Void> {
        /**
         * Runs off the main thread, so doProcessInSplash and startApplication, including their
         * startActivity call, run there too.
         */
        protected Void doInBackground(Activity... params) {
            try {
                long aStartTime = System.currentTimeMillis();

                doProcessInSplash();

                // Computed before the polling loops, so polling time is not subtracted: if
                // doProcessInSplash takes 300 ms, 1700 ms are slept after the loops however long
                // they waited.
                long aSleepTime = SPLASHWINDOW_PLAY_TIME - (System.currentTimeMillis() - aStartTime);

                if (getPackageName().equals("jp.talveren.android.app") == false) {

                    // The next screen may be chosen later on the main thread by mSSOHandler or the
                    // TokenRetriever callback.
                    while (mActivityNextID < ACTIVITY_BROWSER) {
                        Thread.sleep(100L);
                    }

                    // Released by unlockSSOWait or by a branch of startApplication that sends no
                    // request.
                    while (hasSSODialogClosed == false) {
                        Thread.sleep(100L);
                    }
                }
                if (aSleepTime > 0) {
                    Thread.sleep(aSleepTime);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Wait until the activity is started again, unless it is destroyed (e.g. recreated).
            synchronized (SplashActivity.this) {
                while (SplashActivity.this.isActive_ == false && SplashActivity.this.isDestroyed_ == false) {
                    try {
                        // wait releases the monitor so onStart, onStop and onDestroy can take it
                        // and notify; both flags are re-checked after each wake-up.
                        SplashActivity.this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread once doInBackground returns.
         */
        protected void onPostExecute(Void arg0) {
            // Browser Activity Launch, by the activity that is still there
            if (isDestroyed_ == false) {
                openNextActivity();
            }
        }
    }
}
