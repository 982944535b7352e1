/*
 * Reorders strings reversibly: encrypt moves characters 1 to 3 to the end ("abcdefg" becomes
 * "aefgbcd") and decrypt moves them back; shorter strings pass through.
 */
package com.gs;

public class GSEncry {
	public static String encrypt(String data)
	{
		int dataLen=data.length();
		if(dataLen>=5)
		{
		  return data.substring(0,1)+data.substring(4,dataLen)+data.substring(1,4);
		}
		else
		{
			return data;
		}
	}
	public static String decrypt(String data)
	{
		int dataLen=data.length();
		if(dataLen>=5)
		{
			return data.substring(0,1)+data.substring(dataLen-3, dataLen)+data.substring(1,dataLen-3);
		}
		else
		{
			return data;
		}
	}
	
}
