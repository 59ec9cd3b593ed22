package org.tallatec.xmlrpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.tallatec.kgui.KProgressStatus;
import org.kobjects.base64.Base64;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlRpcClient that uses HTTP-POST transport
 * and implements KProgressStatus for GUI
 *
 */
public class KXmlRpcClient2 implements KProgressStatus
{
	/**
	 * XML-RPC method names sent as methodName. Media uploads get a larger initial request buffer.
	 */
	public static final String RPCNAME_GET_USERS_BLOGS     = "blogger.getUsersBlogs";
	public static final String RPCNAME_POST_FULL_ENTRY     = "metaWeblog.newPost";
	public static final String RPCNAME_POST_SIMPLE_ENTRY   = "blogger.newPost";
	public static final String RPCNAME_POST_MEDIA_OBJ      = "metaWeblog.newMediaObject";
	public static final String RPCNAME_MT_GET_CATLIST      = "mt.getCategoryList";
	public static final String RPCNAME_MW_GET_RECENT_POSTS = "metaWeblog.getRecentPosts";

	/**
	 * Reported through getProgress. remoteCall sets it to 0, 50 and 90, and writeRequest and
	 * readResponse add 5 at each step.
	 */
	protected int progressState=0;
	protected Object asyncResult;
	protected String accessURL;
	protected HttpConnection serverCon;
	protected KXmlSerializer xmlWriter;
	protected KXmlParser xmlParser;
	protected Vector parseParams;

    protected static final boolean bDebug = false;

    /**
	 * Create client which communicates w/ the specified access URL
	 * @param accessURL client access URL
	 */
	public KXmlRpcClient2(String accessURL)
	{
		this.accessURL = accessURL;
	}

	/**
	 * Change the target host address
	 * @param accessURL the new target accessURL
	 */
	public void setTargetURL(String accessURL)
	{
		this.accessURL = accessURL;
	}

