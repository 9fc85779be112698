/*
 * Holds one public static string, infix, which any code can reassign.
 */
package com.sytenia.whatscrop;

public class PackageInfix {
	
	public static String infix = "s y t e n i a.";

}
