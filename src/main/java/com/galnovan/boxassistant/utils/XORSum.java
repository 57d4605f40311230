/*
 * Computes a one-byte XOR checksum and checks a frame whose last byte should equal the XOR of
 * every byte from index 2 through the second-to-last byte.
 */
package com.galnovan.boxassistant.utils;

public class XORSum {
	public static byte XORSum(byte[] data) {  
        byte retData = 0;  
        //Byte 实现数据异或操作   
        for (byte b : data)   
            retData ^= b;  
        return retData;  
    }
	/**
	 * For a 6-byte frame, bytes 2 to 4 are XORed and compared with byte 5. The array needs at
	 * least 3 bytes.
	 */
	public static boolean CheckDataValued(byte[] datas){
		int datasLen = datas.length;
		byte checkValue[] = new byte[datasLen - 3];
		byte data = datas[datasLen - 1];
		System.arraycopy(datas, 2,checkValue, 0, datasLen - 3);
		byte valued = XORSum(checkValue);
		return data == valued;
	}
}
