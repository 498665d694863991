/*
 * Runs one request-and-reply exchange with a game server on a background thread. connect starts
 * the thread, which opens the connection and then polls every 100 ms through onDrawNetProcess
 * until the exchange ends or 30 seconds pass. The request kind is read from the public field
 * nNetKind. buildSendPacket lays out the body, send puts a 340-byte header in front of it, and
 * read with receiveResult parses the reply into buff. Most state lives in static fields, so
 * m_nState, m_bConnect, buff and PacketResult describe the one exchange in progress, whichever
 * instance started it.
 */
package kr.co.ellevia.StoryOfSea;

import android.content.Context;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class New_NetworkMgr implements Runnable {
	private static final String LOG_TAG = "UnityNetworkMgr";
	// packet def
	public static final int PACKET_H_CLOSE                 = 0;
	/**
	 * Every outgoing packet built here uses this value as its first body byte and as the send
	 * header argument; the second body byte tells the kinds apart.
	 */
	public static final int PACKET_H_USE_COIN              = 2;   // 코인소비    
	public static final int PACKET_H_RECV_QUESTINFO        = 3;
	public static final int PACKET_H_QUESTCLEAR            = 4;
	public static final int PACKET_H_DAILYGIFT             = 5;
	public static final int PACKET_H_IAP_RECORD            = 17;
	public static final int PACKET_H_TUTORIALEND           = 8;
	
	public static final int PACKET_H_SMS                 	= 100;   // SMS 
	public static final int PACKET_H_SMSCONFIRM          	= 101;   // SMS 결제 성공여부 재확인 
	public static final int PACKET_H_NOTICE               	= 102;   // 공지사항 Dialog 검색 
	public static final int PACKET_H_UPDATE_NOTICE        	= 106;   // 공지사항 Update
	public static final int PACKET_H_IDLE                  		= 110;
	public static final int PACKET_H_BLACKLIST 			   	= 99;	
	public static final int PACKET_H_SERVER_ERROR          	= 117;
	
	public static final int PACKET_H_GET_PRESENT			= 103;  // 쪽지 받기
	 
	public static final int NET_ERR_UPGRADE = 11;
	
	// network state def
	public static final int INITIAL              = 0;
	public static final int CONNECTING           = 1;
	public static final int CONNECTED            = 2; 
	public static final int WAITING              = 3; 
	public static final int CHARGED              = 4; 
	public static final int CHARGEERROR          = 5;
	public static final int SENDING              = 6;
	public static final int RECEIVING            = 7;
	public static final int RECEIVED             = 8;
	public static final int NETWORKERROR         = 9;
	public static final int DISCONNECT 			 = 10;
	
	// send / receive buffer
	private static byte[] buff = null;
	
	// receive header
	private static int m_nHeader;
	
	/**
	 * Static, so every instance sees the same state; getState reads it.
	 */
	public static int m_nState;
	
	public static int m_nNoticeResult = 0; 
	public static int m_nCount = 0;
	public static int m_nCoin = 0;
	
	public static String m_strNotice = null;
	public static String m_strUrl = null;
	
	public static ArrayList<Integer> m_arIndex = new ArrayList<Integer>();
	public static ArrayList<Integer> m_arAmount = new ArrayList<Integer>();
	
	public static boolean m_bConnect;
	
	public static Context context;
	
	public int m_iNetworkFrame;
	/**
	 * Becomes true when an exchange ends, either in disconnect or in connect when there is no user
	 * index. connectToServer resets it to false.
	 */
	public static boolean PacketResult = false;
	public boolean m_bCharge;
	public boolean blacklist;

	/**
	 * Holds the last value returned by onDrawNetProcess: -1000 on timeout, a result on completion,
	 * otherwise -1.
	 */
	public static int networkState = 0;
	public int nNetKind = 0;
	private int totalSize = 0;
	public int m_nResult = 0;
	/**
	 * Set in connect, in seconds. onDrawNetProcess measures its 30-second limit from this value.
	 */
	public long m_lDisconnectTime;		//<---- 언제 연결 끊어졌는지 판단할 타임.
	public long m_lconnectTime;			// <-- 시간을 재기위한 임시 타임용.
	public int nTest;

	/**
	 * Parallel to itemPrice: the same purchaseItem index picks the name and the price, so both
	 * arrays must stay the same length and order.
	 */
	private final String[] itemPriceName = {
		"BUCKS 100",
		"BUCKS 200",
		"BUCKS 480",
		"BUCKS 750",
		"BUCKS 1330",
		"BUCKS 3300",
		"Gold Membership"
	};	


	/**
	 * Price sent for each purchaseItem index, for example index 2 sends 20000 together with the
	 * name at index 2.
	 */
	private final int[] itemPrice = {
		5000,
		10000,
		20000,
		30000,
		50000,
		100000,
		5000
	};
		
	
	public int logSyncBucks = 0;
	public int logCurBucks = 0;
	
	/**
	 * The context is static, so each new instance overwrites the one stored by the previous
	 * instance.
	 */
	public New_NetworkMgr(Context context)
	{			
		New_NetworkMgr.context = context;
		m_bConnect = false;
		m_bCharge = false;
		blacklist = false;
		m_nState = DISCONNECT; 
	}	
	public void connect() {
		
		Log.d(LOG_TAG, "Connect userIndex : " + FishingMainActivity.mMainActivity.userIndex);
		Log.d(LOG_TAG, "Connect idfa : " + FishingMainActivity.mMainActivity.idfa);
		Log.d(LOG_TAG, "Connect fbID : " + FishingMainActivity.mMainActivity.faceBookID);

		
		// An index of zero or less skips the network. PacketResult is set straight away, so the
		// exchange reads as finished without any thread.
		if(FishingMainActivity.mMainActivity.userIndex > 0){
			
			 // Starts the 30-second clock before the thread exists, so time spent connecting
			 // counts toward the timeout.
			 m_lDisconnectTime = (System.currentTimeMillis() / 1000L); // <-- connect를 시작하는 시점의 타임
			
			m_nState = CONNECTING;
			new Thread(this).start();
		}else{
			PacketResult = true;
			nTest = 999;
		}
	}
	
	public void run() 
	{
		Log.d(LOG_TAG, "--------- Network Start -----------");
		try {
		    Log.d(LOG_TAG, "NetworkMgr run m_nState : " + m_nState);
			// connectToServer runs only on the first pass. If it fails, disconnect clears
			// m_bConnect and the loop below never runs.
			if(m_nState == CONNECTING){
				Log.d(LOG_TAG, "m_nState == CONNECTING");

				connectToServer();
			}

			// Each pass lets onDrawNetProcess act on the state and then performs the blocking read
			// when a send has just finished. The loop ends when disconnect clears m_bConnect,
			// either after RECEIVED or after the timeout.
			while(m_bConnect) {
				
				Thread.yield();
				networkState = onDrawNetProcess();
				
				if (m_nState == RECEIVING) {
					// Moves to WAITING before the read so the next onDrawNetProcess does not see
					// RECEIVING. Only a successful read advances to RECEIVED; otherwise the state
					// stays WAITING until the timeout.
					m_nState = WAITING;
					if(read()){
						m_nState = RECEIVED;
					}				
				}

				// Any exception, including an interrupt during this sleep, ends the thread
				// silently.
				Thread.sleep(100);
			}
			
		} catch(Exception e) {

		}
	}
	
	/*
	 * 서버에 접속 시도 
	 */
	public void connectToServer() 
	{
		try {
			Log.d(LOG_TAG,"접속 시도.......");
			// Only a result of 1 counts as connected; any other value or an exception goes through
			// disconnect.
			int res = New_Network.connection();
			Log.d(LOG_TAG,"접속 결과 : "+ res);
			if (res == 1) {
				Log.d(LOG_TAG, "connectToServer() -> 네트워크 연결성공!");
				m_nState = CONNECTED;		
				m_bConnect = true;
				PacketResult = false;
			} else {
				Log.d(LOG_TAG, "connectToServer() -> 네트워크 연결실패!");
				//unity disconnect
				disconnect();	
			}			
		} catch(Exception e) {
			Log.d(LOG_TAG, "connectToServer() -> Exception");
			disconnect();						
		}
		m_iNetworkFrame = 0;		
	}
	
	/**
	 * @param header 데이터 패킷 불록 해더
	 * @param data 전송 데이터
	 * @return 없음. 네트워크 이벤트나 m_nState 변수를 확인한다.
	 */
	public void send(int header, byte[] data,int len)
	{	  
		Log.d(LOG_TAG, "Data Sending ----> Start");
		Log.d(LOG_TAG, "header : " + header + " data Len : " + len);
        try {        	        	
    		
    		// 헤더 패킷 전송
        	int sizeSum = len + 340;
        	buff = new byte[sizeSum];
        	
        	int offset = 0;

            // Applying byteXor a second time with the same code restores the input, and the log
            // lines that follow each field rely on this to print the plain value.
            byte[] byteXorTemp = byteXor("SSOFTCON2".getBytes(),9,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, 9);
        	offset += 9;
        	
        	byteXorTemp = byteXor(byteXorTemp,9,1547);
        	Log.d(LOG_TAG, "SSOFTCON2 복호화 : " + new String(byteXorTemp,"EUC-KR"));
        	
        	byteXorTemp = byteXor("ADM".getBytes(),3,1547);
        	System.arraycopy(byteXor("ADM".getBytes(),3,1547), 0, buff, offset, 3);
        	offset += 3;
        	
        	byteXorTemp = byteXor(byteXorTemp,3,1547);
        	Log.d(LOG_TAG, "ADM 복호화 : " + new String(byteXorTemp,"EUC-KR"));

        	
        	byte[] strTempByte = FishingMainActivity.mMainActivity.faceBookID.getBytes();
        	Log.d(LOG_TAG, "FaceBook ID : " + new String(strTempByte));
        	byteXorTemp = byteXor(strTempByte,strTempByte.length,1559);
        	System.arraycopy(byteXorTemp, 0, buff, offset, byteXorTemp.length);
        	// The ID is written at its own length, but the offset always advances 200 bytes,
        	// leaving the unused part zero. An ID longer than 200 bytes makes arraycopy throw,
        	// which ends in NETWORKERROR.
        	offset += 200; 

        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1559);
        	Log.d(LOG_TAG, "facebook ID 복호화 : " + new String(byteXorTemp));

            strTempByte = FishingMainActivity.mMainActivity.idfa.getBytes();
        	byteXorTemp = byteXor(strTempByte,strTempByte.length,1559);
        	System.arraycopy(byteXorTemp, 0, buff, offset, byteXorTemp.length);
        	// The field is 100 bytes wide, with the same rule as the ID field above.
        	offset += 100; 

        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1559);
        	Log.d(LOG_TAG, "idfa 복호화 : " + new String(byteXorTemp));


        	int length = int2byte(FishingMainActivity.mMainActivity.userIndex).length;
        	byteXorTemp = byteXor(int2byte(FishingMainActivity.mMainActivity.userIndex),length,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, 4);
        	offset += 4;
        	
        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1547);
        	Log.d(LOG_TAG, "userIndex 복호화 : " + byte2int(byteXorTemp));
        	
        	length = int2byte(FishingMainActivity.mMainActivity.gameVersion).length;
        	byteXorTemp = byteXor(int2byte(FishingMainActivity.mMainActivity.gameVersion),length,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, 4);
        	offset += 4;
        	
        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1547);
        	Log.d(LOG_TAG, "게임버전 복호화 : " + byte2int(byteXorTemp));
        	 	
        	length = int2byte(FishingMainActivity.mMainActivity.gameID).length;
        	byteXorTemp = byteXor(int2byte(FishingMainActivity.mMainActivity.gameID),length,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, 4);
        	offset += 4;
        	
        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1547);
        	Log.d(LOG_TAG, "게임아이디 복호화 : " + byte2int(byteXorTemp));
        	
        	
        	// totalSize was computed by buildSendPacket. That call runs first because it is
        	// evaluated as the data argument before send starts.
        	length = int2byte(totalSize).length;
        	byteXorTemp = byteXor(int2byte(totalSize),length,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, 4);
        	offset += 4;
        	
        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1547);
        	Log.d(LOG_TAG, "공통패킷을 제외한 패킷실제 데이터 사이즈 복호화 : " + byte2int(byteXorTemp));    	
        	
        	// The timestamp is the only big-endian field in the header; the 4-byte integers around
        	// it come from the little-endian int2byte.
        	length = Long2byte(GetUTCTime()).length;
        	byteXorTemp = byteXor(Long2byte(GetUTCTime()),length,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, byteXorTemp.length);
        	
        	offset += 8;
        	
        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1547);
        	Log.d(LOG_TAG, "표준시간 복호화 : " + byte2Long(byteXorTemp));


        	
        	length = int2byte(len).length;
        	byteXorTemp = byteXor(int2byte(len),length,1547);
        	System.arraycopy(byteXorTemp, 0, buff, offset, 4); // 길이 값 설정 
        	offset += 4;
        	
        	byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length,1547);
        	Log.d(LOG_TAG, "공통패킷을 제외한 남은 패킷사이즈 : " + byte2int(byteXorTemp));  
        	
        	Log.d(LOG_TAG, "End ------------------------------ : " + new String(byteXor(data,data.length,1559),"EUC-KR"));    
        	
        	// Data Packet 추가
        	try{
            	// data is already transformed by buildSendPacket. A null data would already have
            	// thrown at the log line above and reached the outer catch.
            	System.arraycopy(data, 0, buff, offset,len); 
            }catch(NullPointerException ex){
            	Log.d(LOG_TAG, "Send Error : " + ex);
            }

			// Network Send
        	if(New_Network.write(buff,0)){
        		// RECEIVING hands control to the run loop, which performs the read on its next
        		// pass.
        		m_nState = RECEIVING;
        	}else{
        		Log.d(LOG_TAG,"write error");
        		m_nState = NETWORKERROR;
        	}
        } catch(Exception e) 
        {
        	Log.d(LOG_TAG,"send() Exception : " + e);
        	m_nState = NETWORKERROR;
        }
	}
  
	/**
	 * Only the purchase and tutorial kinds produce a packet. For any other kind nothing is sent,
	 * so the state stays CONNECTED until the 30-second timeout.
	 */
	private void SendPacketValue ()
	{
		Log.d(LOG_TAG, "Into Send PacketValue : " + nNetKind);
		if(nNetKind == PACKET_H_IAP_RECORD){
			Log.d(LOG_TAG, "과금 완료 패킷을 보내자.......");
			
			// This must equal the size that buildSendPacket allocates for the purchase kind,
			// because send copies exactly this many bytes of body.
			int sendPacketSize = 98 + 4 + FishingMainActivity.mMainActivity.purLen + FishingMainActivity.mMainActivity.signLen + 1;
			send(PACKET_H_USE_COIN, buildSendPacket(PACKET_H_IAP_RECORD),sendPacketSize);
		}else if(nNetKind == PACKET_H_TUTORIALEND){
			send(PACKET_H_USE_COIN, buildSendPacket(PACKET_H_TUTORIALEND),2);
		}
	}

	/*
	 * 타임아웃이면 -1000, 받기 완료 시 결과값, 그 외에는 -1 을 반환한다.
	 */
	public int onDrawNetProcess() 
	{  	    
		int ret = -1;	
		int nRet = -1;
		m_lconnectTime = (System.currentTimeMillis() / 1000L);
		
		// Elapsed time is counted from m_lDisconnectTime, set in connect, and not from the last
		// activity, so the whole exchange shares one 30-second limit.
		if(m_lconnectTime - m_lDisconnectTime  > 30){		//<---- 접속 끊어진지 판단할 타임.
					
			disconnect();
			
			ret = -1000;
		}
		else{
			Log.d(LOG_TAG, "PacketResult : " + PacketResult);
			Log.d(LOG_TAG, "netWorkState : " + getState());
		    switch(getState()) 
		    {	      
		      case CONNECTED: // 서버 접속이 완료 되었을때
		    	  
		    	  Log.d(LOG_TAG,"Connected --> SendPacket Type : " + nNetKind);
		    	  SendPacketValue();

		    	  break;
		      case RECEIVED: 
		    	  	Log.d(LOG_TAG,"New_NetworkMgr.RECEIVED: 받기 완료 " + nNetKind );	    	    
					// Disconnecting here clears m_bConnect, so the run loop exits after this pass.
					disconnect();
					
					if(nNetKind == PACKET_H_IAP_RECORD){
						
						byte[] myCoin = new byte[4];
						
						// 공통패킷을 뺀 결과값부터
						System.arraycopy(New_Network.recvBuf,2,myCoin, 0,4);
						
						Log.d(LOG_TAG, "과금 구매 확인 코드 resultCode : " + m_nResult + " myCoin : " + byte2int(myCoin));
						
						// A result byte of 0 maps to WAITING (3) and any other value maps to
						// CHARGED (4).
						if (m_nResult == 0) 
							nRet = WAITING;				// 결과 코드가 0 이면 WAITING
						else 
							nRet = CHARGED;				// 그 외는 CHARGED
				
					}else if(nNetKind == PACKET_H_TUTORIALEND){
						Log.d(LOG_TAG, "튜토리얼 끝...");
						// read sets m_nResult only for the purchase kind, so the tutorial kind
						// returns whatever value m_nResult already holds.
						nRet = m_nResult;		
					}
					ret = nRet;
		    	  break;
		      case NETWORKERROR:	//에러
		    	  break;
		    }
		}
		
		return ret;
	}
	
	private byte[] buildSendPacket(int kind) 
	{
		Log.d(LOG_TAG,"buildSendPacket : " + kind);
		
		int offset = 0;
		byte[] data = null;
		
	    switch(kind) 
	    {
	      case PACKET_H_TUTORIALEND:
		    	offset = 2;
				data = makeSendBuffer(offset);
				data[0] = PACKET_H_USE_COIN;
				data[1] = PACKET_H_TUTORIALEND;
	    	  break;
	      case PACKET_H_IAP_RECORD:
	    	  // 98 bytes of fixed fields plus the 4-byte signLen, the two variable payloads and
	    	  // one trailing zero byte; sendIAPData fills it exactly.
	    	  offset = 98 + 4 + FishingMainActivity.mMainActivity.purLen + FishingMainActivity.mMainActivity.signLen + 1;
	    	  data = makeSendBuffer(offset);
	    	  sendIAPData(data,0);
	    	  break;
	    }	    
	    
	    // Sums the plain bytes as unsigned values before the transform, so a byte of -1 adds 255.
	    // The tutorial packet {2, 8} gives 10.
	    totalSize = 0;
	    for(int i=0; i<offset; i++){
	    	int value = data[i];
	    	if(value < 0){
	    		value = value + 256;
	    	}
	    	totalSize = totalSize + value; 
	    	
	    }
	    
	    // Every byte of the body is transformed, because size is passed as the full array length.
	    byte[] byteXor = byteXor(data,data.length,1559);
	    
	    Log.d(LOG_TAG,"Send Data Length = " + data.length);
	    
	    return byteXor;
	}
	
	private byte[] clientTime()
	{
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		// The date is formatted in the device's default time zone, unlike GetUTCTime, and then
		// packed as an integer of the form yyyyMMdd.
		SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMdd");
		String strCurDate = CurDateFormat.format(date);
		
		int tempInt = Integer.parseInt(strCurDate);
		
		return int2byte(tempInt);
	}
	
	/**
	 * Layout: kind bytes 2 and 17, item code purchaseItem + 6, price, a 40-byte name field, a
	 * 40-byte product field, the date, purLen, the purchase data, signLen, the signature and a
	 * trailing 0. It returns the last index written, one less than the buffer size.
	 */
	private int sendIAPData(byte[] data,int offset)
	{
		int sIndex = FishingMainActivity.mMainActivity.purchaseItem;
				
	    
		
		data[offset] = PACKET_H_USE_COIN;
		offset = offset+1;
	    data[offset] = PACKET_H_IAP_RECORD;
		offset = offset + 1;
		
	    Log.d(LOG_TAG,"sIndex : " + sIndex);
	    for(int i=0;i<4;i++){
			// int2byte is called again for each of the four bytes; the result is the same each
			// time, so this only copies the little-endian code. For example, index 2 writes
			// {8,0,0,0}.
			data[offset + i] = int2byte(sIndex + 6)[i];
		}
	    
		offset = offset + 4;
		
		// purchaseItem must lie between 0 and 6, or these lookups throw.
		int sCharge = itemPrice[sIndex];	
		Log.d(LOG_TAG,"sCharge : " + sCharge);
		
		for(int i=0;i<4;i++){
			data[offset + i] = int2byte(sCharge)[i];
		}
		
		offset = offset + 4;
		Log.d(LOG_TAG,"sChargeCode : " + itemPriceName[sIndex]);
		byte[] chargecode = itemPriceName[sIndex].getBytes();
		System.arraycopy(chargecode, 0, data, offset, chargecode.length);
		
		// The offset moves 40 bytes whatever the name length, so names longer than 40 bytes would
		// overwrite the next field.
		offset = offset + 40;
		Log.d(LOG_TAG,"sChargeStr : " + FishingMainActivity.product_id[sIndex]);
		byte[] chargename = FishingMainActivity.product_id[sIndex].getBytes();
		System.arraycopy(chargename, 0, data, offset, chargename.length);
		
		offset = offset + 40;
		System.arraycopy(clientTime(), 0, data, offset, 4);
		
		offset = offset + 4;
		Log.d(LOG_TAG,"purLen : " + FishingMainActivity.mMainActivity.purLen);
		for(int i=0;i<4;i++){
			data[offset + i] = int2byte(FishingMainActivity.mMainActivity.purLen)[i];
		}
		
		offset = offset + 4;
		Log.d(LOG_TAG,"purData : " + FishingMainActivity.mMainActivity.purData);
	    System.arraycopy(FishingMainActivity.mMainActivity.purData.getBytes(), 0, data, offset,FishingMainActivity.mMainActivity.purData.getBytes().length);
		
		// The offset advances by purLen rather than by the copied length, so purLen must match the
		// byte length of purData for the later fields to land where the size formula expects.
		offset = offset + FishingMainActivity.mMainActivity.purLen;
		
		Log.d(LOG_TAG,"signLen : " + FishingMainActivity.mMainActivity.signLen);
		for(int i=0;i<4;i++){
			data[offset + i] = int2byte(FishingMainActivity.mMainActivity.signLen)[i];
		}
		
		offset = offset + 4;
		Log.d(LOG_TAG,"signData : " + FishingMainActivity.mMainActivity.signData);
	    System.arraycopy(FishingMainActivity.mMainActivity.signData.getBytes(), 0, data, offset,FishingMainActivity.mMainActivity.signData.getBytes().length);
		
		offset = offset + FishingMainActivity.mMainActivity.signLen;
		
		data[offset] = 0;
		Log.d(LOG_TAG,"sendData final offset : " + offset);
		return offset;
	}
	
	private byte[] makeSendBuffer(int size)
	{
	    return new byte[size];
	}
	
	/**
	 * <p><b>연결을 끊는다.</b></p>
	 * @return none
	 */		
	public static void disconnect()
	{
		Log.d(LOG_TAG,"disconnect() : " + m_nState + " == " + DISCONNECT + " && " + m_bConnect + " == false");
		
		// Returns early when already disconnected. After the constructor this is the case, so
		// calling disconnect before connect does nothing.
		if ((m_nState == DISCONNECT) && m_bConnect == false) {
			return;
	    }		
		try {		
			m_nState = DISCONNECT;		
			m_bConnect = false;	
			
			//	Unity
			PacketResult = true;
							
			New_Network.clear();
		} catch(Exception e) 
		{
		}	
	}	
	// little-endian 4바이트를 int 로 변환
	public int byteToInt(byte[] bytes, int off) {  
		int result = 0;  
		for (int i = 0; i < 4; i++) {  
		int shift = i * 8;  
		result += (bytes[i + off] & 0x000000FF) << shift;  
		}  
		return result;  
	} 	
	
	
	/**
	 * 응답 패킷을 읽는다.
	 * @return 받기 완료 여부
	 */
	public boolean read()
	{	
	    boolean bResult = false;

		try { 
			if (nNetKind == 0 ) {	
				
			}
			else if (nNetKind == PACKET_H_IAP_RECORD) {
				
				// buff[0] holds the reply header, so the result byte is at 1 and the coin count
				// takes the four bytes from 2 to 5.
				int offset = 1;
				
				receiveResult(PACKET_H_IAP_RECORD);
				
				// success 1byte, currentCoin 4byte
				m_nResult = buff[offset];
				offset++;
				
				m_nCoin = byte2int(getPacketResult(offset,4));
				
				// 인앱 코인 값 넣는곳.
				Log.d(LOG_TAG,"내 코인 : " + m_nCoin);
				// A result of 1 sets purchaseState to 3 and any other value sets it to 4.
				// onDrawNetProcess separately maps a result of 0 to WAITING.
				if(m_nResult == 1){
					FishingMainActivity.mMainActivity.purchaseState = 3;
				}else{
					FishingMainActivity.mMainActivity.purchaseState = 4;
				}
				bResult = true;
			}
			else if (nNetKind == PACKET_H_IDLE) { // 대기
				// Both this kind and the final else report success without reading anything. Only
				// the server-error kind and kind 0 leave bResult false.
				bResult = true;
			}   
			else if (nNetKind == PACKET_H_SERVER_ERROR) { // 서버 에러
			}	
			else {
				bResult = true;
			}
			
		} catch(Exception e) {
			disconnect();
		} 
		 
	    return bResult;
	}		

	private byte[] getPacketResult(int offset , int size)
	{
		byte[] ar = new byte[size];
		
		System.arraycopy(buff, offset, ar, 0, size);
		
		return ar;
	}
	
	
	public int receiveResult (int nNetKind) 
	{
		int ret = 0;

		// The first 4 bytes carry the reply length, little-endian, which decides how many more
		// bytes receiveSize takes.
		if(!New_Network.receive(4,nNetKind)){
			Log.d(LOG_TAG,"데이터 받기 실패");
			disconnect();
			ret = -1;
		}else{
			
			int len = byteToInt(New_Network.recvBuf,0);
			
			Log.d(LOG_TAG,"총 바이트 길이 len : " + len );
			
			// When len is zero or negative, buff is not replaced, so the header below is read from
			// whatever buff already holds.
			if(len > 0){
				New_Network.receiveSize(len);
				buff = new byte [len];
				System.arraycopy(New_Network.recvBuf,0,buff,0,len);
				
			}	
			m_nHeader = buff[0];
			
			// A header of 99 sets the instance flag blacklist; nothing here clears it again.
			if(m_nHeader == PACKET_H_BLACKLIST){
				blacklist = true;
			}
			
			Log.d(LOG_TAG,"m_nHeader 받아라~! : " + m_nHeader);
			
			ret = m_nHeader;
		}			
		
		return ret;
	}
	
	public int  getState() {
	   return m_nState; 
	}
	
	public byte[] getReceivedData() {
		return buff;
	}		
	
	/**
	 * Only the first size bytes are transformed and any remaining bytes stay zero. Because the XOR
	 * result is narrowed to a byte, only the low eight bits of code affect it.
	 */
	private byte[] byteXor(byte[] ar, int size,int code) {
		byte[] result = new byte[ar.length];
	    
		for (int i=0; i<size; i++) {
			result[i] =  (byte) (ar[i] ^ code);
		}
	    return result;
	}
	
	/**
	 * Subtracts the default zone's offset at that instant from the current millis. For example, a
	 * zone at +9 hours yields a value 32,400,000 ms lower.
	 */
	public static long GetUTCTime()
	{
	    long pv_localDateTime = System.currentTimeMillis();
	    TimeZone z = TimeZone.getDefault();
	    int offset  = z.getOffset(pv_localDateTime);

	    return pv_localDateTime - offset;
	}
	
	/**
	 * Little-endian: 258 becomes {2, 1, 0, 0}. byte2int reverses it.
	 */
	private static byte[] int2byte(int num) 
	{
		byte[] b = new byte[4];
	    b[0] = (byte)(num & 0xFF);
	    b[1] = (byte)((num >> 8) & 0xFF);
	    b[2] = (byte)((num >> 16) & 0xFF);
	    b[3] = (byte)((num >> 24) & 0xFF);
		
		return b;
	}
	
	/**
	 * Each byte is masked after shifting, so sign extension cannot leak into the higher bytes; {2,
	 * 1, 0, 0} gives 258.
	 */
	private static int byte2int(byte[] b)
	{
		int[] temp = new int[4];
		temp[0] = (b[3] << 24 & 0xFF000000);
		temp[1] = (b[2] << 16 & 0x00FF0000);
		temp[2] = (b[1] << 8 & 0x0000FF00);
		temp[3] = (b[0] << 0 & 0x000000FF);
		
		return temp[0] + temp[1] + temp[2] + temp[3];
	}
	
	/**
	 * Big-endian, the reverse of the int helpers: the most significant byte goes first. byte2Long
	 * reads this order back.
	 */
	private static byte[] Long2byte(long num) 
	{
		 byte[] b = new byte[8];
		 b[0] = (byte)((num >> 56) & 0xFF);
		 b[1] = (byte)((num >> 48) & 0xFF);
		 b[2] = (byte)((num >> 40) & 0xFF);
		 b[3] = (byte)((num >> 32) & 0xFF);
		 b[4] = (byte)((num >> 24) & 0xFF);
		 b[5] = (byte)((num >> 16) & 0xFF);
		 b[6] = (byte)((num >> 8) & 0xFF);
		 b[7] = (byte)(num & 0xFF);

		return b;
	}
	
	private static long byte2Long(byte[] value) {
	    long result = 0;
	    result += ((long)value[0]&0xff) << 56;
	    result += ((long)value[1]&0xff) << 48;
	    result += ((long)value[2]&0xff) << 40;
	    result += ((long)value[3]&0xff) << 32;
	    result += ((long)value[4]&0xff) << 24;
	    result += ((long)value[5]&0xff) << 16;
	    result += ((long)value[6]&0xff) << 8;
	    result += ((long)value[7]&0xff);
	    return result;
	}
}
