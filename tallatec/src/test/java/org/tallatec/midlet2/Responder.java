/*
 * Runs an XML-RPC endpoint on the JDK's built-in HTTP server for tests. The constructor registers
 * two handlers and starts the server. The /xmlrpc.php handler parses the request with DOM, turns
 * each param into Java objects through decode, appends a Call to calls, and serializes whatever
 * the answer function returns through respond and encode. Handlers run on server threads while
 * tests read the results, so calls is a synchronized list and methods copies it under its lock.
 */
package org.tallatec.midlet2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A small XML-RPC server on 127.0.0.1 at a free port. It records each call, its params decoded
 * (base64 as byte[], dateTime.iso8601 as its text), and answers with what the test's function
 * returns: a value, or a Fault. A request to /moved is redirected to /xmlrpc.php. A secure one
 * serves HTTPS with a new self-signed certificate, which the phone's connections then trust.
 */
public final class Responder implements AutoCloseable {

	/**
	 * One received request, with its params in the order they were sent.
	 */
	public static final class Call {
		public final String method;
		public final List<Object> params;

		Call(String method, List<Object> params) {
			this.method = method;
			this.params = params;
		}
	}

	/**
	 * Returned from the answer function to send a fault carrying this code and text instead of a
	 * result.
	 */
	public static final class Fault {
		final int code;
		final String text;

		public Fault(int code, String text) {
			this.code = code;
			this.text = text;
		}
	}

	/**
	 * Appended to from server threads; iterate over it only while holding its lock, as methods
	 * does.
	 */
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

	private final HttpServer server;

	public Responder(Function<Call, Object> answer) throws Exception {
		this(answer, false);
	}

	public Responder(Function<Call, Object> answer, boolean secure) throws Exception {
		// Port 0 makes the system choose a free port; url() reads back the one actually bound.
		server = secure ? secureServer() : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", "/xmlrpc.php");
			// A length of -1 sends the redirect with no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/xmlrpc.php", ex -> {
			byte[] body;
			// Any failure here, including a missing element reported by child, becomes fault
			// -32700 carrying the exception text.
			try {
				Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(ex.getRequestBody()).getDocumentElement();
				List<Object> params = new ArrayList<Object>();
				for (Element p : children(child(call, "params"))) {
					params.add(decode(child(p, "value")));
				}
				Call c = new Call(child(call, "methodName").getTextContent(), params);
				// The call is recorded before the answer runs, so it stays in calls even if the
				// answer throws.
				calls.add(c);
				body = respond(answer.apply(c)).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				body = respond(new Fault(-32700, e.toString())).getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().add("Content-Type", "text/xml");
			// Status 200 even for a fault, since XML-RPC reports faults in the body.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
				+ server.getAddress().getPort() + "/xmlrpc.php";
	}

	private static HttpServer secureServer() throws Exception {
		File keys = File.createTempFile("responder", ".p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storepass", "responder", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "responder".toCharArray());
		}
		// The key stays in the loaded store, so the file is no longer needed.
		keys.delete();
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(store, "responder".toCharArray());
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust material, so the client trusts the certificate it holds.
		tm.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		// This sets the default for the whole JVM, so every later HttpsURLConnection uses it; a
		// later secure Responder replaces it.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return server;
	}

	/**
	 * Returns a copy made under the lock, so it does not change as further calls arrive.
	 */
	public List<String> methods() {
		List<String> names = new ArrayList<String>();
		synchronized (calls) {
			for (Call c : calls) {
				names.add(c.method);
			}
		}
		return names;
	}

	public void close() {
		server.stop(0);
	}

	/** A struct, as the answer to return or to compare with a decoded one. */
	public static Map<String, Object> struct(Object... namesAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			m.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return m;
	}

	private static String respond(Object answer) {
		if (answer instanceof Fault) {
			Fault f = (Fault) answer;
			return "<?xml version=\"1.0\"?><methodResponse><fault>"
					+ encode(struct("faultCode", f.code, "faultString", f.text)) + "</fault></methodResponse>";
		}
		return "<?xml version=\"1.0\"?><methodResponse><params><param>" + encode(answer)
				+ "</param></params></methodResponse>";
	}

	/**
	 * Maps become structs, Lists arrays and Integers ints; anything else, Booleans included, is
	 * sent as a string via String.valueOf, with only & and < escaped. Member names are written
	 * unescaped.
	 */
	private static String encode(Object v) {
		StringBuilder b = new StringBuilder("<value>");
		if (v instanceof Map) {
			b.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append("<member><name>").append(e.getKey()).append("</name>").append(encode(e.getValue()))
						.append("</member>");
			}
			b.append("</struct>");
		} else if (v instanceof List) {
			b.append("<array><data>");
			for (Object o : (List<?>) v) {
				b.append(encode(o));
			}
			b.append("</data></array>");
		} else if (v instanceof Integer) {
			b.append("<int>").append(v).append("</int>");
		} else {
			b.append("<string>").append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;"))
					.append("</string>");
		}
		return b.append("</value>").toString();
	}

	/**
	 * A value with no child element is an untyped string and yields its text. A boolean is true
	 * only for "1". Types without a case, such as string or dateTime.iso8601, yield their text.
	 */
	private static Object decode(Element value) {
		List<Element> typed = children(value);
		if (typed.isEmpty()) {
			return value.getTextContent();
		}
		Element t = typed.get(0);
		String text = t.getTextContent();
		switch (t.getTagName()) {
		case "int":
		case "i4":
			return Integer.valueOf(text.trim());
		case "boolean":
			return text.trim().equals("1");
		case "base64":
			// The MIME decoder accepts line breaks inside the base64 text.
			return Base64.getMimeDecoder().decode(text);
		case "struct":
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Element member : children(t)) {
				m.put(child(member, "name").getTextContent(), decode(child(member, "value")));
			}
			return m;
		case "array":
			List<Object> list = new ArrayList<Object>();
			for (Element v : children(child(t, "data"))) {
				list.add(decode(v));
			}
			return list;
		default:
			return text;
		}
	}

	/**
	 * Keeps only element nodes, skipping the whitespace text between tags.
	 */
	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * Returns the first child with this tag name; the exception for a missing one is turned into a
	 * fault by the handler.
	 */
	private static Element child(Element e, String name) {
		for (Element c : children(e)) {
			if (c.getTagName().equals(name)) {
				return c;
			}
		}
		throw new IllegalArgumentException("no <" + name + "> in <" + e.getTagName() + ">");
	}
}
