package org.tallatec.midlet2;

import java.util.Hashtable;
import java.util.Vector;

import org.tallatec.xmlrpc.KDateConverter;
import org.tallatec.xmlrpc.KXmlRpcClient2;
import org.tallatec.xmlrpc.KXmlRpcFault;

/**
 * Runs one network task on its own thread: OP_GET_BLOGS retrieves the user's blogs, OP_POST posts
 * stored entries. StatusDialog polls getProgress and getErrorCode, hands getResult to the MIDlet,
 * then calls cancel.
 */
public final class BlogPublisher implements Runnable {

	public static final int OP_POST = 8;

	public static final int OP_GET_BLOGS = 16;

	/** A failure the XML-RPC client did not report, such as an entry that can't be loaded. */
	public static final int FAILED = 2;

	/** Blogger API application key; servers that don't use one ignore it. */
	static final String APPKEY = "tallatec";

	protected int op;

	protected Vector params;

	protected volatile int progress;

	protected volatile int errorCode;

	protected volatile Object result;

	protected KXmlRpcClient2 client;

	/**
	 * For OP_POST, params holds the Vector of Integer record ids and a Boolean: true deletes each
	 * entry from the store once the server has taken it.
	 */
	public final void setTask(int op, Vector params) {
		this.op = op;
		this.params = params;
	}

	/**
	 * The preferences are read here, since they may have changed since the task was set. result
	 * is set before the progress or code that ends StatusDialog's polling.
	 */
	public final void run() {
		PrefsRecord prefs = BlogPrefs.getInstance().getSettings();
		this.client = new KXmlRpcClient2(prefs.blogUrl);
		try {
			if (this.op == OP_GET_BLOGS) {
				retrieveBlogs(prefs);
			} else if (this.op == OP_POST) {
				postEntries(prefs, (Vector) this.params.elementAt(0),
						((Boolean) this.params.elementAt(1)).booleanValue());
			}
		} catch (Exception ex) {
			this.result = ex;
			int code = this.client.getFailureCode();
			this.errorCode = (code != 0) ? code : FAILED;
		}
	}

	protected final void retrieveBlogs(PrefsRecord prefs) throws Exception {
		Vector args = new Vector(3);
		args.addElement(APPKEY);
		args.addElement(prefs.username);
		args.addElement(prefs.password);
		this.progress = 10;

		Vector blogs = (Vector) this.client.remoteCall(KXmlRpcClient2.RPCNAME_GET_USERS_BLOGS, args);
		this.result = blogs;
		if ((blogs == null) || (blogs.size() == 0)) {
			this.errorCode = KXmlRpcFault.USER_HAS_NO_BLOGS;
		} else {
			this.progress = 100;
		}
	}

	/**
	 * The first entry that fails ends the task; those posted before it stay posted.
	 */
	protected final void postEntries(PrefsRecord prefs, Vector ids, boolean deleteAfter)
			throws Exception {
		EntryStore store = EntryStore.getInstance();
		this.progress = 10;
		for (int i = 0; i < ids.size(); i++) {
			int id = ((Integer) ids.elementAt(i)).intValue();
			postEntry(prefs, (EntryRecord) store.load(id));
			if (deleteAfter) {
				store.delete(id);
			}
			this.progress = 10 + 80 * (i + 1) / ids.size();
		}
		this.progress = 100;
	}

	protected final void postEntry(PrefsRecord prefs, EntryRecord entry) throws Exception {
		Boolean publish = new Boolean(entry.published);

		if (prefs.blogType == 2) {
			// Blogger takes plain content, the title inside it; it has no media upload.
			Vector args = new Vector(6);
			args.addElement(APPKEY);
			args.addElement(prefs.currentBlogId);
			args.addElement(prefs.username);
			args.addElement(prefs.password);
			args.addElement("<title>" + entry.title + "</title>" + entry.body);
			args.addElement(publish);
			this.client.remoteCall(KXmlRpcClient2.RPCNAME_POST_SIMPLE_ENTRY, args);
			return;
		}

		String body = entry.body;
		if (entry.imageData != null) {
			Hashtable media = new Hashtable();
			media.put("name", entry.imageName);
			media.put("type", entry.imageMimeType);
			media.put("bits", entry.imageData);
			Hashtable stored = (Hashtable) this.client.remoteCall(
					KXmlRpcClient2.RPCNAME_POST_MEDIA_OBJ, blogCall(prefs, media));
			body = "<img src=\"" + stored.get("url") + "\" alt=\"" + entry.imageName + "\" />" + body;
		}

		Hashtable struct = new Hashtable();
		struct.put("title", entry.title);
		struct.put("description", body);
		struct.put("dateCreated", KDateConverter.stringToDate(entry.created, KDateConverter.DATE_TIME));
		struct.put("mt_allow_comments", new Integer(entry.commentsEnabled ? 1 : 0));
		struct.put("mt_convert_breaks", new Integer(entry.convertBreaks ? 1 : 0));
		Vector args = blogCall(prefs, struct);
		args.addElement(publish);
		this.client.remoteCall(KXmlRpcClient2.RPCNAME_POST_FULL_ENTRY, args);
	}

	/** The metaWeblog arguments: blog id, username, password, then arg. */
	protected static final Vector blogCall(PrefsRecord prefs, Object arg) {
		Vector args = new Vector(5);
		args.addElement(prefs.currentBlogId);
		args.addElement(prefs.username);
		args.addElement(prefs.password);
		args.addElement(arg);
		return args;
	}

	/** 0 to 100; exactly 100 only once the task has finished well. */
	public final int getProgress() {
		return this.progress;
	}

	public final int getErrorCode() {
		return this.errorCode;
	}

	/** The blog Vector after OP_GET_BLOGS went well; the fault or other exception after a failure. */
	public final Object getResult() {
		return this.result;
	}

	/** Clears progress, code and result, so the next task starts from 0. */
	public final void cancel() {
		this.progress = 0;
		this.errorCode = 0;
		this.result = null;
	}
}
