/*
 * Hosts the Unity player inside a native activity and exposes static bridge methods that the game
 * calls to buy items, read prices, send tracking events, open web pages, set alarms and read
 * device info. Every static bridge reaches the live instance through mMainActivity, which onCreate
 * sets, so none may run before onCreate. Indicator and tracking requests are posted as messages to
 * the static handler mh, which shows or dismisses the progress dialog or submits tracking requests
 * to a thread pool. A purchase runs InAppBuyItem_U, then launchPurchaseFlow, then
 * mPurchaseFinishedListener, then consumeAsync, then SendConsumeResult. Each step sets
 * purchaseState, which the game polls through GetPurchaseState before reading GetPurchaseData.
 */
package kr.co.ellevia.StoryOfSea;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FishingMainActivity extends NativeActivity {

	// ##########################################################################
	// 여기에 배포시 다음의 빌드코드 선언해야 합니다.
	// BUILD_DEV = Dev 용 빌드시
	// BUILD_QA = QA 용 빌드시
	// BUILD_LIVE = Live 용 빌드시
	public static final int BuildKInd = FishingMainActivity.BUILD_DEV;
	// ##########################################################################
	
	public static final boolean		TEST_IAP			= false; // 리얼인앱을 사용
	/**
	 * Possible values of BuildKInd, which the game reads through getBuildKind.
	 */
	public static final int			BUILD_DEV			= 0;
	public static final int			BUILD_QA			= 1;
	public static final int			BUILD_LIVE			= 2;

	  /**
	   * Created in onCreate and used by every lifecycle and input override, so none of those may
	   * run before onCreate.
	   */
	  protected UnityPlayer           mUnityPlayer;
	  /**
	   * True from the start of onCreate until the end of onDestroy.
	   */
	  public static boolean IsRunningApp = false;
	 
	/**
	 * Set in onCreate; every static bridge method dereferences it.
	 */
	public static FishingMainActivity mMainActivity;
	static final String LOG_TAG = "UnityAndroid";
	
	public New_NetworkMgr netMgr;
	public int userIndex;
	public String faceBookID = "-1";
	public String idfa = "-1";
	public static String strMacAddress = "";	
	
//-------------------------------------------------------
// version settings
//-------------------------------------------------------
	private static final double	CLIENT_VERSION = 1.0;
	/**
	 * Version as an integer in hundredths: 100 * 1.0 gives 100.
	 */
	public int gameVersion =(int)(100 * CLIENT_VERSION);
    public int gameID = 1000000;
    public static String PhoneNumber;
    
    /**
     * The "what" codes for messages posted to mh; each value must stay distinct because mh's
     * switch dispatches on it.
     */
    private static final int MESSAGE_LoadingON = 4;
	private static final int MESSAGE_LoadingOFF = 5;
	
	private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Tracking message codes; handleMessage maps them to the event types install, visit, user and
	 * purchase.
	 */
	private static final int MESSAGE_NanTracking_install = 9;
	private static final int MESSAGE_NanTracking_visit = 10;
	private static final int MESSAGE_NanTracking_user = 11;
	private static final int MESSAGE_NanTracking_purchase = 12;
	
	// Trialpay section start
	private static final int MESSAGE_TrialPayInit = 6;
	private static final int MESSAGE_TrialPayEvent = 7;
	private static final int MESSAGE_TrialPayGetBucksCheck = 8;
	// Trialpay section end
	
	// PlayHaven section start
	private static final int MESSAGE_PlayHavenEvent = 13;
	// PlayHaven section end
	
	// NowPlay section start
	private static final int MESSAGE_ConnectNowPlay = 14;
	private static final int MESSAGE_NowPlayMission = 15;
	private static final int MESSAGE_ScanBeacon = 16;
	private static final int MESSAGE_CompleteNowPlayMission = 17;
	private static final int MESSAGE_ShowNowPlayFloating = 18;
	private static final int MESSAGE_DisConnectNowPlay = 19;
	public boolean m_bIsConnectNowPlay;
	public boolean m_bIsPlayingIndicate;
	public boolean m_bIsPlayingIndicate_pause;
	public String  m_strNowPlayUserID;
	public int  m_iNowPlayMissionNum;
	public int  m_iNowPlayCurrentMissionNum;
	// NowPlay section end
	
	static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8f3dHH42zIDqI1/JCnlOfIl"
			+ "d/y0p391oMPyXxPn9oHmL1XQGTinQSRqgGQRgdgN9xUsv2ktjnQ1SNFZGI9SvEoyJgHAhT1Ja"
			+ "/XF4xQ+9myYrPo3EUSbEIdjutpx2O0FGHGRntgOYLsJZIhSdvByN6DjaaxURLxae4KBpeHQ6"
			+ "QfybRIc7zhdtFRqQ+s+EUx10TzMlUCZj++fZU73P8SS843m7cDkTCm+HaqcIWEahzjlCdDrz"
			+ "1KvERdmuEgTtIZ2eUzH23npBsGKWHAY22DyMHvpbDQ5IWQBDcKc0wzW+5UjyE0bPFHxEjMtQ"
			+ "T/kOBH3DJSrhqT8zUjiioGKhRsgwLwIDAQAB";

	// 결제 진행 창
	private static MyProgressDialog resumeDlg = null;

	/**
	 * Returned unchanged by getHeaderDeviceName.
	 */
	private static final String strDeviceName = "ADM";

	/**
	 * The game passes an index into this array to InAppBuyItem_U and getItemPrice, so its order
	 * must match p_price and product_price entry for entry.
	 */
	public static final String[] product_id = { "n9n9_100bucks", "n9n9_200bucks", "n9n9_600bucks",
		"n9n9_1000bucks", "n9n9_2000bucks", "n9n9_membership30", "n9n9_membership7", "n9n9_specialpack"}; // 실제

	/**
	 * Fallback display prices that getItemPrice returns until a successful inventory query fills
	 * itemPrice.
	 */
	private static final String[] p_price = { "$4.99", "$9.99", "$29.99", "$49.99", "$99.99", "$19.99", "$4.99", "$29.99"};
	private static final double[] product_price = { 4.99, 9.99, 29.99, 49.99, 99.99, 19.99, 4.99, 29.99};
	/**
	 * Null until the inventory query succeeds, then holds one localized price string per
	 * product_id entry.
	 */
	private static String[] itemPrice;

	/**
	 * Created in InAppInit_U, disposed of and cleared in onDestroy.
	 */
	private IabHelper mHelper;

	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult hands only this code to the
	 * billing helper.
	 */
	static final int RC_REQUEST = 10001; // various within-app requests

	/**
	 * Copies of the last purchase's original JSON and signature, with their lengths, written by
	 * SendConsumeResult and read by GetPurchaseData.
	 */
	public String purData;
	public int purLen;
	/**
	 * Index of the item being bought, stored by InAppBuyItem_U so GetPurchaseData can report its
	 * SKU.
	 */
	public int purchaseItem;
	public String purchasePayload;
	/**
	 * Purchase progress code polled by the game: 0 while pending, 3 once a purchase has been
	 * recorded, 4 or 6 on failure paths.
	 */
	public int purchaseState;
	public String sigData;
	public String signData;
	public int signLen;
	
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else so the running flag is already true while initialization
		// proceeds.
		IsRunningApp = true;

		// Window features must be requested before content is set; super.onCreate of the native
		// activity already touches the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		 
		Log.d(LOG_TAG, "-- NakguNakgu Start --");

		// Assigned before UnityPlayer is created, so static bridges called during player start-up
		// reach this instance.
		mMainActivity = this;

			// Releases the window surface that the native activity would otherwise own, so the
			// Unity player view can draw into it.
			getWindow().takeSurface(null);
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
			getWindow().setFormat(PixelFormat.RGB_565);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mUnityPlayer = new UnityPlayer(this);
			// The player's setting defaults to true, so the status bar is hidden unless the
			// setting says otherwise.
			if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			   getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                          WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// GLES mode comes from the player's settings and defaults to 1; 8888 true colour is
			// turned off.
			int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
			boolean trueColor8888 = false;
			mUnityPlayer.init(glesMode, trueColor8888);

			View playerView = mUnityPlayer.getView();
			// The Unity view becomes the whole content, and it takes focus so key events reach it.
			setContentView(playerView);
			playerView.requestFocus();
			
			TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// The line number can be null, for example when no SIM or number is present; "-1" then
			// stands in for it so PhoneNumber is never null.
			String mPhoneNumber = tMgr.getLine1Number();
			if(mPhoneNumber == null)
				mPhoneNumber = "-1";
			PhoneNumber = mPhoneNumber;
		
		// Billing setup starts here and completes asynchronously, so prices and purchases are not
		// ready right after onCreate returns.
		InAppInit_U(publicKey, true);
		
		netMgr = new New_NetworkMgr(this);
		
	  Log.d("AppsFlyerUnity", "onCreate called!");
	  try {
	   // The tracking key is read from the manifest's meta-data. A failure to read it is logged
	   // and does not stop start-up.
	   ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	   Bundle bundle = ai.metaData;
	 
	   if (bundle != null) {
	    Object afDevKeyVal = bundle.get("AppsFlyerDevKey");
	 
	    if (afDevKeyVal == null) {
	     Log.d("AppsFlyerUnity", "AppsFlyer dev key missing, please set in in the menifest file.");
	    } else {
	     // Manifest meta-data may be parsed as a number when the key looks numeric, so it is
	     // turned into a String before use.
	     if (!(afDevKeyVal instanceof java.lang.String)) {
	      afDevKeyVal = String.valueOf(afDevKeyVal);
	     }
	       AppsFlyerLib.setAppsFlyerKey((String) afDevKeyVal);
	       Log.d("AppsFlyerUnity", "AppsFlyer dev key set");
	       // Call register the conversion listener
	       AppsFlyerLib.registerConversionListener(this, new AppsFlyerConversionListener() {
	        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
	            Log.i("AppsFlyerUnity", "getting conversion data: " + conversionData.toString());
	            UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "didReceiveConversionData", new JSONObject(conversionData).toString());
	        }
	        public void onInstallConversionFailure(String errorMessage) {
	            Log.i("AppsFlyerUnity", "error getting conversion data: " + errorMessage);
	            UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "didReceiveConversionDataWithError", errorMessage);
	        }
	            public void onAppOpenAttribution(Map<String, String> attributionData) {}
	            public void onAttributionFailure(String errorMessage) {}
	       });
	       // Purchase validation outcomes are forwarded to the same Unity object as "true"/"false"
	       // or as an error string.
	       AppsFlyerLib.registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
	        public void onValidateInApp(Boolean success) {
	            Log.i("AppsFlyerUnity", "onValidateInApp called = " + success);
	            UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "onInAppBillingSuccess", success.toString());
	        }
	        public void onValidateInAppFailure(String error) {
	            Log.i("AppsFlyerUnity", "onValidateInAppFailure called "+ error);
	            UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "onInAppBillingFailure", error);
	        }
	     });    
	    }
	   }
	  } catch (Exception exception) {
	    Log.d("AppsFlyerUnity", "Could not fetch devkey " + exception.getMessage());
	  }
	  // Runs even when the key was missing or unreadable.
	  AppsFlyerLib.sendTracking(this);
	  
	  m_bIsConnectNowPlay = false;
	}
	
	
	/**
	 * Computes a SHA digest of each signing certificate without storing or returning anything; any
	 * exception is swallowed.
	 */
	public static void checkAppSignature(Context context)
	{

	    try
	    {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

	        // hashes are computed but not used
	        for (Signature signature : packageInfo.signatures)
	        {
	            signature.toByteArray();
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        }
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Returns the Base64 form of the SHA digest of the first signing certificate only.
	 * Base64.DEFAULT ends the text with a newline, so callers comparing it must allow for that.
	 * Returns an empty string when there are no signatures or any step throws.
	 */
	public static String getAppSignature() {

	    try
	    {
	        PackageInfo packageInfo = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature[] signature = packageInfo.signatures;
	        if (signature.length==0)
	            return "";
	        
	        MessageDigest md = MessageDigest.getInstance("SHA");

	        
	        md.update(signature[0].toByteArray());
	        
	        return Base64.encodeToString(md.digest(), Base64.DEFAULT).toString();
	    } catch (Exception e) {
	    }
	    
	    return "";
	}
	
	@Override
	protected void onDestroy() {
		// The Unity player is shut down before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
		Log.d(LOG_TAG, "Destroying helper.");

		// Disposing of the helper releases its billing service connection; clearing the field
		// prevents reuse after destroy.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		
		IsRunningApp = false;
	}

	@Override
	protected void onPause() {
		// Remembers whether the loading indicator was showing, so onResume can bring it back after
		// the dialog is dismissed here.
		m_bIsPlayingIndicate_pause = m_bIsPlayingIndicate;
		if( m_bIsPlayingIndicate)
			_StopIndicatorAn();
		
		Log.d(LOG_TAG,"onPause()");
		super.onPause();
		mUnityPlayer.pause();
		 
	}
	
	@Override
	protected void onResume() {
		Log.d(LOG_TAG,"onResume()");
		super.onResume();

		mUnityPlayer.resume();
		// Restores the indicator only if it was showing when the activity paused.
		if( m_bIsPlayingIndicate_pause)
			_StartIndicatorAn();
	}

	

    // Pass any configuration change to the player
    @Override public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      mUnityPlayer.configurationChanged(newConfig);
    }
 
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      mUnityPlayer.windowFocusChanged(hasFocus);
    }
 
    /**
     * Multi-key events go straight to Unity; all other events go through the normal dispatch,
     * which ends in the onKeyUp and onKeyDown overrides that inject them into Unity.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event) : super.dispatchKeyEvent(event); }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    /*API12*/ public boolean onGenericMotionEvent(MotionEvent event)  {return mUnityPlayer.injectEvent(event); }
