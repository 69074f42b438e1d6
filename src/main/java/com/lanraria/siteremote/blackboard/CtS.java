/*
 * Builds blackboard key strings by joining parts with fixed path segments: GetContentKey("x", "f")
 * gives "x/d/f", GetSetMethodKey gives "x/m/f/SetMethod", and GetFeaturesKey("x") puts the segment
 * first, giving "/dcf/x".
 */
package com.lanraria.siteremote.blackboard;

/**
 * Key parts and key builders for blackboard entries
 *
 */
public final class CtS
{	
	public final static String Data = "/d/";
	public final static String Meta = "/m/";
	public final static String Features = "/dcf/";
	
	public static String GetFileInfoKey(String as_AreaTAC, String as_FileName)
	{
		return as_AreaTAC + Meta + as_FileName;
	}
	
	public static String GetSetMethodKey(String as_AreaTAC, String as_FileName)
	{
		return as_AreaTAC + Meta + as_FileName + "/SetMethod";
	}
	
	public static String GetContentKey(String as_AreaTAC, String as_FileName)
	{
		return as_AreaTAC + Data + as_FileName;
	}
	
	public static String GetFeaturesKey(String as_AreaTAC)
	{
		return Features + as_AreaTAC;
	}
}
