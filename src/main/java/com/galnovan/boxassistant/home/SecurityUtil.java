/*
 * Static helpers that return hex strings. md5 hashes bytes, getPublicKey turns a hex X.509-encoded
 * key into an RSA public key, and encrypt(String, byte[]) uses that key to encrypt a buffer.
 * Errors inside md5 and the RSA encryption are caught and give a null result.
 */
package com.galnovan.boxassistant.home;

import com.galnovan.boxassistant.utils.Utils;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;

public class SecurityUtil
{
	/*
	 * 产生随机数, 返回十六进制字串
	 */
	public static String rand()
	{
		Random r = new Random(System.currentTimeMillis());
		int n = 0;
		
		// Sums 17 values from a generator seeded with the current time. The int sum wraps on
		// overflow, so a negative total prints as 8 two's-complement hex digits.
		for(int i=0; i<17; ++i)
			n += r.nextInt();
		
		return Integer.toHexString(n);
	}
	
	/*
	 * 调用MD5算法计算一堆二进制数据的MD5算法, 返回的是十六进制的英文合法字串
	 */
	public static String md5(byte[] buffer)
	{
		String s = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			md.update(buffer, 0, buffer.length);
			byte[] ret = md.digest();
			s = Utils.byteArrayToHexString(ret);
		}
		catch(Exception e){}
		
		return s;
	}
	
	public static byte[] encrypt(byte[] buffer)
	{
		return null;
	}
	
	public static byte[] decrypt(byte[] buffer)
	{
		return null;
	}
	
	private static String makeKey()
	{
		return null;
	}
	
	
	/*
	 * 将十六进制字串形式的X509编码公钥转换为RSA公钥
	 */
	private static PublicKey getPublicKey(String key) throws Exception
	{
		byte[] bs = Utils.hexStringToByteArray(key);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bs);

		KeyFactory factory = KeyFactory.getInstance("RSA");
		return factory.generatePublic(keySpec);
	}
	
	/*
	 * RSA加密,返回的是十六进制的字串
	 */
	public static String encrypt(String pubkey, byte[] buffer)
	{
		String s = null;
		
		try
		{
			PublicKey key = getPublicKey(pubkey);
			
			// "RSA" without a mode or padding uses the provider's default transformation for RSA.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			s = Utils.byteArrayToHexString(cipher.doFinal(buffer));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return s;
	}
}