//----------------------------------------------------------------------------------------------	
	public static void SendAndroidUserIndexAn(int uIndex, String strMac) {

		Log.d(LOG_TAG, "SetUserIndex = " + uIndex);
		mMainActivity.userIndex = uIndex;
		mMainActivity.idfa = strMac;
	}

	public static void SetFBID(String fbID) {
		Log.d(LOG_TAG, "FaceBookID = " + fbID);
		mMainActivity.faceBookID = fbID;
	}
	
	/**
	 * Only raises the flag and posts a message; mh creates the dialog itself when it handles
	 * MESSAGE_LoadingON.
	 */
	public static void _StartIndicatorAn() {

		Log.d("Unity", "_StartIndicatorAn-------------android");
		mMainActivity.m_bIsPlayingIndicate = true;
		Message msg = Message.obtain();
		msg.what = MESSAGE_LoadingON;
		mh.sendMessage(msg);
		
	}

	/**
	 * Clears the flag first, so a later onPause does not think the indicator is still up.
	 */
	public static void _StopIndicatorAn() {

		Log.d("Unity", "_StopIndicatorAn-------------android");
		mMainActivity.m_bIsPlayingIndicate = false;
		Message msg = Message.obtain();
		msg.what = MESSAGE_LoadingOFF;
		mh.sendMessage(msg);
		
	}
	
	/**
	 * One query parameter with one or more values: a single value becomes name=value, while
	 * several become name[0]=a&name[1]=b.
	 */
	public static class NanigansEventParameter {
		private final String name;
		private final String[] value;
		public NanigansEventParameter(String name, String... value) {
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * A cached pool, so each tracking request runs on a reused or new background thread and never
	 * blocks the caller.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();
	
	// **************************************************************************************
	
	public static Future<String> trackNanigansEvent(final String uid, final String type, final String name, final String value) {
		// Wraps a single value as a parameter named "value".
		return trackNanigansEvent(uid, type, name, new NanigansEventParameter("value", value));
	}
	
	// **************************************************************************************

	public static Future<String> trackNanigansEvent(final String uid, final String type, final String name, final NanigansEventParameter... eventParameter) {
		class RequestCallable implements Callable<String> {
			
			private final Context context;
			RequestCallable(Context context) {
				this.context = context;
			}
			
			public String call() throws Exception {
				// fetch android id
				String androidId = null;
				try {
					androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// fetch device id
				String deviceId = null;
				try {
					// The device id is read only when READ_PHONE_STATE is granted.
					if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					}
				} catch (Exception e) {}
				// fetch timezone
				String timezone = null;
				try {
					timezone = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);
				} catch (Exception e) {}
				// fetch nan hash
				SharedPreferences settings = context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
				String nanHash = settings.getString("nan_hash", null);
				if (nanHash == null) {
					nanHash = UUID.randomUUID().toString().replaceAll("-", "");
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("nan_hash", nanHash);
					editor.commit();
				}
				// required params
				if (type == null || type.trim().length() == 0) {
					System.out.println("TRACK EVENT ERROR: type required");
					return null;
				}
				if (name == null || name.trim().length() == 0) {
					System.out.println("TRACK EVENT ERROR: name required");
					return null;
				}
				// fetch fb attribution id
				String attributionId = null;
				// The attribution id is looked up only for install and visit events; a missing
				// provider or an empty row just leaves it out.
				if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
					try {
						Cursor c = mMainActivity.getContentResolver().query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"), new String[] { "aid" }, null, null, null);
						if (c != null && c.moveToFirst()) {
							attributionId = c.getString(c.getColumnIndex("aid"));
							if (attributionId == null || attributionId.trim().length() == 0) {
								System.out.println("TRACK EVENT : attribution is null/empty?!");
							}
						} else {
							System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
						}
						if (c != null) c.close();
					} catch (Exception e) {
						System.out.println("Error getting FB attribution id!");
						e.printStackTrace();
					}
				}
				// combine
				List<NanigansEventParameter> parameters = new ArrayList<NanigansEventParameter>((eventParameter == null ? 0 : eventParameter.length) + 6);
				// Caller parameters with a null name or null values are dropped. If any kept
				// parameter is named "unique", no random "unique" value is added.
				boolean uniqueSeen = false;
				if (eventParameter != null) {
					for (NanigansEventParameter currParam : eventParameter) {
						if (currParam != null && currParam.name != null && currParam.value != null) {
							parameters.add(currParam);
							if (!uniqueSeen) {
								uniqueSeen = currParam.name.equals("unique");
							}
						}
					}
				}
				if (!uniqueSeen) {
					parameters.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
				}
				if (androidId != null) {
					parameters.add(new NanigansEventParameter("nan_aid", androidId));
				}
				if (deviceId != null) {
					parameters.add(new NanigansEventParameter("nan_did", deviceId));
				}
				if (timezone != null) {
					parameters.add(new NanigansEventParameter("nan_tz", timezone));
				}
				// Parameters are appended in a fixed order, which decides their order in the query
				// string.
				parameters.add(new NanigansEventParameter("nan_os", Integer.toString(Build.VERSION.SDK_INT)));
				parameters.add(new NanigansEventParameter("nan_dt", "and"));
				parameters.add(new NanigansEventParameter("type", type));
				parameters.add(new NanigansEventParameter("fb_app_id", FB_APP_ID));
				if (attributionId != null) {
					parameters.add(new NanigansEventParameter("fb_attr_id", attributionId));
				}
				if (uid != null) {
					parameters.add(new NanigansEventParameter("user_id", uid));
				}
				parameters.add(new NanigansEventParameter("name", name));
				parameters.add(new NanigansEventParameter("nan_hash", nanHash));
				parameters.add(new NanigansEventParameter("avers", Double.toString(1.0)));
				// send
				InputStream is = null;
				ByteArrayOutputStream baos = null;
				try {
					// Stays null until the first valid parameter. The first one starts from the
					// base URL, taken from the system property storyofsea.tracking.url or its
					// default that already ends in '?'. Each later one is prefixed with '&', as in
					// base?unique=ab12&nan_os=19&type=install.
					StringBuilder address = null;
					for (NanigansEventParameter param : parameters) {
						if (param != null && param.name != null && param.value != null) {
							if (address == null) {
								address = new StringBuilder(System.getProperty("storyofsea.tracking.url", "https://api.nanigans.com/mobile.php?"));
							} else {
								address.append("&");
							}
							// Values are URL-encoded as UTF-8; spaces, for example, become '+'.
							if (param.value.length == 1) {
								address.append(param.name).append("=").append(URLEncoder.encode(param.value[0], "UTF-8"));
							} else {
								for (int valueIndex = 0; valueIndex < param.value.length; valueIndex++) {
									if (valueIndex != 0) {
										address.append("&");
									}
									address.append(param.name).append("[").append(valueIndex).append("]=").append(URLEncoder.encode(param.value[valueIndex], "UTF-8"));
								}
							}
						}
					}
					is = new URL(address.toString()).openStream();
					{
						baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int read;
						while ((read = is.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
						System.out.println("TRACK EVENT REQUEST " + address.toString() + ",RESPONSE: " + baos.toString("UTF-8"));
						// The request URL, not the response body, becomes the Future's result.
						return address.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {}
						if (baos != null) {
							try {
								baos.close();
							} catch (Exception e) {}
						}
					}
				}
			}
			
		}
		// The activity is passed as the Context for the preferences and system lookups made on the
		// worker thread.
		return executorService.submit(new RequestCallable(mMainActivity));
	}
	

	/**
	 * Tracking bridges only post a message, and the request itself is started from mh.
	 */
	public static void _NanTracking_FirstAppOpensAn(final String userIndex) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_NanTracking_install;
		msg.obj = userIndex;
		mh.sendMessage(msg);
	}
	
	public static void _NanTracking_AppOpenAn(final String userIndex) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_NanTracking_visit;
		msg.obj = userIndex;
		mh.sendMessage(msg);
	}
	
	public static void _NanTracking_TutorialCompleteAn(final String userIndex) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_NanTracking_user;
		msg.obj = userIndex;
		mh.sendMessage(msg);
	}
	
	/**
	 * User index and pack name travel as one "index|name" string, and the price in cents travels
	 * in arg1. For example, user 12 buying n9n9_100bucks for 499 cents gives obj
	 * "12|n9n9_100bucks" and arg1 499.
	 */
	public static void _NanTracking_PurchaseAn(final String userIndex, final String iap_pack_name, final int cents) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_NanTracking_purchase;
		msg.obj = userIndex+"|"+iap_pack_name;
		msg.arg1 = cents;
		mh.sendMessage(msg);
	}
