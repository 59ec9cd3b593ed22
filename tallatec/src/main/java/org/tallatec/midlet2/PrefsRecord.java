/*
 * Holds the app's blog settings: host URL and type, credentials, target blog id, setup-progress
 * flags, and optional proxy credentials. writeTo and readFrom share one fixed field order. The two
 * proxy flags come before the proxy strings and decide whether those strings follow. Errors are
 * printed and swallowed, so a short read leaves the remaining fields at their previous values.
 */
package org.tallatec.midlet2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.tallatec.kdb.DbRecord;

public final class PrefsRecord extends DbRecord {
	public String blogUrl;

	public boolean hostConfigured;

	public int blogType;

	public String username;

	public String password;

	public boolean userConfigured;

	public String currentBlogId;

	public boolean blogSelected;

	public boolean hasProxyUser;

	public boolean hasProxyPassword;

	public long lastModified;

	public boolean dirty;

	public String proxyUser;

	public String proxyPassword;

	/*
	 * Create a new set of prefs with default values. 
	 */
	public PrefsRecord() {
		this.blogUrl = "http://www.posts.example/cgi-bin/mt/mt-xmlrpc.cgi";
		
		// host
		this.hostConfigured = false;
		// blogType 0 selects the first entry in HostSetupForm's blog type choices.
		this.blogType = 0;
		
		this.username = "demo_user";
		this.password = "PASSWORD_PLACEHOLDER";
		
		this.userConfigured = false;
		
		// blog 
		this.currentBlogId = "2";
		this.blogSelected = false;
		
		this.hasProxyUser = false;
		this.proxyUser = null;
		this.hasProxyPassword = false;
		this.proxyPassword = null;
		
		this.dirty = false;
		this.lastModified = System.currentTimeMillis();
	}

	public final String toString() {
		return "PrefsRecord \n" + "URL: " + this.blogUrl + "\n" + "Username: "
				+ this.username + "\n" + "Password: " + this.password + "\n"
				+ "Cur Blog ID: " + this.currentBlogId + "\n";
	}

	public final void writeTo(DataOutputStream dos) {
		try {
			// The field order here is the storage format, and readFrom must mirror it exactly.
			dos.writeUTF(blogUrl);
			dos.writeBoolean(hostConfigured);
			dos.writeInt(blogType);
			dos.writeUTF(username);
			dos.writeUTF(password);
			dos.writeBoolean(userConfigured);
			dos.writeUTF(currentBlogId);
			dos.writeBoolean(blogSelected);
			dos.writeBoolean(dirty);
			dos.writeLong(lastModified);
			dos.writeBoolean(hasProxyUser);
			dos.writeBoolean(hasProxyPassword);
			// For example, hasProxyPassword true with hasProxyUser false writes neither string,
			// and readFrom then skips both, keeping the stream aligned.
			if (hasProxyUser) {
				dos.writeUTF(proxyUser);
				if (hasProxyPassword) {
					dos.writeUTF(proxyPassword);
				}
			}
		} catch (Exception e) {
			System.err.println("write prefs ex: " + e);
		}
	}

	public final void readFrom(DataInputStream dis) {
		try {
			this.blogUrl = dis.readUTF();
			this.hostConfigured = dis.readBoolean();
			this.blogType = dis.readInt();
			this.username = dis.readUTF();
			this.password = dis.readUTF();
			this.userConfigured = dis.readBoolean();
			this.currentBlogId = dis.readUTF();
			this.blogSelected = dis.readBoolean();
			this.dirty = dis.readBoolean();
			this.lastModified = dis.readLong();
			this.hasProxyUser = dis.readBoolean();
			this.hasProxyPassword = dis.readBoolean();
			if (this.hasProxyUser) {
				this.proxyUser = dis.readUTF();
				if (this.hasProxyPassword) {
					this.proxyPassword = dis.readUTF();
				}
			}
		} catch (IOException ioe) {
			System.err.println("read prefs ioEx: " + ioe);
		}
	}
}
