/*
 * Pairs a counter definition with its samples; toString shows the definition and the sample count,
 * for example "Cpu\Load - Idx[3] (5)", and counts a null array as 0.
 */
package com.lanraria.siteremote.performance;

public class CounterData {
	public final CounterDefinition CounterDefinition;
	public final CounterSample[] Data;
	
	public CounterData( CounterDefinition counterDefinition, CounterSample[] data ) {
		CounterDefinition = counterDefinition;
		Data = data;
	}
	
	@Override
	public String toString() {
		return CounterDefinition.toString() + " (" + (Data != null ? Data.length : 0) + ')'; 
	}
}
