package com.lanraria.lang;

/**
 * Imitates C# ref/out arguments with the ValueHolder class.
 * With it one can pass primitive types by the reference and values set
 * inside the function will be visible in the calling method.
 */
public class ValueHolder<T> {
	/**
	 * Public so callers can read or assign it directly.
	 */
	public T value;
	
	public void setValue(T obj) {
		value = obj;
	}
}
