/*
 * Smooths RSSI readings by keeping the last five as linear power, averaging the nonzero entries
 * and converting the average back to decibels, so the mean is taken over power rather than dB.
 */
package com.belvitec.nowplay.sdk.beacon;

class NowplayRSSIAccumulator
{
	private static final int SAVE = 5;

	/**
	 * 0.0 marks an empty slot; a converted reading is always positive.
	 */
	private double[] mAccumulatedWindow = new double[SAVE];
	private int mSaveCount;


	protected NowplayRSSIAccumulator()
	{
		initializeWindow();
	}
	
	
	private void initializeWindow()
	{
		for (int i = 0; i <SAVE; i++)
			mAccumulatedWindow[i] = 0.0;

		mSaveCount = 0;
	}

	
	protected int getAccumulatedRssi(int rssi)
	{
		// Circular write: mSaveCount wraps from 5 to 0, so the oldest reading is overwritten.
		mAccumulatedWindow[mSaveCount] = decibelToPower(rssi);
		mSaveCount++;

		if(mSaveCount >= SAVE)
			mSaveCount %= SAVE;

		return getAvgWindow();
	}
	

	private int getAvgWindow()
	{
		// Example: -60 and -70 become 1e-6 and 1e-7, average 5.5e-7, and 10*log10 gives -62.6,
		// rounded to -63 rather than the dB mean of -65.
		int nonZeroCount = 0;
		double avgPower = 0.0;

			for(int i =0;i<SAVE;i++)
			{
				if( mAccumulatedWindow[i] != 0.0)
				{
					avgPower += mAccumulatedWindow[i];

					nonZeroCount++;
				}
			}

			avgPower /= nonZeroCount;

		return  powerToDecibel(avgPower);
	}
	

	protected double[] getAccumulatedWindow()
	{
		return mAccumulatedWindow;
	}	
	
	
	protected int setAccumulatedWindow(double accumulatedWindow[])
	{
		// Copies only nonzero entries, starting at the current write position, so existing
		// readings may be overwritten.
		for(int i =0;i<SAVE;i++)
		{
			if( accumulatedWindow[i] != 0.0)
			{
				mAccumulatedWindow[mSaveCount] = accumulatedWindow[i];
				mSaveCount++;
				
				if(mSaveCount >= SAVE)
					mSaveCount %= SAVE;
			}
		}

		return  getAvgWindow();
	}
	

	protected double decibelToPower(int decibel)
	{
		return Math.pow(10, (decibel * 1.0)/10);
	}
	

	protected int powerToDecibel(double power)
	{
		// Math.round rounds halves upward.
		Long decibel = Math.round(10 * Math.log10(power));

		return decibel.intValue();
	}
}
