/*
 * Identifies a performance counter by category, counter name, instance name and query interval,
 * plus an Idx that equality ignores. In Matches, null names and an interval of -1 ms act as
 * wildcards, while equals compares all four values exactly. Static helpers build and recognise
 * placeholder instance names for monitored apps.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.siteremote.blackboard.Ref;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Duration;

import java.util.Objects;

public class CounterDefinition {
	private static final String AppInstanceTemplate = "$(MonitoredApp%d)";
	/**
	 * The template text before "%d", that is "$(MonitoredApp".
	 */
	private static final String AppInstancePre = AppInstanceTemplate.substring(0, AppInstanceTemplate.indexOf("%"));

	/**
	 * The index is 0-based here but 1-based in the name: index 0 gives "$(MonitoredApp1)".
	 */
	public static String GetMonitoredAppInstanceName( int appIndex ) {
		return String.format(AppInstanceTemplate, appIndex+1);
	}
	
	/**
	 * Reverses GetMonitoredAppInstanceName: "$(MonitoredApp3)" sets appIndex to 2 and returns
	 * true. A name with the right prefix and closing ")" but a non-numeric middle makes parseInt
	 * throw NumberFormatException.
	 */
	public static boolean IsMonitoredAppInstanceName( String as_InstanceName, Ref<Integer> appIndex ) {
		if( as_InstanceName == null || !as_InstanceName.startsWith(AppInstancePre) || !as_InstanceName.endsWith(")") ) {
			return false;
		}
		
		appIndex.set(Integer.parseInt( as_InstanceName.substring(AppInstancePre.length(), as_InstanceName.length() - 1)) - 1);
		
		return true;
	}
		 
	public final long Idx;
	public final String CategoryName;
	public final String CounterName;
	public final String InstanceName;
	public final Duration QueryInterval;
	
	/**
	 * Also true when the interval is below 1 ms, which covers the -1 default of the shorter
	 * constructors. The argument and its QueryInterval must not be null.
	 */
	public static boolean isNullOrEmpty( CounterDefinition ak_CounterDefinition ) {
		return 
				ak_CounterDefinition.CategoryName == null || 
				ak_CounterDefinition.CounterName == null || 
				ak_CounterDefinition.InstanceName == null || 
				(ak_CounterDefinition.QueryInterval.getMillis())<1l;
	}
	
	/**
	 * Copies every field of the template except the instance name, which is replaced.
	 */
	public static CounterDefinition CloneInstance( CounterDefinition ak_InstanceTemplate, String as_InstanceName ) {
		return new CounterDefinition(
				ak_InstanceTemplate.Idx,
				ak_InstanceTemplate.CategoryName, 
				ak_InstanceTemplate.CounterName, 
				as_InstanceName, 
				ak_InstanceTemplate.QueryInterval);
	}
	
	/**
	 * Without an interval the sentinel -1 ms is used, which Matches treats as any interval.
	 */
	public CounterDefinition( long ai_Idx, String as_CategoryName, String as_CounterName ) {
		this( ai_Idx, as_CategoryName, as_CounterName, null, new Duration(-1) );
	}
	public CounterDefinition( long ai_Idx, String as_CategoryName, String as_CounterName, String as_InstanceName ) {
		this( ai_Idx, as_CategoryName, as_CounterName, as_InstanceName, new Duration(-1) );
	}
	public CounterDefinition( long ai_Idx, String as_CategoryName, String as_CounterName, String as_InstanceName, Duration adt_QueryInterval ) {
		CategoryName = as_CategoryName;
		CounterName = as_CounterName;
		InstanceName = as_InstanceName;
		QueryInterval = adt_QueryInterval;
		Idx = ai_Idx;
	}

	public CounterDefinition( CounterDefinition ak_OtherCounterDefinition ) {
		this( ak_OtherCounterDefinition.Idx, 
			  ak_OtherCounterDefinition.CategoryName, 
			  ak_OtherCounterDefinition.CounterName, 
			  ak_OtherCounterDefinition.InstanceName, 
			  ak_OtherCounterDefinition.QueryInterval);
	}
	
	/**
	 * Each field matches when either side is null (or -1 ms for the interval) or both are equal;
	 * for example, a null InstanceName matches every instance whose category, counter and interval
	 * also match.
	 */
	public boolean Matches( CounterDefinition ak_OtherDefinition ) {
		return  
			(CategoryName == null || ak_OtherDefinition.CategoryName == null || CategoryName.equals(ak_OtherDefinition.CategoryName)) &&
			(CounterName == null || ak_OtherDefinition.CounterName == null || CounterName.equals(ak_OtherDefinition.CounterName)) &&
			(InstanceName == null || ak_OtherDefinition.InstanceName == null || InstanceName.equals(ak_OtherDefinition.InstanceName)) &&
			(QueryInterval.getMillis() == -1 || ak_OtherDefinition.QueryInterval.getMillis() == -1 || QueryInterval.getMillis() == ak_OtherDefinition.QueryInterval.getMillis());
	}

	@Override
	public boolean equals( Object object ) {
		if( !(object instanceof CounterDefinition) )
			return false;

		CounterDefinition ak_Other = (CounterDefinition)object;
		return equals( ak_Other );
	}

	/**
	 * Idx is left out, so definitions that differ only in Idx are equal; hashCode also leaves Idx
	 * out to stay consistent with this.
	 */
	public boolean equals( CounterDefinition ak_Other ) {
		return 
			this == ak_Other || 
			(StringUtils.equals( CategoryName, ak_Other.CategoryName ) &&
			StringUtils.equals( CounterName, ak_Other.CounterName ) &&
			StringUtils.equals( InstanceName, ak_Other.InstanceName ) &&
			QueryInterval.getMillis() == ak_Other.QueryInterval.getMillis());
	}

	@Override
 	public int hashCode() {
		return Objects.hashCode(CategoryName) ^ Objects.hashCode(CounterName) ^ Objects.hashCode(InstanceName) ^ QueryInterval.hashCode();
	}

	@Override
	public String toString() {
		// An empty or "*" instance is left out: "Cpu\Load - Idx[3]" versus "Cpu\Load['app'] -
		// Idx[3]".
		if( StringUtils.isEmpty(InstanceName) || StringUtils.equals(InstanceName, "*") )
			return CategoryName + '\\' + CounterName + " - Idx[" + Long.toString(Idx) + ']';
		else 
			return CategoryName + '\\' + CounterName + "['" + InstanceName + "'] - Idx[" + Long.toString(Idx) + ']';
	}
}
