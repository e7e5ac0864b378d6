/*
 * Hosts the game surface and an ad banner in one FrameLayout, which getClientView hands to the
 * AppActivity base class. onCreate puts the game view in the frame, calls setLayout(0) to stack
 * the banner over it, then calls super.onCreate and installs a dialog handler that maps message
 * codes to onPause and onResume. The lifecycle callbacks set game.resume_flag and call the game's
 * pause methods, and onStop also zeroes every sound volume. sendScore stores an activity and a
 * score in fields, then posts a mood dialog that links to the app.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.Adlantis.Android.AdManager;
import jp.Adlantis.Android.AdlantisView;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.view.AppActivity;

public class PuyoFeverT_GREE extends AppActivity {
	
/**
 * Used for both dimensions of the game view and for the banner's width.
 */
private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	
	private FrameLayout layout = null;
	private SurfaceViewView game = null;
	private AdlantisView ad = null;
	private LinearLayout.LayoutParams lp = null;
    
	private Handler mHandler  = new Handler();

	private AppActivity appActivity = null;
	/**
	 * Starts at -1 so that the setLayout(0) call in onCreate is not skipped.
	 */
	private int now_layout = -1;
	private int allPoint = 0;

    /** 最初に呼ばれた時の処理 **/
    @Override
    public void onCreate(Bundle icicle) {
        // スクリーンオン
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // フルスクリーン
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // タイトル無し
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        layout = new FrameLayout(this);
        
        try{
        	// AdLantis SDK 初期化処理
    		AdManager.getInstance().setPublisherID("YOUR_ADLANTIS_PUBLISHER_ID");
    		ad = (AdlantisView)LayoutInflater.from(this).inflate(R.layout.main, null);
    		ad.setPublisherID("YOUR_ADLANTIS_PUBLISHER_ID");
        }catch(Exception e){};
        
        game = new SurfaceViewView(this);
        
        game.resume_flag = false;
        
        // The game view is added first, so it is child 0 and the banner becomes child 1, which is
        // the index that setLayout removes.
        layout.addView( game, createParam( FP, FP ) );
        
        // This runs before super.onCreate, but the banner is only inserted later, when the posted
        // task runs.
        setLayout( 0 );
        
        super.onCreate(icicle);
        
        
        try{
	        // Codes 1 and 3 both pause and codes 2 and 4 both resume; code 1 also sets game.open
	        // to true and code 2 sets game.close to false.
	        setDialogHandler(new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what){
					case 1:
						onPause();
			    		game.open = true;
						break;
					case 2:
						onResume();
			    		game.close = false;
						break;
					case 3:
						onPause();
						break;
					case 4:
						onResume();
						break;
					}					
				}
	        });
        }catch(Exception e){};
    }
    
    /**
     * A value of 0 adds the banner and any other value removes child 1; the call does nothing when
     * num equals the value last stored in now_layout.
     */
    void setLayout( int num ){
    	if( now_layout != num ){
	    	try{
	    		if( num == 0 ){
	    			// 広告の表示
	    			new Thread(new Runnable() {
	    	            public void run() {
	    	                mHandler.post(new Runnable() {
	    	                    public void run() {
	    	                    	if( lp == null ){
	    	                    		// Built once at a height of 32 dp in pixels; with a
	    	                    		// density of 2.0, (int)(32f*2.0) gives 64 px.
	    	                    		lp = createParam( FP, (int)(32f*getResources().getDisplayMetrics().density) );
	    	                    	}
	    	                    	layout.addView( ad, lp );
	    	                    }
	    	                });
	    	            }
	    	        }).start();
								}else{
									
	    			new Thread(new Runnable() {
	    	            public void run() {
	    	                mHandler.post(new Runnable() {
	    	                    public void run() {
	    	                    	layout.removeViewAt(1);
	    	                    }
	    	                });
	    	            }
	    	        }).start();
	    			
								}
	    		
	    		// Updated right away, before the posted view change has run.
	    		now_layout = num;
			}catch(Exception e){};
    	}
    }

    private LinearLayout.LayoutParams createParam(int width, int height) {
    	return new LinearLayout.LayoutParams(width, height);
    }
    /** アクティビティ起動時の処理 **/
    @Override
    public void onStart() {
        super.onStart();
        
    	try{
	        if (game!=null) {
	        	game.resume_flag = false;
	        }	
    	}catch(Exception e){};
    }
    
    /** ポーズの処理 **/
    @Override
    public void onPause() {
        super.onPause();
        
        try{
        	if (game!=null) {
        		// onStop repeats these two steps and then also mutes sound.
        		game.resume_flag = true;
        		game.InitGamePause( 1 );
        	}
        }catch(Exception e){};
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        try{
        	if (game!=null) {
	        	// Resuming calls IntoGamePause before clearing resume_flag, which is the reverse
	        	// of the order used in onPause.
	        	game.IntoGamePause();
	        	game.resume_flag = false;	
        	}
        }catch(Exception e){};
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        try{
        	if (game!=null) {
	        	game.resume_flag = true;
	        	game.InitGamePause( 1 );
	        	// Volumes are only zeroed when the game has created wSound.
	        	if( game.wSound != null ){
		        	game.wSound.setBGMVolume( 0 );
		        	game.wSound.setSEVolume( 0 );
                    game.wSound.setVoiceVolume( 0 );
	        	}
        	}	
        }catch(Exception e){};
    }
    
    @Override
	protected View getClientView() {
		// Returns null if it is called before onCreate has built the frame.
		return layout;
	}
    
    
    // スコアの対応
    public void sendScore( AppActivity app_ativity, int all_point ){
    	// Activityの取得
    	appActivity = app_ativity;
    	allPoint = all_point;
    	
    	try{
   			// appActivity and allPoint are read when the post runs, so a second call before then replaces both.
   			new Thread(new Runnable() {
   	            public void run() {
   	                mHandler.post(new Runnable() {
   	                    public void run() {
							if( appActivity != null ){
									Gree gree = Gree.getInstance();
										
										// The reply handler ignores every message code.
										gree.getUserAvatarUrlSelfAsync(new Handler() {
										    @Override
										    public void handleMessage(Message msg) {
									      		switch(msg.what) {
									      		case 0:
									      			break;
									      		default:
									      			break;
									      		}
										    }
										});
										
										// With allPoint = 1200, the text ends in "で1200点をとったよ！" after
										// the app link.
										String desc = "<a href=\"" + gree.getApplicationURL() + "\">" + gree.getApplicationFullName() + "</a>で"+ allPoint +"点をとったよ！";
										// The icon is decoded from the resources of the activity
										// that was passed in, not from this one.
										appActivity.showMoodDialog( desc, true, BitmapFactory.decodeResource( appActivity.getResources(), R.drawable.icon ) );
		                        }
   	                    }
   	                });
   	            }
   	        }).start();
    	}catch(Exception e){};
	}
    
    
    // キーイベントの対応
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean ret = false;
	    // The Back key opens the browser activity and returns false, so the key is never handed to
	    // super; other keys use the base result.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	// サブブラウザの表示
	    	try{
	    		startBrowserActivity();
	    	}catch(Exception e){};
	    } else {
	    	ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	
	
	@Override
	public void finish() {
		try{
			super.finish();
		}catch(Exception e){};
	}
}
