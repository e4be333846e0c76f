/*
 * Reports whether applying settings succeeded or failed, or that scanning timed out.
 */
package com.selrilin.android.ble;

public interface IPivotalTrackerSettingsCallback 
{
	void NotifySettingsCompleted();
    void NotifySettingsFailed();
    void ScanTimedOut();
}
