/*
 * Builds the key table for an IPTV remote on top of ETDevice, using an IPTV lookup object to fill
 * key values. Each of the three constructors registers 23 keys with odd codes in the 0x2100 range,
 * then one extended key whose value is null. They differ in how a key's value is obtained: the
 * no-argument form leaves it unset and zeroes the other fields, the row form looks it up by row,
 * and the brand form looks it up by brand and did.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import et.song.remote.face.IR;
import et.song.remote.instance.IPTV;

public class ETDeviceIPTV extends ETDevice
{
	private IR iptv = null;
	public ETDeviceIPTV()
	{
		iptv = new IPTV();
		// Codes come from i*2+1|0x2100, where * and + bind before |, so i=0 gives 0x2101 and i=22
		// gives 45, which is 0x2D, so 0x212D.
		for(int i=0;i<23;i++)
		{
			ETKey key = new ETKey();
			key.SetState(1);
			key.SetKey(i*2+1|0x2100);
			key.SetDID(0);
			key.SetBrandIndex(0);
			key.SetBrandPos(0);
			key.SetName("");
			key.SetPos(0, 0);
			key.SetRes(0);
			key.SetRow(0);
			SetKey(key);
		}
		
		for(int i=0;i<1;i++)
		{
			ETKeyEx ex = new ETKeyEx();
			// The loop runs once, so the single extended code is 0x12100|1 = 0x12101.
			ex.SetKey(0x12100|i*2+1);
			try {
				ex.SetValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKeyEx(ex);
		}
	}
	public ETDeviceIPTV(int row)
	{
		iptv = new IPTV();
		for(int i=0;i<23;i++)
		{
			ETKey key = new ETKey();
			key.SetState(3);
			key.SetKey(i*2+1|0x2100);
			key.SetRow(row);
			try {
				// If Search throws, the trace is printed and SetKey still registers the key,
				// without a value from this lookup.
				key.SetValue(iptv.Search(row, key.GetKey()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKey(key);
		}
		for(int i=0;i<1;i++)
		{
			ETKeyEx ex = new ETKeyEx();
			ex.SetKey(0x12100|i*2+1);
			try {
				ex.SetValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKeyEx(ex);
		}
	}
	
	public ETDeviceIPTV(int brand,int did)
	{
		iptv = new IPTV();
		for(int i=0;i<23;i++)
		{
			ETKey key = new ETKey();
			key.SetState(2);
			key.SetKey(i*2+1|0x2100);
			key.SetBrandIndex(brand);
			key.SetBrandPos(did);
			try {
				// Same lookup as the row form, but keyed by brand, did and key code.
				key.SetValue(iptv.Search(brand, did, key.GetKey()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKey(key);
		}
		for(int i=0;i<1;i++)
		{
			ETKeyEx ex = new ETKeyEx();
			ex.SetKey(0x12100|i*2+1);
			try {
				ex.SetValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKeyEx(ex);
		}
	}
}
