package com.lanraria.licensing.activation;

import com.lanraria.licensing.ComputerInfo;

import java.util.Hashtable;

/**
 * Wraps ComputerInfo as a one-property object; register also registers ComputerInfo, so callers
 * need only this call.
 */
public class ComputerDataWrapper implements org.b.a.g {
	public ComputerInfo computerInfo;
	
	public static void register(org.b.a.l envelope) {
		envelope.a("", "ComputerData", ComputerDataWrapper.class);
		ComputerInfo.register(envelope);
	}
	
	public ComputerDataWrapper(ComputerInfo computerInfo) {
		this.computerInfo = computerInfo;
	}
	
	@Override
	public Object a(int i) {
		return computerInfo;
	}

	@Override
	public int a() {
		return 1;
	}

	@Override
	public void a(int i, Hashtable ht, org.b.a.i info) {
		info.l = ComputerInfo.class;
		info.h = "ComputerInfo";
		info.i = ComputerInfo.namespace;
	}

	/**
	 * Replaces the wrapped instance; every index sets the same field.
	 */
	@Override
	public void a(int i, Object o) {
		computerInfo = (ComputerInfo)o;
	}			
}
