/*
 * Static helpers that read and set JVM system properties by name.
 */
package com.cyrotor.license.util;

import java.util.Properties;

public class SystemProperty {

	public static String getProperty(String name){
		Properties props = System.getProperties();
		String value = (String)props.get(name);
		return value;
	}

	public static void setProperty(String name, String value){
		// A null value leaves the property unchanged.
		if(value == null) {
			System.getProperty(name);
			return;
		}
		System.setProperty(name,value);
	}

}
