package org.tallatec.xmlrpc;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Raised or returned by KXmlRpcClient2 when a fault is returned
 * by the server or other fatal error occurs.
 *
 */
public class KXmlRpcFault extends Exception
{
	public static final int NONE = 0;
	public static final int RECOVERABLE = 1;
	public static final int FATAL = 2;

	/**
	 * Set by the client from fault text or parse errors. Other codes come from the server's
	 * faultCode or the HTTP status.
	 */
	public static final int BAD_TARGET = 555;
	public static final int UNAUTHORIZED = 666;
	public static final int USER_HAS_NO_BLOGS = 777;
	public static final int PARSE_FAILURE = 999;

	public final int code;

	public KXmlRpcFault(int code, String message)
	{
		super(message);
		this.code = code;
	}

	/**
	 * Wraps a pull-parser error with code PARSE_FAILURE.
	 */
	public KXmlRpcFault(XmlPullParserException pullEx)
	{
		super("Parse Exception: " + pullEx.getMessage());
		code = PARSE_FAILURE;
	}
}
