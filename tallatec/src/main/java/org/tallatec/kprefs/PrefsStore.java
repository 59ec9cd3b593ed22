/*
 * Keeps one serialized DbRecord in the RMS record store named "prefs" and caches it in memory
 * after the first read. loadRecord opens the store lazily. If the store holds more than one
 * record, it deletes the store and writes a fresh default record, then deserializes the first
 * enumerated record. getOrCreateRecord falls back to a new default, and saveRecord writes the
 * cached object back. Subclasses supply createRecord, which must assign the record field, because
 * readRecord and resetRecord use that field right after calling it.
 */
package org.tallatec.kprefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.tallatec.kdb.DbRecord;

public abstract class PrefsStore {

	protected abstract void createRecord();

	protected static PrefsStore instance;

	protected RecordStore store;

	protected DbRecord record;

	/**
	 * Sentinel meaning no record id is known yet; while it holds, writeRecord adds a new record
	 * and keeps the returned id instead of overwriting an existing one.
	 */
	protected int recordId = -666;

	public final boolean hasRecord() {
		return loadRecord() != null;
	}

	public final DbRecord loadRecord() {
		openStore();

		if (record == null) {

			try {
				int nSlots;
				// More than one record is not the expected shape. For example, three records lead
				// to resetStore, which recreates the store with one default record, so the count
				// read again below is 1.
				if ((nSlots = this.store.getNumRecords()) > 1) {
					resetStore(nSlots);
					nSlots = this.store.getNumRecords();
				}

				RecordEnumeration en;
				// Uses the first record the enumeration returns
				if ((nSlots > 0)
						&& (en = this.store.enumerateRecords(null, null, true))
								.hasNextElement()) {
					int k = en.nextRecordId();
					en.destroy();
					try {
						readRecord(this.store.getRecord(k));
						this.recordId = k;
					} catch (InvalidRecordIDException ige) {
					}
				}
			} catch (Exception e) {
			}
		}

		// Null when nothing could be read, because every failure above is swallowed.
		return this.record;
	}

	public final DbRecord getOrCreateRecord() {
		DbRecord r;
		if ((r = loadRecord()) == null) {
			resetRecord();
			r = this.record;
		}

		return r;
	}

	public final void saveRecord() {
		if (this.record != null) {
			writeRecord(record);
		}
	}

	protected PrefsStore() {
		this.store = null;
		this.record = null;

		openStore();
	}

	protected final boolean openStore() {
		if (this.store == null) {
			try {
				this.store = RecordStore.openRecordStore("prefs", true);
			} catch (RecordStoreException rse) {
			}
		}

		if (this.store != null) {
			return true;
		}

		return false;
	}

	protected final void closeStore() {
		if (this.store != null) {
			try {
				this.store.closeRecordStore();
			} catch (RecordStoreNotOpenException rne) {
			} catch (RecordStoreException rse) {
			}
			this.store = null;
		}
	}

	protected final void resetStore(int nSlots) {
		if (nSlots > 1) {
			try {
				closeStore();
				RecordStore.deleteRecordStore("prefs");
				openStore();
				resetRecord();
			} catch (Exception e) {
			}
		}
	}

	protected final void resetRecord() {
		createRecord();
		writeRecord(this.record);
	}

	protected final void readRecord(byte[] bData) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				bData));

		if (this.record == null) {
			createRecord();
		}

		try {
			this.record.readFrom(dis);
		} catch (IOException ioe) {
		}
	}

	protected final void writeRecord(DbRecord rec) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		try {
			this.record.writeTo(d);
			d.close();
			byte[] barr = baos.toByteArray();
			if (this.recordId == -666) {
				this.recordId = this.store.addRecord(barr, 0, barr.length);
			} else {
				this.store.setRecord(this.recordId, barr, 0, barr.length);
			}
		} catch (InvalidRecordIDException iride) {
		} catch (Exception e) {
		}
	}
}
