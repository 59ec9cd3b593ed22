package org.tallatec.midlet2;

/** Record store holding the blog entries. */

public final class EntryStore extends org.tallatec.kdb.RecordDatabase {
 
  /** Returns the shared store, creating it on first use. */
  public static final EntryStore getInstance() {
    // Lazily created single instance. storeName is set after construction.
    if (null == instance) {
      instance = new EntryStore();
      instance.storeName = "blogEntries";
    }
    return (EntryStore) instance; 
  }
  
  public final EntryRecord createEntry() {
    return (EntryRecord) createRecord();
  } 
  
  /**
   * Returns the next record from the store's read position, cast to EntryRecord.
   */
  public final EntryRecord loadEntry() throws org.tallatec.kdb.DbException {
    return (EntryRecord) readNext();
  }
  
  /**
   * Factory the base class uses, so every record it builds is an EntryRecord.
   */
  protected final org.tallatec.kdb.DbRecord createRecord() {
    return new EntryRecord();
  }
}
