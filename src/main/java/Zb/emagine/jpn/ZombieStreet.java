/*
 * Hosts a Cocos2d-x game activity and bridges its native code to billing, a reward-offer SDK,
 * in-app web pages and a signed HTTP backend. Static entry points such as onBuy, onOpenWebView and
 * onDownloadHtml only build a Message and post it. mHandler runs on the main looper, while
 * mDownloadHandler runs on a background "download" thread and calls mHandler.handleMessage
 * directly, so network cases run off the UI thread. Each request is signed by MakeShaString or
 * MakeShaString2, fetched by DownloadHtml, parsed as JSON and passed back through static native
 * callbacks. Request state lives in shared fields, so invite-friend must run before confirm-item,
 * and get-gold before confirm-gold.
 */
package Zb.emagine.jpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.feelingk.lguiab.vo.IAPLibSetting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import net.metaps.sdk.MetapsFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZombieStreet extends Cocos2dxActivity {
	
	private static final String TAG = "ZombieStreet";
	private static Handler mHandler;
	/**
	 * Posting here runs the same switch as mHandler, but on the looper of the HandlerThread
	 * started at the end of onCreate.
	 */
	static Handler mDownloadHandler;	// downloads run on their own thread, not the UI thread
	final int TStore_Purchase = 1;		// T Store 유료용
	final int TStore_Free = 2;
	final int LGStore_Purchase = 3;
	final int LGStore_Free = 4;		// 무료 아이템 용
	/**
	 * Being final, this makes the switch in onCreate always take the LGStore_Purchase branch.
	 */
	final int _cur_version = LGStore_Purchase;

	String AppID = "LGSTORE_PURCHASE_APP_ID";
	/**
	 * Reported by the confirm-item request; it stays "-1" until an invite-friend response has been
	 * parsed.
	 */
	String m_errorcode;
	/**
	 * Gold amount text for confirm-item, rebuilt from m_nGCount each time.
	 */
	String m_gamt;
	/**
	 * Becomes "1" once any invite entry holds an "N" key and is never reset to "0" afterwards.
	 */
	String m_npc;
	int m_nGCount;
	
	public static final int HANDLER_BUY = 1;
	public static final int HANDLER_WEB = 2;
	public static final int HANDLER_HTTPS_INVITEFRIEND = 3;
	public static final int HANDLER_HTTPS_GETID = 4;
	public static final int HANDLER_HTTPS_CONFIRMITEM = 5;
	public static final int HANDLER_METAPS = 6;
	public static final int HANDLER_OPENRANKING = 7;
	public static final int HANDLER_HTTPS_GETGOLD = 8;
	public static final int HANDLER_HTTPS_CONFIRMGOLD = 9;

	 public static String strUrl;
	 public static int iTyteHTML;
	 public String strIMEI;
	 public static int m_webviewType = 0;
	 public String m_strUNIQ;
	 public static String m_strID;
	 
	private Cocos2dxGLSurfaceView mGLView;
	
	private BillingService mBillingService;
	private Context mContext;
	private WebView webview;
	int m_nBuy = 0;
	/**
	 * Shared with the static DownloadHtml: it is cleared at the start of each download and set
	 * when the download throws, so callers must read it right after their own call on the same
	 * thread.
	 */
	private static boolean m_errWeb = false;
	private String Msg;
	
	static String dirPath;

	private IAPLibSetting setting = null;
	private String endUserId = null;
	private String scenario = null;
	
	static {
        System.loadLibrary("cocosdenshion");
        // Libraries that back the static native methods such as OnInviteFriend and OnAddGold.
        System.loadLibrary("game");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get package name and pass it to Cocos2dxActivity
		String pname = getApplication().getPackageName();
		super.setPackageName(pname);
		
		setContentView(R.layout.game_demo);

		mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
		mGLView.setTextField((Cocos2dxEditText) findViewById(R.id.textField));

		
		// The hardware-acceleration window flag is only added on API 11 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} 
		
		endUserId = "USER0000";
		scenario = "REWARD01";
		

		m_webviewType = 0;
		m_errWeb = false;
		
		switch (_cur_version) {
		case TStore_Purchase:
			AppID = "TSTORE_PURCHASE_APP_ID";
			break;
		case TStore_Free:
			AppID = "TSTORE_FREE_APP_ID";
			break;
		case LGStore_Purchase:
			AppID = "LGSTORE_PURCHASE_APP_ID";
			break;
		case LGStore_Free:
			AppID = "LGSTORE_FREE_APP_ID";
			break;
		}

		m_errorcode = "-1";
		m_gamt = "0";
		m_npc = "0";
		m_nGCount = 0;
		
		
		
		// Kept static so getSavePath can return it without an instance.
		dirPath = ZombieStreet.this.getFilesDir().getAbsolutePath();
		
		mContext = this;
		startService(new Intent(mContext,BillingService.class));
		// BillingHelper posts to mTransactionHandler when a purchase finishes.
		BillingHelper.setCompletedHandler(mTransactionHandler);
		
		
		// 디바이스 아이디 얻기
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		strIMEI = telManager.getDeviceId();
		
        
		// Created in onCreate, so it is bound to the main looper; direct posts run UI work such as
		// starting activities.
		mHandler = new Handler(){ 
			@Override 
	        public void handleMessage(Message msg) { 
	        	String strSha; 
	        	String strHtml = null;
	        	
	             switch (msg.what) { 
		             case HANDLER_BUY: 

		     			OnHandler_Buy((String)msg.obj);
		                 break; 
		             case HANDLER_WEB:     
		         			OnHandler_Web(ZombieStreet.this, (String)msg.obj);
		                 break; 
		             case HANDLER_HTTPS_INVITEFRIEND:     
		            	// url 인증key값 추가
		     			strSha = MakeShaString(0);

		     			// 접속
		            	strHtml = DownloadHtml((String)msg.obj + "?DID="+ strIMEI + "&AKEY=" +strSha);
		     			// 리턴값 확인
		     			if (m_errWeb) {	// 인터넷 연결이 잘못 된경우
		     				m_errWeb = false;
		     				break;
		     			}
		     			
		     			try{
		     				   JSONObject jObject = new JSONObject(strHtml);
		     				   String errorcode =  jObject.getString("ERROR_CODE");    
		     				   String strMsg = jObject.getString("MSG");     	
		     				   // strAKEY
		     				   String strAKEY = jObject.getString("AKEY");   
		     				   String strData = jObject.getString("DATA"); 
		     				   int nTCount = 0;
		     				   m_nGCount = 0;
		     				   
		     				 
		     					// A JSON null read with getString comes back as the text "null",
		     					// which is treated like no data.
		     					if (strData != null && !strData.equals("null")) {
		     						
		     						JSONArray ja = new JSONArray(strData);
		     						int na; 
		     						na = ja.length();
		     						
		     						for(int ia = 0; ia < na; ia++){
		     							JSONObject jb = ja.getJSONObject(ia);
		     							// An entry holding both keys counts only as "N"; entries
		     							// with neither key are ignored.
		     							if(jb.has("N")){
		     								nTCount++;
		     								m_npc = "1";
		     		     				}
		     							else if(jb.has("G")){
		     								m_nGCount++;
		     							}
		     						}
									
								}
		     					// Because m_nGCount is set above, a later confirm-item request
		     					// sends 40000 gold per "G" entry, for example 3 entries give
		     					// GAMT=120000.
		     					m_errorcode = "0";
		     					OnInviteFriend(errorcode, strMsg, strData, m_nGCount, nTCount);
		     				}
		     				catch(JSONException e){
		     				        Log.e("log_tag", "Error parsing data "+e.toString());
		     				}
		                 break; 
		             case HANDLER_HTTPS_GETID:     	
		     			strSha = MakeShaString(2);
		     			strHtml = DownloadHtml((String)msg.obj + "?DID=" +strIMEI + "&AKEY=" +strSha);
		     			// 리턴값 확인
		     							    			if (m_errWeb) {
		    			m_errWeb = false;
		    			break;
		    			}
		         		try{
		     				   JSONObject jObject = new JSONObject(strHtml);
		     				   String errorcode =  jObject.getString("ERROR_CODE");    
		     				   String strID = jObject.getString("ID");
		     				   // An empty ID skips the callback and keeps the previous m_strID.
		     				   if(strID != null && !strID.equals(""))
		     				   {
		     					  m_strID = strID; 
		     					  OnGetInviteID(errorcode, strID);
		     				   }
		     				}
		     				catch(JSONException e){
		     				        Log.e("log_tag", "Error parsing data "+e.toString());
		     				}
		                 break; 
		             case HANDLER_HTTPS_CONFIRMITEM:     			
		     			strSha = MakeShaString(3);
		     			// 접속
		     			m_gamt = "" + (40000 * m_nGCount);
		     			strHtml = DownloadHtml((String)msg.obj+ "?DID=" +strIMEI + "&ERROR_CODE="+ m_errorcode + "&GAMT=" + m_gamt + "&NPC="+ m_npc +"&AKEY=" +strSha);
		     			// 리턴값 확인
		     			if (m_errWeb) {	// 인터넷 연결이 잘못 된경우
		     				m_errWeb = false;
		     				break;
		     			}		     			
		                 break; 
		             case HANDLER_METAPS: 
		            	// Metpas 오픈
		            	  OnHandler_Metaps();
		                 break; 
		             case HANDLER_OPENRANKING: 
		            	 	
			     			// 키값 추가
			     		 	String strKill;
							// Kill and score go both into the query and into the hash, so
							// MakeShaString2 must get the same two strings.
							strKill = String.format("%d" , msg.arg1);
							String strScore;
							strScore = String.format("%d" , msg.arg2);
			     			
							strSha = MakeShaString2(strKill, strScore);
			     			
			     			// 접속
			            	strHtml = DownloadHtml((String)msg.obj + "?lyt=outer&mname=ranking&spage=input" + "&DID="+ strIMEI + "&AKEY="
			            			+ strSha +"&kill=" + strKill +"&score=" + strScore);	
			              
			                 break; 
		             case HANDLER_HTTPS_GETGOLD:      	
			     			strSha = MakeShaString(4);
			     			// This case does not check m_errWeb, so a failed download hands the
			     			// exception text to the JSON parser and ends in the catch below.
			     			strHtml = DownloadHtml((String)msg.obj + "?DID=" +strIMEI + "&AKEY=" +strSha);
			         		int nGold;
			         		int nStatus;
			         		
			         		try{
			     				   JSONObject jObject = new JSONObject(strHtml);
			     				   String strStatus =  jObject.getString("STATUS");    
			     				   // Stored for the confirm-gold request, whose hash and uniq
			     				   // parameter both use it.
			     				   m_strUNIQ = jObject.getString("UNIQ");
			     				   String Gamt = jObject.getString("GAMT");
			     				   nStatus = Integer.parseInt(strStatus);
			     				   // Gold is granted to the game only when STATUS parses to 0; the
			     				   // 1 passed to OnAddGold tells it apart from addGold, which
			     				   // passes 0.
			     				   if(nStatus == 0)
			     				   {
			     					   nGold = Integer.parseInt(Gamt);
			     					   OnAddGold(nGold, 1);
			     				   }
			     				}
			     				catch(JSONException e){
			     				        Log.e("log_tag", "Error parsing data "+e.toString());
			     				}
		         		break; 
		             case HANDLER_HTTPS_CONFIRMGOLD: 			
			     			strSha = MakeShaString(5);
			     			// 접속
			     			strHtml = DownloadHtml((String)msg.obj+ "?DID=" +strIMEI + "&AKEY=" +strSha + "&uniq=" +m_strUNIQ);
			     			
		         		break; 
	             } 
	         } 
		 };
		HandlerThread downloadThread = new HandlerThread("download");
		downloadThread.start();
		// Forwarding to mHandler.handleMessage rather than posting keeps the switch on this
		// background thread, so native callbacks from network cases run here too.
		mDownloadHandler = new Handler(downloadThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				mHandler.handleMessage(msg);
			}
		};
	}
	
	  	    
	    /**
	     * Signs a request as the lowercase hex SHA-1 of device ID + key + a name chosen by i_type;
	     * types 4 and 5 share "gmoney", and type 5 also appends m_strUNIQ. An unknown type keeps
	     * "chkg". If SHA-1 is unavailable, it returns "".
	     */
	    public String MakeShaString(int i_type)
	    {
			String strMessage;
			String strHash = "";

			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("SHA-1");
				
				String did, shakey, iname;
				// shakey & 접근주소
				
				did = strIMEI;
				shakey = "YOUR_SHA_KEY";
				iname = "chkg";
				if (i_type == 0) {
					iname = "chkg";
				} else if (i_type == 1) {
					iname = "frinfo";
				} else if (i_type == 2) {
					iname = "getid";
				} else if (i_type == 3) {
					iname = "endg";
				} else if (i_type == 4) {
					iname = "gmoney";
				} else if (i_type == 5) {
					iname = "gmoney";
				}

				if (i_type == 5) {
					strMessage = did + shakey + iname + m_strUNIQ;
				}
				else {
					strMessage = did + shakey + iname;
				}

				digest.update(strMessage.getBytes());
				byte[] shaByte = digest.digest();

				StringBuilder hashValue = new StringBuilder();
				for (int i = 0; i < shaByte.length; i++) {
					// Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded
					// pair: byte 0x0A gives 266, "10a", then "0a". The 20 digest bytes give 40
					// characters.
					hashValue.append(Integer.toString(
							(shaByte[i] & 0xFF) + 0x100, 16).substring(1));
				}
				strHash = hashValue.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return strHash;
		}
	    
	    /**
	     * Same hashing as MakeShaString with the fixed name "ranking" and kill and score appended
	     * as text, for example kill 12 and score 3400 append "123400".
	     */
	    public String MakeShaString2(String strKill, String strScore)
	    {
			String strMessage;
			String strHash = "";

			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("SHA-1");
				
				String did, shakey, iname;
				// shakey & 접근주소
				
				did = strIMEI;
				shakey = "YOUR_SHA_KEY";
				iname = "ranking";
				 
				strMessage = did + shakey + iname + strKill + strScore;

				digest.update(strMessage.getBytes());
				byte[] shaByte = digest.digest();

				StringBuilder hashValue = new StringBuilder();
				for (int i = 0; i < shaByte.length; i++) {
					hashValue.append(Integer.toString(
							(shaByte[i] & 0xFF) + 0x100, 16).substring(1));
				}
				strHash = hashValue.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return strHash;
		}
		
		/**
		 * Static posters need no activity instance; they only queue messages for mHandler, so the
		 * work runs on the main thread.
		 */
		private static void onOpenMetaps() {
			Message msg = new Message();
			msg.what = HANDLER_METAPS;
			mHandler.sendMessage(msg);
		}
		
		private static void onBuy(String strCoin) {
			Message msg = new Message();
			msg.what = HANDLER_BUY;
			msg.obj = strCoin;
			mHandler.sendMessage(msg);
		}
		
		private static void onOpenWebView(String strWeb, int i_nWebViewType) {
			Message msg = new Message();
			msg.what = HANDLER_WEB;
			msg.obj = strWeb;
			// Set before posting, so the value is already in place when the web message is
			// handled.
			m_webviewType = i_nWebViewType;
			mHandler.sendMessage(msg);
		}
		
		public static void onOpenRanking(String strWeb, int i_nKill, int i_nScore) {
			Message msg = new Message();
			msg.what = HANDLER_OPENRANKING;
			msg.obj = strWeb;
			msg.arg1 = i_nKill;
			msg.arg2 = i_nScore;
			// Ranking goes to the download thread because handling it does network I/O.
			mDownloadHandler.sendMessage(msg);
		}
		
		private static String getSavePath() {
			return dirPath;
		}

		/**
		 * Maps type 0 to 4 onto the request cases; any other type leaves what at 0, which no case
		 * handles, so the message does nothing.
		 */
		public static void onDownloadHtml(String addr, int i_iType)
		{
			Message msg = new Message();
			switch(i_iType)
			{
			case 0:{
				msg.what = HANDLER_HTTPS_INVITEFRIEND;
			}
			break;
			case 1:
				msg.what = HANDLER_HTTPS_GETID;
				break;
			case 2:
			{
				msg.what = HANDLER_HTTPS_CONFIRMITEM;
			}
			break;
			case 3:
				msg.what = HANDLER_HTTPS_GETGOLD;
				break;
			case 4:
			{
				msg.what = HANDLER_HTTPS_CONFIRMGOLD;
			}
			break;
			
			}
			
			
			msg.obj = addr;
			mDownloadHandler.sendMessage(msg);
		}
		
		/**
		 * Grants gold with type 0, as opposed to 1 from the get-gold response.
		 */
		public static void addGold(int gold) {
			OnAddGold(gold, 0);
		}
		
		public static native String OnInviteFriend(String i_strErrorCode, String i_strMsg, String i_strData, int i_nGCount, int i_nTCount);
		public static native String OnGetInviteID(String i_strErrorCode, String i_strID);
		public static native String OnAddGold(int i_nGold, int i_nType);

	    /**
	     * Returns the body with each line ending in '\n'. A non-200 reply returns "" with m_errWeb
	     * false; an exception returns its message text, or "null" when it has none, with m_errWeb
	     * true.
	     */
	    public static String DownloadHtml(String addr) {
	    	StringBuilder html = new StringBuilder();
	    	m_errWeb = false;
	    	try {
	            URL url = new URL(addr);
	            
	            HttpURLConnection conn = null;

	            if(url.getProtocol().toLowerCase().equals("https"))
        		{
        			// openConnection returns the HTTPS subclass for https URLs, so the cast
        			// matches the scheme.
        			conn = (HttpsURLConnection) url.openConnection();
        		}
        		else {
        			conn = (HttpURLConnection)url.openConnection();
        			Log.i("test", "test2");
        		}
		            
	            if (conn != null) {
	                conn.setConnectTimeout(10000);
	                conn.setReadTimeout(10000);
	                conn.setUseCaches(false);
	                // getResponseCode is what actually connects, so both timeouts are set before
	                // it.
	                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                    for (;;) {
	                        String line = br.readLine();
	                        if (line == null)
	                            break;
	                        html.append(line + '\n');
	                    }
	                    br.close();
	                }
	                conn.disconnect();
	                Log.i("test", "test3");
	            }
	        } catch (Exception ex) {
	        	Log.i("error", "" + ex.getMessage());	
	        	Log.i("test", "test4");
	        	m_errWeb = true;
	        	return "" + ex.getMessage();
	        }

	    	return html.toString();
	    }
	    
		public void onArmResult() {
			
		}
	    
	    @Override
	    protected Dialog onCreateDialog(int i) {
	    	return new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.alert_dialog_icon)
	    		.setMessage(Msg)
	    		.setCancelable(false)
	    		.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							moveTaskToBack(true);
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
	    		.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            			// Swallowing menu, search and back leaves OK as the only way out of the
            			// dialog.
            			if( (keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH)
            				|| (keyCode == KeyEvent.KEYCODE_BACK) ) return true;
						return false;
					}}
				).create();
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	// quitSafely lets requests already due finish and then stops the download thread.
	    	mDownloadHandler.getLooper().quitSafely();
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        mGLView.onPause();

	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        mGLView.onResume();
	        
	        
	        try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				
				// Restarted on every resume; any SDK failure is only logged so resume still
				// completes.
				MetapsFactory.startReward(this,
						User.getInstance(this, "Default"),
						tm.getDeviceId(), 
						"TestScenario",
						true,
						30000);
				
				MetapsFactory.confirmOfferResultAll();
				
			} catch (Exception e) {
				Log.e("SampleActivity", "Exception : " + e.getClass().getName() + " " + e.getMessage());
			}
	    }
	    
		public void OnHandler_Metaps() {
			try {
				Intent intent = MetapsFactory.getIntent(this);
				startActivity(intent);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	}
		
		public void OnHandler_Buy(String i_str) {
			if(BillingHelper.isBillingSupported()) {
				// The item ID comes from the game through onBuy; the result arrives later in
				// mTransactionHandler.
				BillingHelper.requestPurchase(mContext, i_str);
				
			}
			else {
		        Log.i(TAG, "Can't purchase on this device");
			}
		}
		
		public void OnHandler_Web(Context context, String i_str) {
			String strSha;
			strSha = MakeShaString(1);
			// The signed URL is kept in static strUrl rather than put on the Intent.
			strUrl = i_str + "?DID="+ strIMEI + "&AKEY=" + strSha;
			Intent intent = new Intent(context, WebViewActivity.class);
			startActivity(intent);
		}
 
		/**
		 * Built when the field is initialised during construction on the main thread, so its
		 * callbacks run on the main looper.
		 */
		public Handler mTransactionHandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
	    		Log.i(TAG, "Transaction complete");
	    		Log.i(TAG, "Transaction status: "+BillingHelper.latestPurchase.purchaseState);
				Log.i(TAG, "Item purchased is: "+BillingHelper.latestPurchase.productId);

	    		// Only a purchased state triggers PurchaseComplete; other states are just logged.
	    		if (BillingHelper.latestPurchase.isPurchased()) {
	    			// TODO 폰쪽에 아이템을 우선 지급한다.
	    			BillingHelper.PurchaseComplete();
	    			
	    		}
	        }
	    };
}
