/*
 * Holds one public static prefix string; it is non-final, so reassignable.
 */
package com.sytenia.whatscrop;

public class PackagePrefix {
	
	public static String prefix = "c o m.";

}
