/*
 * Carries the details of one P2P tunnel session. The getters return mode and NAT type as unsigned
 * values 0–255, and the remote IP as text up to its first NUL byte.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfoEx {
	int nSID=0;
	byte nMode=0;
	byte nNatType=0;
	byte[] szRemoteIP=null;
	int nRemotePort=0;
	int nVersion=0;
	
	public int getMode()
	{
        return nMode&0xFF;
	}
	
	public int getNatType()
	{
		return nNatType&0xFF;
	}
	
	public String getRemoteIP()
	{
	    int i = 0; 
	    for ( i=0 ; i< szRemoteIP.length;  i++) { 
	      if (szRemoteIP[i] == '\0') 
	        break; 
	    } 
	    // An empty or NUL-first address array gives an empty string.
	    if ( i == 0 ) return ""; 
	     
	    return new String(szRemoteIP, 0,  i);
	}
	
	public int getSID()
	{
		return nSID;
	}
	
	public int getRemotePort()
	{
		return nRemotePort;
	}
	
	public int getVersion()
	{
		return nVersion;
	}
}