//----------------------------------------------------------------------------------------------	
	public static void _TrialpayInit(final String macAddress) {
		// The address is stored before the message is posted.
		strMacAddress = macAddress;
		
		Message msg = Message.obtain();
		msg.what = MESSAGE_TrialPayInit;
		mh.sendMessage(msg);
	}
	
	public static void _TrialpayEventAn() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_TrialPayEvent;
		mh.sendMessage(msg);
	}
	
	public static void _TrypayEventGetBucksCheck() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_TrialPayGetBucksCheck;
		mh.sendMessage(msg);
	}
	
//----------------------------------------------------------------------------------------------	
	public static void _PlayHavenEventAn(final int kind) {
		String placement = "";
		switch (kind) {
			case 0:
				placement = "mission_complete";
				
				break;
			case 1:
				placement = "more_games";
				
				break;
			case 2:
				placement = "game_launch";
				
				break;
			default:
				break;
		}
		
		Message msg = Message.obtain();
		msg.what = MESSAGE_PlayHavenEvent;
		msg.arg1 = kind;
		msg.obj = placement;
		mh.sendMessage(msg);
	}
//----------------------------------------------------------------------------------------------

	public static Handler mh = new Handler() {
		public void handleMessage(Message msg) {
			
		switch (msg.what) {
		case MESSAGE_LoadingON:
			// The dialog is kept in resumeDlg so the matching MESSAGE_LoadingOFF can dismiss it.
			resumeDlg = MyProgressDialog.show(mMainActivity, "", "", true, false, null);
			break;
		case MESSAGE_LoadingOFF:
			// Requires an earlier MESSAGE_LoadingON; resumeDlg is null until one has been handled.
			resumeDlg.dismiss();
			break;
	// NanTracking section --------------------------------------------------------------------------------------	
	case MESSAGE_NanTracking_install:
		// The returned Future is not kept, so the request finishes in the background and its
		// result is not checked.
		trackNanigansEvent(String.valueOf(msg.obj), "install", "main");
		break;
	case MESSAGE_NanTracking_visit:
		trackNanigansEvent(String.valueOf(msg.obj), "visit", "dau");
		break;
	case MESSAGE_NanTracking_user:
		trackNanigansEvent(String.valueOf(msg.obj), "user", "tutorial");
		break;
	case MESSAGE_NanTracking_purchase:
		// msg.obj = "userIndex|iap_pack_name"
		String[] temp = String.valueOf(msg.obj).split("\\|", -1);
		// The split limit of -1 keeps empty fields, so "12|" still yields two entries. A pack name
		// that itself contains '|' is cut at its first '|'. The cents value is sent as the event's
		// "value" parameter.
		trackNanigansEvent(temp[0], "purchase", temp[1], String.valueOf(msg.arg1));
		break;
	default:
		break;
	}
	
    }
	};

	// ----------------- InAPP -----
	public void InAppInit_U(String strPublicKey, boolean bDebug) {

		Log.d(LOG_TAG, "Creating IAB helper bDebug = " + bDebug);
		mHelper = new IabHelper(this, strPublicKey);

		if (bDebug)
			mHelper.enableDebugLogging(true, "IAB");

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				boolean bInit = result.isSuccess();
				Log.d(LOG_TAG, "IAB Init " +  bInit + result.getMessage());

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.

				if (bInit) {
					Log.d(LOG_TAG, "Querying inventory.");
					List<String> moreSkus = Arrays.asList(product_id);

					mHelper.queryInventoryAsync(true, moreSkus,
							mGotInventoryListener);
				}
				purchaseState = 0;
			}
		});
	}
	
	//---------------------------------------------------
 	// 마켓 인벤토리 쿼리
 	//---------------------------------------------------
 	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
 		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
 			if (!result.isFailure()) {//성공적으로 쿼리 처리했을 경우
 				List<String> inappList = inventory.getAllOwnedSkus("inapp");

 				Log.d(LOG_TAG, "Inapp List size : " + inappList.size());

 				for (String inappSku : inappList) {
 					Purchase purchase = inventory.getPurchase(inappSku);
 					Log.d(LOG_TAG, "Consumeing ... " + inappSku);
 					
 					// ㄴ purchase :  구매 정보
 					// ㄴ mConsumeFinishedListener : 구매 아이템 소모 결과 콜백
 					
 					mHelper.consumeAsync(purchase, mConsumeFinishedListener); 
 				}
 				
 				// Assumes the store returned details for every product_id; getSkuDetails would
 				// return null for an unknown SKU.
 				itemPrice = new String[product_id.length];
 				for (int i = 0; i < itemPrice.length; i++) {

 					String temp = inventory.getSkuDetails(product_id[i]).getPrice();
 					// For won prices, the digits are taken with commas and dots removed,
 					// multiplied by 1.1 and truncated. For example, "₩1,100" becomes 1100, then
 					// 1210.0, then "₩ 1,210".
 					if(temp.substring(0, 1).equals("₩")){
 						// KRW prices are shown with 10% added
 						int iPrice = (int)(Integer.parseInt(temp.substring(1).replaceAll(",", "").replaceAll("[.]", ""))*1.1f);
 						itemPrice[i] = String.valueOf(temp.charAt(0))+" "+String.format("%,d", iPrice);												
 						NumberFormat fmt1 = NumberFormat.getNumberInstance();
	 					String Test = fmt1.format(iPrice);
 	 					Log.d(LOG_TAG, "@@@@@@@@@@@@@@@@@@@ : "+Test);	
 					}else{				
 						// Other currencies keep their amount but gain a space after the first
 						// character, so "$4.99" becomes "$ 4.99".
 						itemPrice[i] = String.valueOf(temp.charAt(0))+" "+temp.substring(1);
 					}
 				}

 				inventory.getSkuDetails("aaa");

 				Log.d(LOG_TAG, "Query inventory was successful.");

			} else {//쿼리 처리 실패했을 경우
				Log.d(LOG_TAG, "Failed to query inventory: " + result);
				// Called with a null purchase, so only Result is written and purchaseState is left
				// unchanged.
				SendConsumeResult(null, result);
			}
		}
	};

	//---------------------------------------------------
	// 쿼리 이후 소모 콜백
 	//---------------------------------------------------
 	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
 		public void onConsumeFinished(Purchase purchase, IabResult result) {
 			Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
 			
 			SendConsumeResult(purchase, result);
 		}
 	};
 	
 	//---------------------------------------------------
 	//구매 결과 콜백
 	//---------------------------------------------------
 	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
 		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
 			Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

 			Log.d(LOG_TAG, "IabResult Rsponse: " + result.getResponse());
 			if (purchase != null) {
 				if (result.isFailure()) {
 	 				Log.d(LOG_TAG, "Error purchasing: " + result);
 	 				purchaseState = 4;
 	 				_StopIndicatorAn();
 	 			}else if (!verifyDeveloperPayload(purchase)) {
 	 				Log.d(LOG_TAG, "Error purchasing. Authenticity verification failed.");
 	 				purchaseState = 4;
 	 				_StopIndicatorAn();
 	 			}else{
 	 				Log.d(LOG_TAG, "purchase success.");
 	 				// The indicator stays up here; GetPurchaseState hides it once the state
 	 				// becomes positive.
 	 				mHelper.consumeAsync(purchase, mConsumeFinishedListener); 
	 			}
			}else{
				if(result.getResponse()==-1005)
					purchaseState = 6;
				else
					purchaseState = 4;
				
				_StopIndicatorAn();
			}
 		
 			Log.d(LOG_TAG, "change purchaseState : " + purchaseState);
 		}
 	};
 	
 	//----------------------------------------
 	//구매 결과처리할때 검증용 텍스트 추출
 	//----------------------------------------
 	protected void SendConsumeResult(Purchase purchase, IabResult result) {
 		JSONObject jsonObj = new JSONObject();
 		try {
 			Log.d(LOG_TAG, "SendConsumeResult. Purchase: " + purchase + ", result: " + result);
 			jsonObj.put("Result", result.getResponse());

 			if (purchase != null) {//구매 성공시 검증에 필요한 값들을 저장한다.
 				jsonObj.put("OrderId", purchase.getOrderId());
 				jsonObj.put("Sku", purchase.getSku());
 				jsonObj.put("purchaseData", purchase.getOriginalJson());
				jsonObj.put("signature", purchase.getSignature());
				
				purLen = purchase.getOriginalJson().length();
				purData = purchase.getOriginalJson();
				signLen = purchase.getSignature().length();
				signData = purchase.getSignature();
				purchaseState = 3;
 			}
 		} catch (Exception ex) {
 			ex.printStackTrace();
 		}
 	}
 	
 	//---------------------------------------------------
 	// 구매 요청 페이지 종료후 호출
 	//---------------------------------------------------
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
 		if (requestCode == RC_REQUEST) {
 			// Returns whether the helper consumed the result; only then is the purchase listener
 			// called.
 			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
 				super.onActivityResult(requestCode, resultCode, data);
 			} else {
 				Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
 			}
 		} 
 	}
 	
 	//---------------------------------------------------
 	// request inapp purchase api
 	//---------------------------------------------------
 	@SuppressLint("DefaultLocale")
 	public void InAppBuyItem(final String strItemId) { // inapp 진입점

 		purchaseState = 0;

 		runOnUiThread(new Runnable() {
 			public void run() {
 				String payload = "";

 				/*
 				 * TODO: for security, generate your payload here for
 				 * verification. See the comments on verifyDeveloperPayload()
 				 * for more info. Since this is a SAMPLE, we just use an empty
 				 * string, but on a production app you should carefully generate
 				 * this.
 				 */
 				
 				String realItemCode = strItemId.toLowerCase();
 				mHelper.launchPurchaseFlow(
 					mMainActivity,
 					realItemCode,
 					RC_REQUEST, mPurchaseFinishedListener, payload);
 				Log.d(LOG_TAG, "InAppBuyItem_U " + realItemCode);
 			}
 		});

 	}
 	
 	boolean verifyDeveloperPayload(Purchase p) {
 		return true;

 		/*
 		 * TODO: verify that the developer payload of the purchase is correct.
 		 * It will be the same one that you sent when initiating the purchase.
 		 * 
 		 * WARNING: Locally generating a random string when starting a purchase
 		 * and verifying it here might seem like a good approach, but this will
 		 * fail in the case where the user purchases an item on one device and
 		 * then uses your app on a different device, because on the other device
 		 * you will not have access to the random string you originally
 		 * generated.
 		 * 
 		 * So a good developer payload has these characteristics: 1. If two
 		 * different users purchase an item, the payload is different between
 		 * them, so that one user's purchase can't be replayed to another user.
 		 * 
 		 * 2. The payload must be such that you can verify it even when the app
 		 * wasn't the one who initiated the purchase flow (so that items
 		 * purchased by the user on one device work on other devices owned by
 		 * the user).
 		 * 
 		 * Using your own server to store and verify developer payloads across
 		 * app installations is recommended.
 		 */
 	}
 	
 	/**
 	 * itemIndex must lie within product_id; it is stored before the purchase flow starts so
 	 * GetPurchaseData can name the SKU.
 	 */
 	public static void InAppBuyItem_U(int itemIndex) { // Unity Call
 		mMainActivity.purchaseItem = itemIndex;
 		mMainActivity.InAppBuyItem(product_id[itemIndex]);
 	}

 	/**
 	 * Polled by the game; any positive state also posts a request to hide the indicator.
 	 */
 	public static int GetPurchaseState() {

 		Log.d(LOG_TAG, "Purchase State = " + mMainActivity.purchaseState);
 		
 		if (mMainActivity.purchaseState > 0)
 			_StopIndicatorAn();
 		return mMainActivity.purchaseState;
 	}

 	/**
 	 * Returns the SKU, the purchase JSON and the signature. The last two are null until some
 	 * purchase has been recorded.
 	 */
 	public static String[] GetPurchaseData() {

 		String[] ret = {product_id[mMainActivity.purchaseItem], mMainActivity.purData, mMainActivity.signData};

 		return ret;
 	}
 	
 	/**
 	 * num uses the same indexing as product_id; the fallback USD string is used until the
 	 * inventory query has filled itemPrice.
 	 */
 	public static String getItemPrice(int num) {
 		if(itemPrice == null) {
 			return p_price[num];
 		} else {
 			return itemPrice[num];
 		}
 	}

 	public static FishingMainActivity getRootActivity() {
        return mMainActivity;
    }
 	/**
 	 * Values are passed through to sendAlarmData unchanged.
 	 */
 	public static void setAlarm(int id, int time, String msg) {

 		Log.d("Unity", "setAlarm >> time["+time+"] msg["+msg+"]");
		mMainActivity.sendAlarmData(id, time, msg);
 	}
 	
 	private void sendAlarmData(int id, int time, String msg) {
		// An explicit broadcast to AlarmBroadCastReceiver carries id, time and msg as extras; the
		// receiver decides what they mean.
		Intent intent = new Intent(this, AlarmBroadCastReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("time", time);
		intent.putExtra("msg", msg);
		
		sendBroadcast(intent);
	}
 	
 	/**
 	 * num is one-based, so 1 to 4 select webLink[0] to webLink[3].
 	 */
 	public static void ShowWebViewLink(int num) {
 		mMainActivity.showLink(mMainActivity.webLink[num - 1]);
 	}

 	@SuppressLint("SimpleDateFormat")
 	public static void ShowEventPage(String nation) {
 		// The nation argument is not used; the third link is always opened.
 		mMainActivity.showLink(mMainActivity.webLink[2]);
 	}
 	
 	public static void ShowNoticeLinkPage(String url) {
 		mMainActivity.showLink(url);
 	}
 	
 	/**
 	 * The URL is handed over through MyWebActivity's static setter before the activity is started.
 	 */
 	private void showLink(String url) {
		MyWebActivity.SetURL(url);
		Intent intent = new Intent(this, MyWebActivity.class);
		startActivity(intent);
	} 
 	
 	/**
 	 * The packet kind must be set before connect so the network manager knows which request to
 	 * send.
 	 */
 	public static void TutorialEndCheck() {
 		mMainActivity.netMgr.nNetKind = New_NetworkMgr.PACKET_H_TUTORIALEND;
 		mMainActivity.netMgr.connect();
 	}
 	
 	/**
 	 * Reports the shared network state only while the last request was the tutorial-end packet,
 	 * and returns 0 otherwise.
 	 */
 	public static int GetNetworkResult() {
 		if(mMainActivity.netMgr.nNetKind == New_NetworkMgr.PACKET_H_TUTORIALEND) {
 			return New_NetworkMgr.networkState;
 		} else {
 			return 0;
 		}
 		
 	}
 	
 	public static String getHeaderDeviceName() {
 		return strDeviceName;
 	}
 	
 	/**
 	 * Three-letter ISO country of the current locale, for example "KOR" for ko_KR.
 	 */
 	public static String getContryCode() {
 		Locale temp = mMainActivity.getResources().getConfiguration().locale;
 		
 		return temp.getISO3Country().toString();
 	}
 	
 	/**
 	 * Language of the current locale, for example "ko".
 	 */
 	public static String getLanguageCode() {
 		Locale temp = mMainActivity.getResources().getConfiguration().locale;
 		
 		return temp.getLanguage();
 	}
 	
    public static String getDevcieModel(){
    	return android.os.Build.MODEL;
    }
 	
 	public static String getOsVersion() {
 		return android.os.Build.VERSION.RELEASE;
 	}
 	
 	public static int getBuildKind() {
 		return BuildKInd;
 	}
 	
 	/**
 	 * The order matters: ShowWebViewLink and ShowEventPage select entries by position.
 	 */
 	private final String[] webLink = {
 		"http://www.publisher.example/legal",
 		"http://www.publisher.example/support",
 		"http://cafe.portal.example/community",
 		"https://social.example/gamepage"
 	};

//-------------------------------------------------------------------------------------------------------------------
 @Override
 public void onBackPressed()
 {

 	
 	// back key is ignored
 }
}
