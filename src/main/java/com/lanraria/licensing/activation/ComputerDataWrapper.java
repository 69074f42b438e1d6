/*
 * Wraps a ComputerInfo as the one-child ComputerData element that both request types send, so
 * ksoap2 serializes it through KvmSerializable.
 */
package com.lanraria.licensing.activation;

import com.lanraria.licensing.ComputerInfo;

import java.util.Hashtable;

public class ComputerDataWrapper implements org.ksoap2.serialization.KvmSerializable {
	public ComputerInfo computerInfo;
	
	/**
	 * Maps ComputerData with an empty namespace and then registers ComputerInfo's own mappings, so
	 * each request type gets the full chain from one call.
	 */
	public static void register(org.ksoap2.serialization.SoapSerializationEnvelope envelope) {
		envelope.addMapping("", "ComputerData", ComputerDataWrapper.class);
		ComputerInfo.register(envelope);
	}
	
	public ComputerDataWrapper(ComputerInfo computerInfo) {
		this.computerInfo = computerInfo;
	}
	
	@Override
	public Object getProperty(int i) {
		return computerInfo;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	/**
	 * The child's namespace comes from ComputerInfo itself rather than being fixed here.
	 */
	@Override
	public void getPropertyInfo(int i, Hashtable ht, org.ksoap2.serialization.PropertyInfo info) {
		info.type = ComputerInfo.class;
		info.name = "ComputerInfo";
		info.namespace = ComputerInfo.namespace;
	}

	@Override
	public void setProperty(int i, Object o) {
		computerInfo = (ComputerInfo)o;
	}			
}
