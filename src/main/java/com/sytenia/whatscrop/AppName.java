/*
 * Exposes one public, non-final static string that other code may read or reassign.
 */
package com.sytenia.whatscrop;

public class AppName {
	
	public static String appName = "w h a t s c r o p";
}
