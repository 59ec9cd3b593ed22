/*
 * Base for stored records: writeTo and readFrom carry the record id as a leading int, in matching
 * order.
 */
package org.tallatec.kdb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DbRecord {
    /**
     * -666 marks an unsaved record; RecordDatabase.save then assigns the store's next id.
     */
    protected int recordId = -666;

    // Convenience method.
    public int estimateSize() {return -1;}

    public void writeTo(DataOutputStream os) throws IOException {
	os.writeInt(recordId);
    }

    public void readFrom(DataInputStream is) throws IOException {
	recordId = is.readInt();
    }

    final public int getRecordId() {
	return recordId;
    }

    final public void setRecordId(int id) {
	recordId = id;
    }
}
