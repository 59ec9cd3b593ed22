package org.tallatec.kdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** 
 * Common RMS database facility.
 */
public abstract class RecordDatabase {
    protected static RecordDatabase instance;
    /** Subclass should assign a unique name for its store. */
    public String storeName;
    protected RecordStore store;
    protected RecordComparator comparator;
    protected RecordEnumeration enumeration;

    /** Subclass needs to implement a createRecord() method */
    protected abstract DbRecord createRecord();

    protected RecordDatabase() {
	store = null;
	comparator = null;
	enumeration = null;
    }

    /** Test if the underlying store exist */
    public final boolean exists() {
	if (store != null) {
	    return true;
	}

	String[] storeNames;

	// The list is null when no stores exist yet.
	if ((storeNames = RecordStore.listRecordStores()) != null) {
	    for (int i = 0; i < storeNames.length; ++i) {
		if (storeNames[i].equals(this.storeName)) {
		    return true;
		}
	    }
	}

	return false;
    }

    /** Return the number of elements in the store */
    public final int size() {
	// Checking exists() first means size() returns 0 for a missing store instead of creating it
	// through enumerate().
	if (exists()) {
	    try {
		return enumerate().numRecords();
	    } catch (DbException ignored) {
	    }
	}

	return 0;
    }

    protected final boolean open() {
	if (store == null) {
	    try {
		// Passing true creates the store on first open.
		store = RecordStore.openRecordStore(storeName, true);
	    } catch (RecordStoreException ex) {
	    }
	}

	return (store != null);
    }

    protected final RecordEnumeration enumerate() throws DbException {
	if (enumeration == null) {
	    if (open()) {
		try {
		    // A null filter enumerates every record. The true flag keeps the enumeration tracking
		    // later adds and deletes.
		    enumeration = store.enumerateRecords(null, comparator, true);
		} catch (RecordStoreNotOpenException ignored) {} catch (Throwable exc) {}
	    }
	}

	// Failures above are swallowed, so this exception is the only sign of them.
	if (enumeration == null) {
	    throw new DbException(2, "Could not get DB enumeration.");
	}

	return enumeration;
    }

    /**
     * Rebuild and reset the enumeration, creating it if needed.
     */
    public final void rebuildEnumeration() throws DbException {
	if (enumeration == null) {
	    enumeration = enumerate();
	} else {
	    // Reset after rebuild so the next readNext() starts again from the first record.
	    enumeration.rebuild();
	    enumeration.reset();
	}
    }

    /** Read and return the next record from the store */
    public final DbRecord readNext() throws DbException {
	byte[] buf = null;
	DbRecord rec = null;

	if (enumeration == null) {
	    enumerate();
	}

	if (enumeration != null) {
	    if (enumeration.hasNextElement()) {
		try {
		    buf = enumeration.nextRecord();
		    // If we succeeded above, then we should have a buffer
		    if (buf != null) {
			rec = deserialize(buf);
		    }
		} catch (InvalidRecordIDException ignored) {} catch (RecordStoreException ignored) {}
	    }
	}

	// Null means no more records or a failed read.
	return rec;
    }

    protected final DbRecord deserialize(byte[] array) {
	DbRecord rec = createRecord();
	// Start from the unsaved marker -666; readFrom replaces it with the stored ID, so it remains
	// only if reading fails before the ID.
	rec.setRecordId(-666);

	DataInputStream is = new DataInputStream(new ByteArrayInputStream(array));

	try {
	    rec.readFrom(is);
	} catch (IOException ignored) {
	} catch (Exception ignored) {}

	// The record is returned even if readFrom stopped partway.
	return rec;
    }

    /** Load a record given its ID */
    final public DbRecord load(int id) throws DbException {
	DbRecord rec = null;

	try {
	    open();

	    byte[] array;
	    if ((array = store.getRecord(id)) != null) {
		rec = deserialize(array);
	    }
	} catch (OutOfMemoryError exc) {} catch (Throwable exc) {}

	// A missing ID or any read failure surfaces as this one exception.
	if (rec == null) {
	    throw new DbException(2, "Could not load db record.");
	}

	return rec;
    }

    final public void save(DbRecord rec) throws DbException {
	boolean isNew = false;

	if (!open()) {
	    throw new DbException(1, "DB Could not be opened!");
	}

	try {
	    synchronized (store) {
		// -666 marks a record never saved, so it is added rather than replaced.
		if (rec.getRecordId() == -666) {
		    isNew = true;
		    // The ID is set before serializing so the bytes carry the ID addRecord will give. The
		    // lock stops another save() taking that ID in between.
		    rec.setRecordId(store.getNextRecordID());
		}

		try {
		    byte[] array;
		    int estSize;

		    estSize = rec.estimateSize();
		    System.out.println("rec size: " + estSize);

		    // A record without an estimate (-1) starts from the default buffer size.
		    ByteArrayOutputStream byteArray = (estSize > 0) ? new ByteArrayOutputStream(estSize)
			    : new ByteArrayOutputStream();
		    DataOutputStream os = new DataOutputStream(byteArray);

		    rec.writeTo(os);
		    os.close();

		    array = byteArray.toByteArray();

		    if (isNew) {
			store.addRecord(array, 0, array.length);
			isNew = false;
		    } else {
			// May throw InvalidRecordIDException if recordId is not a valid record.
			store.setRecord(rec.getRecordId(), array, 0, array.length);
		    }
		} catch (OutOfMemoryError oom) {
		    // Passed on, so the caller can drop the record and free memory.
		    throw oom;
		}
	    }
	} catch (InvalidRecordIDException ex) {
	    throw new DbException(2, "No record to replace: " + rec.getRecordId());
	} catch (Exception ex) {
	    // Any other failure is wrapped with code 2.
	    throw new DbException(2, "makePersistent ex: " + ex);
	} finally {
	    // A record that could not be added is unsaved again, so the next save adds it.
	    if (isNew) {
		rec.setRecordId(-666);
	    }
	}
    }

    /**
     * @param recordId id of record to delete.
     */
    final public void delete(int recordId) throws DbException {
	try {
	    open();
	    // If open() failed, the error caught below is still reported as DbException.
	    store.deleteRecord(recordId);
	} catch (Throwable exc) {
	    throw new DbException(1, "Could not delete record: " + recordId);
	}
    }
}
