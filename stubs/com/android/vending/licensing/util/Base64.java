/*
 * Stand-in for the Base64 utility of the Android licensing library, which no registry serves
 * under this package: the two members the project calls, handing on to the JDK's Base64.
 */
package com.android.vending.licensing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