    /**
	 * Perform a remote procedure call.
	 * @param proc Procedure to call
	 * @param params Parameters to XMLRPC call
	 * @return The value returned by the call (could be a HashTable)
	 * @throw KXmlRpcFault if the call returns a XMLRPC fault
	 */
	public Object remoteCall(String proc, Vector params) throws KXmlRpcFault, IOException
	{
		// Every outcome is stored in asyncResult so getFailureCode can report it after the call,
		// and then it is rethrown below.
		asyncResult = null; // clear it
		try
		{
			progressState = 0;
			int httpStatus = writeRequest(proc, params);
			if(httpStatus == HttpConnection.HTTP_OK) {
				// HTTP Ok, continue reading and parsing rsp
				progressState = 50;
				asyncResult = readResponse();
				progressState = 90;
			} else {
				// HTTP failed (e.g.: 501 Not Implemented), return it as KXmlRpcFault exc
				asyncResult = new KXmlRpcFault(httpStatus, "HTTP Error");
			}
		}
		catch(KXmlRpcFault e)
		{
			// an indication of xmlrpc fault
			asyncResult = e;
		}
		catch(ConnectionNotFoundException e)
		{
			asyncResult = e;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			asyncResult = e;
		}
		finally
		{
			// Always closes the last connection, including after parse failures.
			try
			{
				if(serverCon != null)
				{
					serverCon.close();
					serverCon = null;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();// from serverCon.close()
			}
			catch(Exception e)
			{
			}
		}
		if(asyncResult instanceof KXmlRpcFault)
		{
			throw(KXmlRpcFault)asyncResult;
		}
		else if(asyncResult instanceof Exception)
		{
			// Only IOException subtypes are stored by the catches above, so this cast holds.
			throw(IOException)asyncResult;
		}
		else
		{
			// Null when the body is empty or the response carries no param.
			return asyncResult;
		}
	}

	/**
	 * Write the serialized xml request to the HTTP POST server connection
	 * @param method     the RPC name.
	 * @param arguments  a vector containing all the arguments to be sent to the XML-RPC server
	 */
	protected int writeRequest(String method, Vector arguments) throws IOException
	{
        // The whole request is serialized first so Content-Length is known before the connection
        // opens. The buffer grows beyond the initial size if needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                RPCNAME_POST_MEDIA_OBJ.equals(method) ? 4096 : 1024);
        progressState += 5;
		writeXmlRpcCall(method, arguments, baos);
		progressState += 5;
		byte[] xmlRpcRequest = baos.toByteArray();
        OutputStream out = null;

		String targetURL = accessURL;
        boolean repeatRequest;
		int httpStatus;

		// Each redirect hop re-posts the same bytes on a new connection until a non-redirect
		// status arrives.
		do {
        	// *** write request and read HTTP response code
			serverCon = (HttpConnection)Connector.open(targetURL, Connector.READ_WRITE);
			// Content-length: should be same size in bytes as the request
			serverCon.setRequestMethod(HttpConnection.POST);
			serverCon.setRequestProperty("Content-Type", "text/xml");
	        serverCon.setRequestProperty("User-Agent", "tallatec-j2me/2.0.9");
			serverCon.setRequestProperty("Content-Length", Integer.toString(xmlRpcRequest .length));
	        if(null == serverCon.getHost()) {
				// serverCon.getHost() failed, need to parse the host from the targetURL...
	            int ix1 = targetURL.indexOf("//"); // starting point
	            if(ix1 > -1) {
	            	// check for http:///path/
	            	// as well as    http:// host  /path/
	            	String str;
	            	int ix2 = targetURL.indexOf("/", ix1+2);
	            	if(ix2 > -1) {
	            		str = targetURL.substring(ix1+2, ix2);
	            	} else {
	            		str = targetURL.substring(ix1+2);
	            	}
	        		serverCon.setRequestProperty("Host", str);
	            }
	        }

	    	out = serverCon.openOutputStream();
	        try {
	        	out.write(xmlRpcRequest, 0, xmlRpcRequest.length);
	        } finally {
	        	out.close();
	        }

	        try {
	        	httpStatus = serverCon.getResponseCode();
			} catch(IOException ex) {
				// 666 is not a redirect code, so the default branch ends the loop and remoteCall
				// reports it as an HTTP fault.
				httpStatus = 666;
			}
	        // **30x REDIRECT handling
	        switch(httpStatus) {
	        case HttpConnection.HTTP_MOVED_PERM: // 301 Moved Permanently
	        case HttpConnection.HTTP_MOVED_TEMP: // 302 Found (Moved Temporarily)
	        case HttpConnection.HTTP_SEE_OTHER:  // 303 See Other
	        case HttpConnection.HTTP_TEMP_REDIRECT:  // 307
		    	repeatRequest = true;
				targetURL = serverCon.getHeaderField("Location");
		        if(targetURL != null && targetURL.startsWith("/")) {
		        	// make an absolute url
		        	StringBuffer s = new StringBuffer();
		        	s.append(serverCon.getProtocol());
		        	s.append("://");
		        	s.append(serverCon.getHost());
		        	s.append(':');
		        	s.append(serverCon.getPort());
		        	s.append(targetURL);

		        	targetURL = s.toString();
		        }
				// The old connection is closed before reopening, so only one serverCon is open at a
				// time.
				out = null;
				serverCon.close();
				serverCon = null;
		    	break;

	        case HttpConnection.HTTP_OK:         // 200, fall through
	        default:
	        	repeatRequest = false;
	        	targetURL = null;
	        	break;
	        }

		} while(repeatRequest);

        progressState += 5;
        return httpStatus;
	}

	/**
	 * Returns null when the body length is 0. A missing or negative Content-Length is treated as
	 * 999999 so parsing still proceeds.
	 */
	protected Object readResponse() throws KXmlRpcFault, IOException
	{
		Object response = null;
		long contentLen;

		InputStream istr = serverCon.openInputStream();
		try
		{
			contentLen = serverCon.getLength();
			System.out.println("## content len: "+contentLen);
			if(contentLen < 0)
			{
				// attempt to get legit content-len
				int iLen = serverCon.getHeaderFieldInt("Content-Length", -666);
				// A header value of 0 leaves contentLen negative, so nothing is parsed and null is
				// returned.
				if(iLen > 0) {
					contentLen = iLen;
				} else if(iLen < 0) {
					// http1.1 sends contentLen:-1
					contentLen = 999999;
				}
			}
			if(contentLen > 0)
			{
				progressState += 5;
				if(istr != null)
				{
					progressState += 5;
	                response = parseXmlRpcResponse(istr);
					progressState += 5;
				}
				else
				{
					throw new IOException("openInputStream failed");
				}
			}
		}
		finally
		{
			if(istr != null)
			{
				istr.close();
			}
		}
		return response;
	}

	/**
	 * Write the XML-RPC request containing method name, and arg params, to the webservice.
	 */
	protected void writeXmlRpcCall(String method, Vector params, OutputStream ostr) throws IOException
	{
		// A fresh serializer is created for each request and dropped after flush.
		xmlWriter = new KXmlSerializer();
		xmlWriter.setOutput(ostr, "UTF-8");
		xmlWriter.startTag(null, "methodCall");
		xmlWriter.startTag(null, "methodName");
		xmlWriter.text(method);
		xmlWriter.endTag(null, "methodName");
		if(params != null)
		{
			xmlWriter.startTag(null, "params");
			for(int i = 0; i < params.size(); i++)
			{
				xmlWriter.startTag(null, "param");
				writeXmlRpcValue(params.elementAt(i));
				xmlWriter.endTag(null, "param");
			}
			xmlWriter.endTag(null, "params");
		}
		xmlWriter.endTag(null, "methodCall");
		xmlWriter.flush();
		xmlWriter = null;
	}

	/**
	 * Maps Hashtable to struct, Vector to array, byte[] to base64, Date to dateTime.iso8601,
	 * Integer to int and Boolean to boolean. Anything else is written as string.
	 */
	private void writeXmlRpcValue(Object obj) throws IOException
	{
		xmlWriter.startTag(null, "value");
		if(obj instanceof Hashtable)
		{
			Hashtable hash = (Hashtable)obj;
			xmlWriter.startTag(null, "struct");
			// Struct member order follows the Hashtable enumeration order. Keys are written with
			// toString().
			Enumeration e = hash.keys();
			while(e.hasMoreElements())
			{
				Object key = e.nextElement();
				xmlWriter.startTag(null, "member");
				writeWholeXmlTag("name", key.toString());
				writeXmlRpcValue(hash.get(key));
				xmlWriter.endTag(null, "member");
			}
			xmlWriter.endTag(null, "struct");
		}
		else if(obj instanceof Vector)
		{
			Vector v =(Vector)obj;
			xmlWriter.startTag(null, "array");
			for(int i = 0; i < v.size(); i++)
			{
				writeXmlRpcValue(v.elementAt(i));
			}
			xmlWriter.endTag(null, "array");
		}
		else if(obj instanceof String)
		{
			writeWholeXmlTag("string", (String)obj);
		}
		else if(obj instanceof byte[])
		{
			try
			{
				byte[] bit = (byte[])obj;
				// Frees memory before allocating the Base64 text. The capacity 1.5 x length
				// roughly covers Base64's 4/3 growth.
				System.gc();
				StringBuffer b = new StringBuffer(bit.length * 3 / 2);
				Base64.encode(bit, 0, bit.length, b);
				try
				{
					bit = null;    // release for gc
					// An OutOfMemoryError fails the request rather than send a cut value.
					writeWholeXmlTag_Safe("base64", b);
					b = null;
				}
				catch(OutOfMemoryError ee)
				{
					throw new IOException("Out of memory");
				}
			}
			catch(OutOfMemoryError e)
			{
				throw new IOException("Out of memory");
			}
		}
		else if(obj instanceof Date)
		{
			// encode as date and time
			writeWholeXmlTag("dateTime.iso8601", KDateConverter.dateToIso8601String((Date)obj, KDateConverter.DATE_TIME));
		}
		else if(obj instanceof Integer)
		{
			writeWholeXmlTag("int", ((Integer)obj).toString());
		}
		else if(obj instanceof Boolean)
		{
			// write 1 or 0, not true or false, for XMLRPC compatibility
			writeWholeXmlTag("boolean",((Boolean)obj).booleanValue() ? "1" : "0");
		}
		else
		{
			// default as "string"
			writeWholeXmlTag("string", obj.toString());
		}
		xmlWriter.endTag(null, "value");
	}

	protected void writeWholeXmlTag(String tag, String val) throws IOException
	{
		xmlWriter.startTag(null, tag);
		xmlWriter.text(val);
		xmlWriter.endTag(null, tag);
	}

	/**
	 * Copies the buffer out in 256-char chunks instead of one large array, e.g. 600 chars -> 256,
	 * 256, 88. An OutOfMemoryError fails the copy with an IOException.
	 */
	protected void writeWholeXmlTag_Safe(String key, StringBuffer value) throws IOException
	{
		final int bufSize = 256;
		final int len = value.length();
		int rem = len;
		int ix1 = 0;
		char[] val = new char[bufSize];

		xmlWriter.startTag(null, key);
		while(ix1 < len)
		{
			int cnt = (rem < bufSize) ? rem : bufSize;
			value.getChars(ix1, ix1+cnt, val, 0);
			try
			{
				xmlWriter.text(val, 0, cnt);
			}
			catch(OutOfMemoryError ee)
			{
				throw new IOException("Out of memory");
			}
			ix1 += cnt;
			rem -= cnt;
		}
		xmlWriter.endTag(null, key);
	}

	/**
	 * Known fault strings are matched by substring before faultCode is read. Any failure leaves
	 * the values set so far; if faultString is absent, the message ends up null.
	 */
	public KXmlRpcFault parseXmlRpcFault() throws XmlPullParserException, IOException
	{
		// <fault><value>
		int code = -1;
		String errMsg = "Unknown XMLRPC Fault";
		if(xmlParser.START_TAG == xmlParser.nextTag())              // 2:<value> if element_tag, get it
		{
			if("value".equals(xmlParser.getName()))
			{
				Hashtable h = (Hashtable) parseXmlRpcValue();
				try
				{
					errMsg = (String)h.get("faultString");
					if(errMsg.indexOf("login") >= 0) {
				        code = KXmlRpcFault.UNAUTHORIZED;
				    } else if(errMsg.indexOf("Invalid blog") >= 0) {
				        code = KXmlRpcFault.BAD_TARGET;
				    } else if(errMsg.indexOf("UserHasNoBlogsException") >= 0) {
				        code = KXmlRpcFault.USER_HAS_NO_BLOGS;
				    } else {
						code = ((Integer) h.get("faultCode")).intValue();
					}
				}
				catch(Throwable e)
				{
				}
			}
		}
		return new KXmlRpcFault(code, errMsg);
	}

	/**
	 * Accepts at most one param. A <fault> is thrown as KXmlRpcFault, and pull-parser errors
	 * become PARSE_FAILURE faults.
	 */
	public Object parseXmlRpcResponse(InputStream istr) throws KXmlRpcFault, IOException
	{
		// <methodResponse><params><param><value>data</value>
		Object result = null;
		try
		{
			xmlParser = new KXmlParser();
			xmlParser.setInput(istr, "UTF-8");
			parseParams = new Vector();
			xmlParser.nextTag(); // read <methodResponse>
			xmlParser.require(xmlParser.START_TAG, null, "methodResponse");
			if(xmlParser.START_TAG == xmlParser.nextTag())     // 1: <params> if element_tag, navigate to it
			{
				String tag_params = xmlParser.getName();
				if("fault".equals(tag_params))
				{
					throw parseXmlRpcFault();
				}
				else if(!"params".equals(tag_params))
				{
					throw new KXmlRpcFault(KXmlRpcFault.PARSE_FAILURE, "<fault> or <params> expected, got: " + tag_params);
				}
				else
				{
					parseXmlRpcParams();
					// More than one returned param is treated as an error.
					if(parseParams.size() > 1)
					{
						throw new IOException("Too many return parameters");
					}
					if(parseParams.size() == 1)
					{
						result = parseParams.elementAt(0);
					}
				}
			}
		}
		catch(XmlPullParserException ex)
		{
			System.out.println("PullParseEx: " + ex);
			throw new KXmlRpcFault(ex);
		}
		finally
		{
			xmlParser = null;     // release for gc
		}
		return result;
	}

	void parseXmlRpcParams() throws java.io.IOException, XmlPullParserException
	{
		// *[START_TAG param][START_TAG value]
		while(xmlParser.START_TAG == xmlParser.nextTag() && "param".equals(xmlParser.getName())) // 3: <param>
		{ // may have more than 1 repeating param
			// A param without a child start tag is skipped and the loop condition is re-checked.
			if(xmlParser.START_TAG != xmlParser.nextTag())
			{
				continue;
			}
			if(!"value".equals(xmlParser.getName()))   // 4:<value>
			{
				break;
			}
			parseParams.addElement(parseXmlRpcValue());            // already parsed norm obj
		}
	}

	Object parseXmlRpcValue() throws IOException, XmlPullParserException
	{
		String tag_value;
		Object o = null;       // init to null by default
		// Consumes typed child elements until </value>. Each branch leaves the parser on that
		// child's end tag, and the last child read wins.
		while(xmlParser.START_TAG == xmlParser.nextTag())
		{
			tag_value = xmlParser.getName();
			if("struct".equals(tag_value))
			{
				o = parseXmlRpcStruct();
			}
			else if("array".equals(tag_value))
			{
				o = parseXmlRpcArray();
			}
			else if("base64".equals(tag_value))
			{
				o = Base64.decode(xmlParser.nextText());
			}
			else if("int".equals(tag_value) || "i4".equals(tag_value))
			{
				// Malformed digits throw NumberFormatException, which is not caught here.
				o = Integer.valueOf(xmlParser.nextText());  // Integer, not int
			}
			else if("boolean".equals(tag_value))
			{
				// Only the text "1" means true.
				o = new Boolean(xmlParser.nextText().trim().equals("1"));
			}
			// separate out the ISO8601_XXX types
			else if("dateTime.iso8601".equals(tag_value))    // ISO8601_DATE_TIME
			{
				o = KDateConverter.stringToDate(xmlParser.nextText(), KDateConverter.DATE_TIME);
			}
			else    // any other scalar is read as text
			{
				o = xmlParser.nextText();
			}
		}
		return o;
	}

	void parseXmlRpcStructMember(Hashtable h) throws IOException, XmlPullParserException
	{
		String name;
		Object o;
		// <member><name>memberName</name><value>object</value>
		while(xmlParser.START_TAG == xmlParser.nextTag() && "name".equals(xmlParser.getName()))  // 6:name
		{ // <name> followed by <value>, get next text and next tag
			name = xmlParser.nextText(); // nextText() leaves END_TAG event for </name>
			o = null;       // init to null
			if(xmlParser.START_TAG == xmlParser.nextTag() && "value".equals(xmlParser.getName())) // 7:<value>
			{
				o = parseXmlRpcValue();
			}
			h.put(name, o);
		}
	}

	Hashtable parseXmlRpcStruct() throws IOException, XmlPullParserException
	{
		Hashtable h = new Hashtable();
		while(xmlParser.START_TAG == xmlParser.nextTag())
		{
			if("member".equals(xmlParser.getName()))
			{
				parseXmlRpcStructMember(h);
			}
		}
		return h;
	}

	Vector parseXmlRpcArray() throws IOException, XmlPullParserException
	{
		// <array><data><value>
		Vector v = new Vector();
		// <value> may be a simple scalar or array/struct itself
		if(xmlParser.START_TAG == xmlParser.nextTag() && "data".equals(xmlParser.getName()))
		{
			while(xmlParser.START_TAG == xmlParser.nextTag() && "value".equals(xmlParser.getName()))
			{
				v.addElement(parseXmlRpcValue());
			}
			xmlParser.nextTag(); // </array>, the end tag parseXmlRpcValue expects
		}
		return v;
	}

	/**
	 * Maps the stored result to KProgressStatus codes: 0 means none, 1025 unauthorized, 1045 no
	 * blogs, and 1035 network failure. Other fault codes pass through unchanged.
	 */
	public int getFailureCode()
	{
		int code = 0;   // no failure
		if(asyncResult != null)
		{
			if(asyncResult instanceof KXmlRpcFault)
			{
				code = ((KXmlRpcFault)asyncResult).code;
				// must map XmlRpcFault codes to KProgressStatus codes
				if(code == KXmlRpcFault.UNAUTHORIZED) {
					code = 1025;     // Un-authorized
				} else if(code == KXmlRpcFault.USER_HAS_NO_BLOGS) {
					code = 1045;  // User has no blogs on this site
				}
			}
			else if(asyncResult instanceof Exception)
			{
				code = 1035;   // network failure
			}
		}
		return code;
	}

	public int getProgress()
	{
		return progressState;
	}

	/**
	 * Calls cannot be interrupted, so cancel does nothing.
	 */
	public boolean isCancellable()
	{
		return false;
	}

	public void cancel()
	{
	}

	public void reset()
	{
		progressState = 0;
		asyncResult = null;
	}

}
