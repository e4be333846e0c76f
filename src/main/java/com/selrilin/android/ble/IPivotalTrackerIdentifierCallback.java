/*
 * Receives a found tracker's address and its system identifier bytes.
 */
package com.selrilin.android.ble;

public interface IPivotalTrackerIdentifierCallback 
{

	void NotifyIdentifierFound(String address, byte[] systemId);
}
