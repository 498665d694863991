/*
 * Represents one detected beacon (iBeacon or Eddystone UID or URL) with its identity key, smoothed
 * RSSI, detection timestamps and inside/outside state, plus group data looked up from stored
 * server information. Raw readings pass through setRssi into a NowplayRSSIAccumulator, and
 * isExpired and isValid judge age from lastDetectTimeMillis. jsonString and the JSON constructor
 * round-trip the fields the manager persists. setBeaconInfo and isAllow decrypt the "infos"
 * preference and look the beacon up by its upper-cased key.
 */
package com.belvitec.nowplay.sdk.beacon;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUtil;

import java.util.Comparator;

import org.json.JSONObject;

public class NowplayBeacon implements Parcelable
{
	/**
	 * Type codes stored in beacontype; they decide how the key is built.
	 */
	public static final int ibeaconType = 0;
	public static final int eddystone_url_Type = 1;
	public static final int eddystone_uid_Type = 2;

	/**
	 * Sorts strongest first: compare(-60, -80) gives -80 - (-60) = -20, so the -60 beacon comes
	 * first.
	 */
	public static Comparator<NowplayBeacon> comparatorRssi = new Comparator<NowplayBeacon>()
	{
		@Override
		public int compare(NowplayBeacon lhs, NowplayBeacon rhs)
		{
			return (rhs.getRssi() - lhs.getRssi());
		}
	};
	
