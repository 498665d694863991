/*
 * Binds the app to BeaconScanService and relays enter and exit events for one currently entered
 * beacon to a listener, the log store, a preference and the floating UI. scanStart calls connect,
 * which switches Bluetooth on if it is off and binds the service. The ServiceConnection callback
 * then creates the two Messengers and starts ranging, passing the last entered beacon to the
 * service. The service answers through IncomingHandler, which updates enterBeacon, persists it as
 * JSON under "enterBeaconString" and writes checkIn or checkOut logs. setContext has to run before
 * scanStart, because connect and the handler use the context and preference store it creates.
 */
package com.belvitec.nowplay.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.Status;
import com.belvitec.nowplay.sdk.logs.StorageManager;
import com.belvitec.nowplay.sdk.logs.StorageManagerImpl;
import com.belvitec.nowplay.sdk.ui.UIManager;
import com.belvitec.nowplay.sdk.ui.UIManagerImpl;

import java.util.Date;

public class BeaonManagerImpl implements BeaconManager
{
	    /**
	     * Receives onEnter and onExit; scanStart only replaces it with a non-null callback, and
	     * scanStop clears it.
	     */
	    private NowplayBeaconListner callbackListner;

	    private Context mContext;
	    private NowplayPreference pref;
	    /**
	     * The beacon currently treated as entered, or null when outside every beacon or after
	     * unbinding; isEnter reports on this field.
	     */
	    private NowplayBeacon enterBeacon = null;
	    private StorageManager storageManager = new StorageManagerImpl();

		/**
		 * mServiceMessenger carries requests to the service; mManagerMessenger is set as replyTo
		 * so the service's answers reach IncomingHandler. Both are null while unbound.
		 */
		private Messenger mServiceMessenger;
		private Messenger mManagerMessenger;

		private BluetoothAdapter appBluetoothAdapter;
		private boolean adapterStatus = false;
		/**
		 * Gates every message send: set in onServiceConnected, cleared by onServiceDisconnected or
		 * MSG_UNBIND_SERVICE.
		 */
		private boolean serviceBindStatus = false;

		
		private ServiceConnection mServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mServiceMessenger = new Messenger(service);
				// A Handler built without a Looper uses the current thread's Looper, and
				// ServiceConnection callbacks run on the main thread, so replies are handled
				// there.
				mManagerMessenger = new Messenger(new IncomingHandler());				

				serviceBindStatus = true;
				
				// Must follow the flag assignment, since startRanging only logs an error while
				// serviceBindStatus is false.
				startRanging();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Runs while serviceBindStatus is still true; after the flag is cleared it would
				// only log an error.
				stopRanging();
							
				mServiceMessenger = null;
				mManagerMessenger = null;
				serviceBindStatus = false;
				
