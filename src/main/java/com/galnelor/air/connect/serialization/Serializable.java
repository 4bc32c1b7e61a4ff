package com.galnelor.air.connect.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that travels over the wire under name and version. A class that is only read
 * may instead list the incoming versions it accepts in deserializeVersions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Serializable
{
	String name();
	
	int version() default 0;
	
	int[] deserializeVersions() default {};
}