	public static final Parcelable.Creator<NowplayBeacon> CREATOR = new Parcelable.Creator<NowplayBeacon>()
	{
		public NowplayBeacon createFromParcel(Parcel source)
		{
			return new NowplayBeacon(source);
		}

		public NowplayBeacon[] newArray(int size)
		{
			return new NowplayBeacon[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}	

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{			
	}	

	/**
	 * Flags are set here because readFromParcel restores only UUID, major and minor.
	 */
	protected NowplayBeacon(Parcel in)
	{
		firstDetected = true;
		stateChanged = false;

		readFromParcel(in);
	}

	protected void readFromParcel(Parcel in)
	{
		// Reads a string, then two ints, in that order.
		proximityUUID = in.readString();
		major = in.readInt();
		minor = in.readInt();	
	}	

	private int beacontype;
	private String proximityUUID;
	private int major;
	private int minor;
	private String eddystoneNamespace; 
	private String eddystoneInstance;
	private String eddystoneURL;
	
	/**
	 * Identity string used by equals and for lookups in "infos": "uuid-major-minor" for iBeacon,
	 * "namespace-instance" for Eddystone UID, the URL for Eddystone URL.
	 */
	private String key;
	private int rssi;
	/**
	 * -1 means not yet detected; isExpired resets lastDetectTimeMillis to -1.
	 */
	private long startDetectTimeMillis;
	private long lastDetectTimeMillis;	
	private BeaconState currState;
	private BeaconState prevState;	
	private boolean firstDetected;	
	private boolean stateChanged;

	private int groupID;
	private String name;
	private String targetURL;

	private NowplayRSSIAccumulator rssiAccumulator;
	
	/**
	 * beacontype keeps its default 0 (ibeaconType) and key stays null.
	 */
	public NowplayBeacon()
	{
		firstDetected = true;
		stateChanged = false;
		
		proximityUUID = "";
		major = -1;
		minor = -1;

		startDetectTimeMillis = -1;
		lastDetectTimeMillis = -1;		
		currState = BeaconState.UNKNOWN;
		prevState = BeaconState.NONE;
		firstDetected = true;
		stateChanged = false;

		groupID = 0;		
		targetURL = "";
		rssiAccumulator = new NowplayRSSIAccumulator();
		name = "";
	}

	public NowplayBeacon(String proximityUUID, int major, int minor)
	{
		firstDetected = true;
		stateChanged = false;

		beacontype = NowplayBeacon.ibeaconType;
		
		// Splits a 32-character hex UUID into 8-4-4-4-12 groups, e.g.
		// "0123456789ABCDEF0123456789ABCDEF" becomes "01234567-89AB-CDEF-0123-456789ABCDEF"; fewer
		// than 20 characters makes substring throw.
		this.proximityUUID = String.format("%s-%s-%s-%s-%s",proximityUUID.substring(0, 8),proximityUUID.substring(8, 12),proximityUUID.substring(12, 16),proximityUUID.substring(16, 20),proximityUUID.substring(20,proximityUUID.length()));
		this.major = major;
		this.minor = minor;

		// Example: that UUID with major 1 and minor 2 gives
		// "01234567-89AB-CDEF-0123-456789ABCDEF-1-2".
		this.key = String.format("%s-%s-%s",  this.proximityUUID, this.major, this.minor);
		startDetectTimeMillis = -1;
		lastDetectTimeMillis = -1;
		currState = BeaconState.UNKNOWN;
		prevState = BeaconState.NONE;
		firstDetected = true;
		stateChanged = false;

		rssiAccumulator = new NowplayRSSIAccumulator();
		
		name = "";
	}


	public NowplayBeacon(int frameType,String namespace, String instance, String url)
	{
		firstDetected = true;
		stateChanged = false;
		
		beacontype = frameType; 

		proximityUUID = "";
		major = -1;
		minor = -1;

		eddystoneNamespace = namespace;
		eddystoneInstance = instance;
		eddystoneURL = url;

		// Every frame type other than UID uses the URL alone as the key.
		if(beacontype == NowplayBeacon.eddystone_uid_Type)
			key = String.format("%s-%s", eddystoneNamespace, eddystoneInstance, minor);	
		else
			key = String.format("%s", eddystoneURL);
		
		startDetectTimeMillis = -1;
		lastDetectTimeMillis = -1;
		currState = BeaconState.UNKNOWN;
		prevState = BeaconState.NONE;
		firstDetected = true;
		stateChanged = false;
		rssiAccumulator = new NowplayRSSIAccumulator();
		
		name = "";
	}
	
	/**
	 * Reads the format jsonString writes; a parse failure is swallowed and leaves later fields at
	 * Java defaults. Type, name, target URL and the Eddystone fields are not in the JSON, so they
	 * keep their defaults.
	 */
	public NowplayBeacon(String jsonString)
	{
		firstDetected = true;
		stateChanged = false;
		
		try
		{
			JSONObject json = new JSONObject(jsonString);

			groupID = json.getInt("groupID");
			key = json.getString("key");
			proximityUUID = json.getString("proximityUUID");
			major = json.getInt("major");
			minor = json.getInt("minor");
			rssi = json.getInt("rssi");
			startDetectTimeMillis = json.getLong("startDetectTimeMillis");
			lastDetectTimeMillis = json.getLong("lastDetectTimeMillis");

			// Any unrecognized state string maps to NONE.
			switch (json.getString("currState"))
			{
				case "inside":
					currState = BeaconState.INSIDE;
					break;
				case "outside":
					currState = BeaconState.OUTSIDE;
					break;
				case "unknown":
					currState = BeaconState.UNKNOWN;
					break;
				default:
					currState = BeaconState.NONE;
					break;
			}

			switch (json.getString("prevState"))
			{
				case "inside":
					prevState = BeaconState.INSIDE;
					break;
				case "outside":
					prevState = BeaconState.OUTSIDE;
					break;
				case "unknown":
					prevState = BeaconState.UNKNOWN;
					break;
				default:
					prevState = BeaconState.NONE;
					break;
			}

			// Booleans are stored as 1 and 0.
			firstDetected = (json.getInt("firstDetected") != 0) ? true : false;
			stateChanged = (json.getInt("stateChanged") != 0) ? true : false;

			// A fresh accumulator, so RSSI smoothing history is not restored.
			rssiAccumulator = new NowplayRSSIAccumulator();
		}
		catch(Exception e)
		{
		}
	}


	public String jsonString()
	{
		// Built by hand with format specifiers; booleans are written as 1/0 to match the
		// constructor's getInt reads.
		String jsonString = "{\"groupID\":%d,\"key\":\"%s\",\"proximityUUID\":\"%s\",\"major\":%s,\"minor\":%d,\"rssi\":%d,\"startDetectTimeMillis\":%d,\"lastDetectTimeMillis\":%d,\"currState\":\"%s\",\"prevState\":\"%s\",\"firstDetected\":%d,\"stateChanged\":%d}";

		jsonString = String.format(jsonString, groupID,key,proximityUUID,major,minor,rssi,startDetectTimeMillis,lastDetectTimeMillis, currState.getValue(),prevState.getValue(),firstDetected ? 1: 0, stateChanged ? 1:0 );

		return jsonString;
	}
	
	public String getKey()
	{
		return key;
	}

	public int getBeaconType()
	{
		return beacontype;
	}

	public String getProximityUUID()
	{
		return proximityUUID;
	}

	public int getMajor()
	{
		return major;
	}

	public int getMinor()
	{
		return minor;
	}

	public String getEddystoneNamespace()
	{
		return eddystoneNamespace;
	}

	public String getEddystoneInstance()
	{
		return eddystoneInstance;
	}	

	public String getEddystoneURL()
	{
		return eddystoneURL;
	}	
	

	public void setBeaconInfo(Context context)
	{
		NowplayPreference pref = new NowplayPreference(context);

		String infos = pref.getValue("infos", "");

		if (infos != null && !infos.isEmpty())
		{
			// The stored value is decrypted before it is parsed as JSON.
			String decryptInfo = NowplayUtil.DecryptResponse(infos);

			try
			{

				JSONObject obj = new JSONObject(decryptInfo);

				// beacons
				JSONObject objBeacons = obj.getJSONObject("beacons");

				// The beacons object is keyed by the upper-cased key; a missing entry makes
				// org.json throw, which is caught and leaves group, name and URL unchanged.
				JSONObject dectBeacon = objBeacons.getJSONObject(this.getKey().toUpperCase());

				if (dectBeacon != null)
				{
					int groupId = dectBeacon.getInt("beacon_group_id");

					setGroupID(groupId);

					String beaconName = dectBeacon.getString("name");

					setName(beaconName);

					JSONObject objGroups = obj.getJSONObject("beacon_groups");

					// Groups are keyed by the decimal group id.
					JSONObject group = objGroups.getJSONObject(String.valueOf(groupId));

					if (group != null)
					{
						String targetUrl = group.getString("target_url");

						setTargetURL(targetUrl);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public void setTargetURL(String url)
	{
		targetURL = url;
	}

	public String getTargetURL()
	{
		return targetURL;
	}
	
	public void setGroupID(int id)
	{
		groupID = id;
	}	
	
	public int getGroupID()
	{
		return groupID;
	}
	

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}


	public int getRssi()
	{
		return rssi;
	}	
	

	public void setRssi(int rssi)
	{	
		// Stores the smoothed average, not the raw reading.
		this.rssi = rssiAccumulator.getAccumulatedRssi(rssi);		
	}
	

	public long getStartDetectTimeMilli()
	{
		return startDetectTimeMillis;
	}
	
	public void setStartDetectTimeMillis(long timeMillis)
	{
		this.startDetectTimeMillis = timeMillis;
	}

	public long getLastDetectTimeMillis()
	{
		return lastDetectTimeMillis;
	}
	
		

	public void setLastDetectTimeMillis(long timeMillis)
	{
		this.lastDetectTimeMillis = timeMillis;
	}		

	/**
	 * Example: last 1000, current 7000, expiry 5000 gives 6000 > 5000, so the beacon is expired;
	 * lastDetectTimeMillis then becomes -1, so later calls return false and isValid stays false.
	 */
	public boolean isExpired(long currentTimeMillis,long expireTimeMills)
	{
		boolean expiredStatus = false;

		if (lastDetectTimeMillis != -1 && (currentTimeMillis - lastDetectTimeMillis) > expireTimeMills)
			expiredStatus = true;

		if (expiredStatus)
			lastDetectTimeMillis = -1;

		return expiredStatus;
	}
	
	
	public boolean isValid( long currentTimeMills )
	{
		boolean validStatus = false;

		// Strictly less than the valid period; -1 is never valid.
		if(lastDetectTimeMillis != -1 && (currentTimeMills - lastDetectTimeMillis) < BeaconScanService.NP_BLE_VALID_PERIOD)
		{
			validStatus = true;	
		}
		
		return validStatus;
	}


	/**
	 * True only when the beacon's upper-cased key appears in the decrypted "infos" beacons object.
	 */
	public boolean isAllow(Context context)
	{
		boolean isAllow = false;

		NowplayPreference pref = new NowplayPreference(context);

		String infos = pref.getValue("infos", "");

		if (infos != null && !infos.isEmpty())
		{
			String dectInfo = NowplayUtil.DecryptResponse(infos);

			try
			{
				JSONObject obj = new JSONObject(dectInfo);

				// beacons
				JSONObject objBeacons = obj.getJSONObject("beacons");

				// check
				JSONObject dectBeacon = objBeacons.getJSONObject(this.getKey().toUpperCase());

				if (dectBeacon != null)
					isAllow = true;
			}
			catch (Exception e)
			{

			}

		}

		return isAllow;
	}
	
	
	public BeaconState getPrevState()
	{
		return prevState;
	}
	
	public BeaconState getCurrState()
	{	
		return currState;
	}
	
	public void setCurrState(BeaconState state)
	{
		// prevState is overwritten on every call; e.g. INSIDE to INSIDE gives stateChanged false,
		// OUTSIDE to INSIDE gives true.
		this.prevState = currState;
		this.currState = state;
		
	    if( this.prevState != this.currState )
			stateChanged = true;
		else
			stateChanged = false;
	}

	
	public boolean getFirstDetected()
	{
		return firstDetected;
	}	
	
	public void setFirstDetected( boolean status)
	{
		firstDetected = status;
	}

	public boolean getStateChanged()
	{
		return stateChanged;
	}


	public double[] getAccumulatedWindow()
	{
		// Returns the accumulator's own array.
		return rssiAccumulator.getAccumulatedWindow();
	}
	
	public void setAccumulatedWindow(double[] accumulatedWindow)
	{
		// Merges the given window into this accumulator, and rssi becomes the new average.
		rssi = rssiAccumulator.setAccumulatedWindow(accumulatedWindow);
	}
	

	/**
	 * Identity is major, minor and UUID, with the UUID compared case-insensitively, and the key,
	 * which is all that tells Eddystone beacons (no UUID, major or minor) apart.
	 */
	@Override
	public boolean equals(Object o)
	{
		NowplayBeacon targetBeacon = (NowplayBeacon) o;

		// String.valueOf makes two null keys compare equal as "null".
		return ((minor == targetBeacon.getMinor()) && (major == targetBeacon.getMajor()) && (proximityUUID.toLowerCase().equals(targetBeacon.getProximityUUID().toLowerCase())) && String.valueOf(key).equals(String.valueOf(targetBeacon.getKey())));
	}
	
	@Override
	public String toString()
	{
		return String.format("%s, rssi %s/ ibeacon : %s,%s,%s / eddystone : %s,%s,%s", getBeaconType(), getRssi(), getProximityUUID(), getMajor(), getMinor(),getEddystoneNamespace(), getEddystoneInstance(),getEddystoneURL());
	}
}
