/*
 * Builds the key table for a TV remote on top of ETDevice, in the same way as the IPTV device but
 * with 25 keys in the 0x2000 range. Each constructor registers odd key codes, then one extended
 * key with a null value. The no-argument form zeroes the key fields and leaves values unset. The
 * row and brand forms fill each value from the TV lookup and still add the key when the lookup
 * throws.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import et.song.remote.face.IR;
import et.song.remote.instance.TV;

public class ETDeviceTV extends ETDevice
{
	private IR tv = null;
	public ETDeviceTV()
	{
		tv = new TV();
		// The code is i*2+1|0x2000: i=0 gives 0x2001 and i=24 gives 49, which is 0x31, so 0x2031.
		// The odd part stays below 0x100, so the OR never changes the 0x2000 bits.
		for(int i=0;i<25;i++)
		{
			ETKey key = new ETKey();
			key.SetState(1);
			key.SetKey(i*2+1|0x2000);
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
			// This runs once and yields the single extended code 0x12001.
			ex.SetKey(0x12000|i*2+1);
			try {
				ex.SetValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKeyEx(ex);
		}
	}
	public ETDeviceTV(int row)
	{
		tv = new TV();
		for(int i=0;i<25;i++)
		{
			ETKey key = new ETKey();
			key.SetState(3);
			key.SetKey(i*2+1|0x2000);
			key.SetRow(row);
			try {
				// A thrown lookup is only printed, and the key is still passed to SetKey.
				key.SetValue(tv.Search(row, key.GetKey()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKey(key);
		}
		for(int i=0;i<1;i++)
		{
			ETKeyEx ex = new ETKeyEx();
			ex.SetKey(0x12000|i*2+1);
			try {
				ex.SetValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKeyEx(ex);
		}
	}
	
	public ETDeviceTV(int brand,int did)
	{
		tv = new TV();
		for(int i=0;i<25;i++)
		{
			ETKey key = new ETKey();
			key.SetState(2);
			key.SetKey(i*2+1|0x2000);
			key.SetBrandIndex(brand);
			key.SetBrandPos(did);
			try {
				// The value comes from brand, did and key code rather than row.
				key.SetValue(tv.Search(brand, did, key.GetKey()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKey(key);
		}
		for(int i=0;i<1;i++)
		{
			ETKeyEx ex = new ETKeyEx();
			ex.SetKey(0x12000|i*2+1);
			try {
				ex.SetValue(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SetKeyEx(ex);
		}
	}
}
