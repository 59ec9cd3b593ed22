/*
 * Stand-in for kobjects' Base64, which no package registry serves: the two members that
 * KXmlRpcClient2 calls, handing on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {

	/** Appends the Base64 text of len bytes of data, from off on, to out. */
	public static void encode(byte[] data, int off, int len, StringBuffer out) {
		byte[] part = new byte[len];
		System.arraycopy(data, off, part, 0, len);
		out.append(java.util.Base64.getEncoder().encodeToString(part));
	}

	/** Decodes Base64 text; line breaks and other white space in it are skipped. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
