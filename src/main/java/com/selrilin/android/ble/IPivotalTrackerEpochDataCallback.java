/*
 * Callbacks for an epoch read: scan timeout, connection made, completed data matrix, or numbered
 * failure.
 */
package com.selrilin.android.ble;

public interface IPivotalTrackerEpochDataCallback
{

	void ScanTimedOut();

	void NotifyReadingEpochDataCompleted(byte[][] epochDataMatrix);

	void NotifyReadingEpochDataFail(int errorCode);

	void SwitchLoaders();
	
}