				// Clears only the in-memory beacon; the preference still holds it, so a later
				// setContext can restore it if it is still valid.
				setEnterBeacon(null);
			}
		};

		// 스캔 서비스에서 오는 메시지를 처리하는 핸들러
	    private class IncomingHandler extends Handler
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	// Messages without a payload, such as MSG_UNBIND_SERVICE, leave beacon null.
	        	NowplayBeacon beacon=null;
	        	
	        	if(msg.obj != null)
	        		beacon = (NowplayBeacon)msg.obj;	        	
	        	
	            switch (msg.what)
	            {	            	
	            case MSG_ENTER_SPOT: // 비콘 진입
	            	
	            	// Stored first because the debug output, the log and the preference write
	            	// below read enterBeacon rather than beacon.
	            	setEnterBeacon(beacon);	               

	                if (Nowplay.DEBUG)
	                {
	                	Log.d("debug","beacon enter : "+enterBeacon.getKey());
	                	Toast.makeText(mContext.getApplicationContext(), "beacon enter : "+ "\n\r"+enterBeacon.getKey(), Toast.LENGTH_LONG).show();
	                }

	                if (callbackListner != null)
	                	callbackListner.onEnter(beacon);

	                storageManager.writeLog("checkIn",enterBeacon,"","","",0);	                

	                // Persisting the JSON lets setContext restore the beacon after the manager is
	                // recreated.
	                pref.put("enterBeaconString", enterBeacon.jsonString());
	                
	                showNowplayUI();	               
	                
	                break;
 
	            case MSG_EXIT_SPOT: // 비콘 이탈

	            	// Cleared before the callback, so a listener that calls isEnter from onExit
	            	// sees false.
	            	setEnterBeacon( null );

	                if ( callbackListner != null )
	                	callbackListner.onExit(beacon);

	                if (Nowplay.DEBUG)
	                {
	                	Log.d("debug","beacon exit : "+ "\n\r"+ beacon.getKey());	
	                	Toast.makeText(mContext.getApplicationContext(), "beacon exit : " + "\n\r"+beacon.getKey(), Toast.LENGTH_LONG).show();
	                }

	                // Uses the message's beacon because enterBeacon is already null here.
	                storageManager.writeLog("checkOut",beacon,"","","",0);	

	                pref.put("isFirst", "false");	                
	                // An empty string makes setContext skip restoration.
	                pref.put("enterBeaconString", ""); 

	                if (Nowplay.nowplayUIMode == UIManager.UI_FLOATING_MODE)
	                	UIManagerImpl.getInstance().hideFloatingView();
	                
	                break;	                
	                
	            case MSG_UNBIND_SERVICE: // 서비스 바인딩 해제
					// Only the local state is reset here; no unbindService call is made.
					scanServiceUnBind();
					break;
	           
	            default:
	                break;
	            }
	        }	    
	    }

		/**
		 * If the last entered beacon is still within the valid period, onEnter is replayed in the
		 * foreground. Scanning then starts with MSG_START_RANGING (foreground) or MSG_BACK_START_RANGING
		 * (background), passing the beacon, which may be null.
		 */
		private void startRanging()
		{
			if(serviceBindStatus)
			{
				// 이미 비콘리스트에 등록되어 있는 상태 포함 체크한다.
				Date date = new Date() ;
				long timestamp = date.getTime() ;
				
				// A beacon whose last detection is older than the valid period is not replayed,
				// but it is still sent to the service below.
				if(enterBeacon != null && enterBeacon.isValid(timestamp))
				{
					if( !Nowplay.isBackground )
					{
						if (callbackListner != null)
							callbackListner.onEnter(enterBeacon);
						
						showNowplayUI();
					}
				}

				// 1: 포그라운드 스캔 시작, 5: 백그라운드 스캔 시작
				if( !Nowplay.isBackground )
					sendMessage(MSG_START_RANGING, enterBeacon);
				else
				{
					Log.d("debug","beaconManager MSG_BACK_START_RANGING");
					sendMessage(MSG_BACK_START_RANGING, enterBeacon);
				}
			}
			else
				storageManager.writeLog("error",null,"beaconManagerError","BLE SERVICE EMPTY","error",0);				
		}

		private void stopRanging()
		{
			// 2: 스캔 중지
			if(serviceBindStatus)
				sendMessage(MSG_STOP_RANGING);
			else
				storageManager.writeLog("error",null,"beaconManagerError","BLE SERVICE EMPTY","error",0);
		}

		private void sendMessage(int what)
		{
			sendMessage(what,null);
		}

		private void sendMessage(int what, NowplayBeacon beacon)
		{
			// No target handler is given because the message travels through a Messenger.
			Message msg = Message.obtain(null, what);

			try
			{
				// Only set when non-null, so stop requests carry no payload.
				if(beacon!=null)
					msg.obj = beacon;				
				
				msg.replyTo = mManagerMessenger;

				mServiceMessenger.send(msg);
			}
			catch(RemoteException e)
			{
				// A failed send is logged and not retried.
				storageManager.writeLog("error",null,"beaconManagerError",e.getMessage(),"error",0);
			}		
		}
	    
	    private void connect()
		{			
			// Set first so the error logs written below have a context.
			storageManager.setContext(mContext);

			if (!serviceBindStatus)
			{
				// Binding happens only when BLE is supported; otherwise a "BLE NOT SUPPORT" log is
				// written.
				if (!forceBluetoothON())
				{
					storageManager.writeLog("error",null,"beaconManagerError"	,"BLE NOT SUPPORT","error",0);
				}
				else
				{					 
					Intent bleService = new Intent(mContext, BeaconScanService.class);

					// 비콘 스캔 서비스 시작한다.
					mContext.getApplicationContext().bindService(bleService, mServiceConnection, Context.BIND_AUTO_CREATE);					
				}
			}
			else
			{
    			// Already bound: nothing is rebound; the current beacon is replayed to the
    			// listener, which may be new.
    			if ( Nowplay.DEBUG )
    					Log.d("debug","### 이미 비콘 서비스 동작중!!!");
    			
    			if ( enterBeacon != null && callbackListner != null )
    			{
    					callbackListner.onEnter(enterBeacon);

    					showNowplayUI();    				
    			}
			}
		}

		private void disconnect()
		{
			if (serviceBindStatus)
			{
				// 비콘 관련 디텍팅을 정리한다.
				stopRanging();

				// BLE 중지 한다.
				mContext.getApplicationContext().unbindService(mServiceConnection);				
			}
		}		

		private void scanServiceUnBind()
		{
			// Same reset as onServiceDisconnected, but without sending a stop request.
			mServiceMessenger = null;
			mManagerMessenger = null;

			serviceBindStatus = false;

			setEnterBeacon(null);
		}		

		private boolean forceBluetoothON()
		{
	        // True only when the device reports BLE and an adapter exists; a disabled adapter
	        // still yields true.
	        boolean isEnableBLE = false;

	        // BLE 지원 여부 체크.
	        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
	        {
	        	// BLE 미지원 단말.
	        }
	        else
	        {
        		final BluetoothManager bluetoothManager = (BluetoothManager) mContext .getSystemService( Context.BLUETOOTH_SERVICE);
        		appBluetoothAdapter = bluetoothManager.getAdapter();
	        	
        		if (null == appBluetoothAdapter)
        		{
        			// 단말이 BLE 를 지원 하지 않음.
		        }
        		else
        		{
        			// 현재 블루투스 사용 여부 확인한다.
	        		adapterStatus = appBluetoothAdapter.isEnabled();

	        		if (!adapterStatus)
	        		{
	        			// 강제로 블루투스를 켠다.
	        			appBluetoothAdapter.enable();
					}
	        		
	        		isEnableBLE = true;	        		
        		}
	        }

			return isEnableBLE;
		}

		private void showNowplayUI()
		{
			// All four conditions must hold, and only floating mode shows a view.
			if( Nowplay.UIENABLED() && Nowplay.Status() == Status.FOREGROUND && Nowplay.isNowplayUI && !Nowplay.isBackground)
			{
				if( Nowplay.nowplayUIMode == UIManager.UI_FLOATING_MODE )
					UIManagerImpl.getInstance().showFloatingView();
			}
		}
	   
		
	@Override
	public void scanStart()
	{
		this.scanStart(null);
	}
	

	@Override
	public void scanStart(NowplayBeaconListner callback)
	{
		// A null callback keeps the listener that is already registered.
		if( callback != null )
			callbackListner = callback;		

		// Without Nowplay.isConnection nothing starts.
		if(Nowplay.isConnection)
		   connect();
	}	
	
	

	@Override
	public void scanStop()
	{
		disconnect();

		callbackListner = null;		

		// Hidden whatever the UI mode is.
		UIManagerImpl.getInstance().hideFloatingView();		
	}


	@Override
	public void setContext(Context context)
	{
		mContext = context;
		
		// The handler and the exit path rely on this instance, so it must exist before any service
		// message arrives.
		pref = new NowplayPreference(mContext);

		String jsonEnterBeacon = pref.getValue("enterBeaconString", "");
		
		Date date = new Date() ;

		long timestamp = date.getTime() ;

		if(jsonEnterBeacon != null && !jsonEnterBeacon.isEmpty())
		{
			NowplayBeacon beacon = new NowplayBeacon(jsonEnterBeacon);

			// Example: a stored beacon last detected within NP_BLE_VALID_PERIOD becomes
			// enterBeacon; an older one is cleared from the preference and logged as a checkOut.
			if(beacon.isValid(timestamp))
			{
				setEnterBeacon(beacon);
			}
			else
			{
				pref.put("enterBeaconString", "");

				storageManager.writeLog("checkOut",beacon,"","","",0);				}				
		}
	}
	
	
	/**
	 * Synchronized together with isEnter on this instance.
	 */
	synchronized void setEnterBeacon(NowplayBeacon beacon)
	{
		enterBeacon = beacon;		
	}

	@Override
	public synchronized boolean isEnter()
	{
		return (enterBeacon != null) ? true : false;
	}

	@Override
	public NowplayBeacon getEnterBeacon()
	{
		return enterBeacon;
	}		
	
	/**
	 * true switches the service to background scanning (MSG_BACK_START_RANGING), false to foreground
	 * (MSG_START_RANGING); ignored while unbound.
	 */
	@Override
	public void runBackground( boolean status )
	{
		if(serviceBindStatus)
		{
			if( status )
				sendMessage(MSG_BACK_START_RANGING, enterBeacon);
			else
				sendMessage(MSG_START_RANGING, enterBeacon);
		}
	}	
}
