/*
 * Reports a settings write's success or failure, a scan timeout, and a found tracker's address and
 * identifier.
 */
package com.selrilin.android.ble;

public interface IPivotalTrackerIdentifierWriteCallback 
{
	void NotifySettingsCompleted();
    void NotifySettingsFailed();
    void ScanTimedOut();
    void NotifyIdentifierFound(String deviceAddress, byte[] systemId);
}
