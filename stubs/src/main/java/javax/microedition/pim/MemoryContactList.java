/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An opening of the stand-in's contact list. It keeps the fields FORMATTED_NAME
 * and ORG (strings) and NAME and ADDR (string arrays, every element).
 */
final class MemoryContactList implements ContactList {

    /** Number of elements of NAME. */
    private static final int NAME_SIZE = 5;

    /** Number of elements of ADDR. */
    private static final int ADDR_SIZE = 7;

    /** The committed contacts, shared by every opening of the list. */
    private Vector records;

    /** The mode the list was opened in. */
    private int mode;

    /** Whether the list has been closed. */
    private boolean closed;

    /**
     * Creates an opening of the list.
     *
     * @param records the committed contacts
     * @param mode the mode the list is opened in
     */
    MemoryContactList(Vector records, int mode) {
        this.records = records;
        this.mode = mode;
    }

    /**
     * Creates an empty contact for the list.
     *
     * @return the new contact
     */
    public Contact createContact() {
        return new MemoryContact(this, new Hashtable(), null);
    }

    /**
     * Closes the list.
     *
     * @throws PIMException if the list is already closed
     */
    public synchronized void close() throws PIMException {
        if (closed) {
            throw new PIMException("list is closed");
        }
        closed = true;
    }

    /**
     * Gets the committed contacts, as new contact objects.
     *
     * @return an Enumeration of Contact
     * @throws PIMException if the list is closed
     * @throws SecurityException if the list was opened for writing only
     */
    public Enumeration items() throws PIMException {
        checkOpen();
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("list is opened for writing only");
        }
        Vector items = new Vector();
        synchronized (records) {
            for (int i = 0; i < records.size(); i++) {
                Hashtable record = (Hashtable) records.elementAt(i);
                items.addElement(new MemoryContact(this, MemoryContact.copy(record), record));
            }
        }
        return items.elements();
    }

    /**
     * Tells whether the list keeps a field.
     *
     * @param field the field
     * @return true for FORMATTED_NAME, ORG, NAME and ADDR; false otherwise
     */
    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.ORG
                || isStringArrayField(field);
    }

    /**
     * Tells whether the list keeps an element of a string array field.
     *
     * @param stringArrayField the field
     * @param arrayElement the index of the element
     * @return true for every element of NAME and ADDR; false otherwise
     */
    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return isStringArrayField(stringArrayField) && arrayElement >= 0
                && arrayElement < stringArraySize(stringArrayField);
    }

    /**
     * Gets the number of elements of a string array field.
     *
     * @param stringArrayField the field
     * @return 5 for NAME, 7 for ADDR
     * @throws IllegalArgumentException for any other field
     */
    public int stringArraySize(int stringArrayField) {
        if (stringArrayField == Contact.NAME) {
            return NAME_SIZE;
        }
        if (stringArrayField == Contact.ADDR) {
            return ADDR_SIZE;
        }
        throw new IllegalArgumentException("not a string array field: " + stringArrayField);
    }

    /**
     * Tells whether a field kept by the list holds string arrays.
     *
     * @param field the field
     * @return true for NAME and ADDR
     */
    static boolean isStringArrayField(int field) {
        return field == Contact.NAME || field == Contact.ADDR;
    }

    /**
     * Keeps a contact's values in the list, in place of the record it was last
     * committed as or read from, or as a new record.
     *
     * @param record the values to keep; the list keeps this table
     * @param previous the record to replace, or null
     * @throws PIMException if the list is closed
     * @throws SecurityException if the list was opened for reading only
     */
    void commit(Hashtable record, Hashtable previous) throws PIMException {
        checkOpen();
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("list is opened for reading only");
        }
        synchronized (records) {
            for (int i = 0; i < records.size(); i++) {
                if (records.elementAt(i) == previous) {
                    records.setElementAt(record, i);
                    return;
                }
            }
            records.addElement(record);
        }
    }

    /**
     * Checks that the list is open.
     *
     * @throws PIMException if the list is closed
     */
    private synchronized void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("list is closed");
        }
    }
}
