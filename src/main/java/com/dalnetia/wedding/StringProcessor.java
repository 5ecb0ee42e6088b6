/*
 * Splits strings on fixed separators, one public method per separator, all through String.split.
 * Each token is a regular expression, so brackets and bars are escaped: paser1 splits on the
 * literal "[&]", paser3 on "[||]", paser4 on a single space and paser7 on "@".
 */
package com.dalnetia.wedding;

public class StringProcessor {
	private static String token1 = "\\[&\\]";
	private static String token2 = "\\[,\\]";
	private static String token3 = "\\[\\|\\|\\]";
	private static String token4 = " ";
	private static String token5 = "\\[\\^\\]";
	private static String token6 = "\\[,\\]";
	private static String token7 = "@";
	private static String token8 = "\\[\\|\\]";
	private static String token9 = "\\[p\\]";
	
	/**
	 * String.split drops trailing empty pieces, so "a@" gives one element; a string without the
	 * separator comes back as a single element.
	 */
	private static String[] paser(String data,String token)
	{
		return data.split(token);
	}
	 
	public static String[] paser1(String data)
	{
		return paser(data, token1);
	}
	
	public static String[] paser2(String data)
	{
		return paser(data, token2);
	}
	
	public static String[] paser3(String data)
	{
		return paser(data, token3);
	}
	
	public static String[] paser4(String data)
	{
		return paser(data, token4);
	}
	
	public static String[] paser5(String data)
	{
		return paser(data, token5);
	}	
	
	public static String[] paser6(String data)
	{
		return paser(data, token6);
	}

	public static String[] paser7(String data)
	{
		return paser(data, token7);
	}
	
	public static String[] paser8(String data)
	{
		return paser(data, token8);
	}
	
	public static String[] paser9(String data)
	{
		return paser(data, token9);
	}
}
