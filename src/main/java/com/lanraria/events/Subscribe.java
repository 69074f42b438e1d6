/*
 * Marks methods as event handlers, kept at runtime for reflection; sticky defaults to false.
 */
package com.lanraria.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
	public abstract boolean sticky() default false;
}
