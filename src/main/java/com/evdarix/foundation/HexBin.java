/*
 * Converts bytes to two-digit uppercase hex and back: {0x0A, 0xFF} encodes to "0AFF". decode reads
 * two characters at a time, so the input must have an even length and contain only hex digits.
 */
package com.evdarix.foundation;

import java.io.ByteArrayOutputStream;

public class HexBin
{
	public static String encode(byte bufP[])
	{
		String ret = "";
		for(int i = 0; i < bufP.length; i++)
		{
			ret += zeroPad(Integer.toHexString(bufP[i] & 0xFF).toUpperCase()); 
		}
		return ret;
	}
	
	public static byte[] decode(String strP)
	{
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		for(int i = 0; i < strP.length(); i+=2)
		{
			byte val = (byte)Integer.parseInt(strP.substring(i, i + 2), 16);
			baos.write(val);
		}
		return baos.toByteArray();
	}
	
	private static String zeroPad(String strP)
	{
		if(strP.length() == 1)
		{
			return "0" + strP;
		}
		return strP;
	}
}
