/*
 * Blog entry cached on the device: text fields, three flags and an optional image with its MIME
 * type, name and caption. writeTo and readFrom use the same field order after the DbRecord header.
 * The image length int acts as a presence flag, where zero means no image and no image strings
 * follow.
 */
package org.tallatec.midlet2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.tallatec.kdb.DbRecord;

public final class EntryRecord extends DbRecord {
	public String created;

	public boolean published;

	public boolean commentsEnabled;

	public boolean convertBreaks;

	public String title;

	public String body;

	public byte[] imageData;

	public String imageMimeType;

	public String imageName;

	public String imageCaption;

	/**
	 * Defaults for a new entry; created is left null, so it must be set before writeTo or
	 * estimateSize, both of which call methods on it.
	 */
	public EntryRecord() {
		super();

		this.published = false;
		this.commentsEnabled = true;
		this.convertBreaks = false;

		this.title = "";
		this.body = "";

		this.imageData = null;
		this.imageMimeType = "image/jpeg";
		this.imageName = "untitled media";
		this.imageCaption = "";
	}

	/**
	 * Rough byte count, not the exact serialized size. For example, created "20090315T14:05:09",
	 * empty title, body "abc" and no image give 17 + 8 + 0 + 3 + 24 = 52.
	 */
	public final int estimateSize() {
		int size = 0;

		size += created.length();

		size += 4 + 4;

		size += title.length();

		size += body.length();

		if ((imageData != null) && (imageData.length > 0)) {
			size += imageData.length;
			size += imageMimeType.length();
			size += imageName.length();
			if (null != this.imageCaption) {
				size += imageCaption.length();
			}
		}

		size += 8 + 8 + 8;

		return size;
	}

	public final void writeTo(DataOutputStream dos) throws IOException {
		super.writeTo(dos);
		dos.writeUTF(created);
		dos.writeBoolean(published);
		dos.writeBoolean(commentsEnabled);
		dos.writeBoolean(convertBreaks);
		dos.writeUTF(title);
		dos.writeUTF(body);

		// An empty array is written the same way as no image, so after reading it back imageData
		// is null.
		if ((imageData != null) && (imageData.length > 0)) {
			dos.writeInt(imageData.length);
			dos.write(imageData);
			dos.writeUTF(imageMimeType);
			dos.writeUTF(imageName);
			dos.writeUTF(imageCaption);
		} else {
			dos.writeInt(0);
		}
	}

	public final void readFrom(DataInputStream dis) throws IOException {
		super.readFrom(dis);
		this.created = dis.readUTF();
		this.published = dis.readBoolean();
		this.commentsEnabled = dis.readBoolean();
		this.convertBreaks = dis.readBoolean();
		this.title = dis.readUTF();
		this.body = dis.readUTF();

		int n;
		// A length of zero or less means the image strings were never written, so none are read.
		if ((n = dis.readInt()) > 0) {
			imageData = new byte[n];
			if (imageData != null) {
				dis.read(imageData);
				imageMimeType = dis.readUTF();
				imageName = dis.readUTF();
				imageCaption = dis.readUTF();
			}
		} else {
			imageData = null;
		}
	}
}
