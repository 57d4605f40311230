/*
 * Returns a key's stored bytes only when its state is 1; otherwise null.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

public class ETDeviceCustom extends ETDevice{
	
	@Override
	public byte[] GetKeyValue(int index) throws Exception{
		ETKey key = GetKeyByValue(index);
		if(key.GetState() == 1){
			return key.GetValue();
		}
		return null;
	}

}
