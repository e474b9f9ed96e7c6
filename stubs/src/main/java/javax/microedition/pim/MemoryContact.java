/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact of the stand-in's contact list. Its values are kept by field, an
 * Integer, each field with a Vector of String or String[] values. Attributes are
 * not kept.
 */
final class MemoryContact implements Contact {

    /** The opening of the list the contact belongs to. */
    private MemoryContactList list;

    /** The values by field. */
    private Hashtable values;

    /** The record the contact was last committed as or read from, or null. */
    private Hashtable record;

    /**
     * Creates a contact.
     *
     * @param list the opening of the list the contact belongs to
     * @param values the values by field; the contact keeps this table
     * @param record the record the values come from, or null for a new contact
     */
    MemoryContact(MemoryContactList list, Hashtable values, Hashtable record) {
        this.list = list;
        this.values = values;
        this.record = record;
    }

    /**
     * Adds a string value to FORMATTED_NAME or ORG.
     *
     * @param field the field
     * @param attributes the attributes; not kept
     * @param value the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold strings
     * @throws NullPointerException if value is null
     */
    public synchronized void addString(int field, int attributes, String value) {
        checkField(field, false);
        if (value == null) {
            throw new NullPointerException("value");
        }
        valuesOf(field, true).addElement(value);
    }

    /**
     * Adds a string array value to NAME or ADDR.
     *
     * @param field the field
     * @param attributes the attributes; not kept
     * @param value the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold string arrays,
     *         or value has the wrong length or only null elements
     * @throws NullPointerException if value is null
     */
    public synchronized void addStringArray(int field, int attributes, String[] value) {
        checkField(field, true);
        if (value == null) {
            throw new NullPointerException("value");
        }
        if (value.length != list.stringArraySize(field)) {
            throw new IllegalArgumentException("field " + field + " has "
                    + list.stringArraySize(field) + " elements, not " + value.length);
        }
        boolean empty = true;
        for (int i = 0; i < value.length; i++) {
            if (value[i] != null) {
                empty = false;
            }
        }
        if (empty) {
            throw new IllegalArgumentException("all elements are null");
        }
        valuesOf(field, true).addElement(value.clone());
    }

    /**
     * Keeps the contact, as it is now, in its list.
     *
     * @throws PIMException if the list is closed
     * @throws SecurityException if the list was opened for reading only
     */
    public synchronized void commit() throws PIMException {
        Hashtable committed = copy(values);
        list.commit(committed, record);
        record = committed;
    }

    /**
     * Counts the values of a field.
     *
     * @param field the field
     * @return the number of values
     * @throws UnsupportedFieldException if the list does not keep the field
     */
    public synchronized int countValues(int field) {
        if (!list.isSupportedField(field)) {
            throw new UnsupportedFieldException("field " + field + " is not kept by the list");
        }
        return valuesOf(field, false).size();
    }

    /**
     * Gets a value of FORMATTED_NAME or ORG.
     *
     * @param field the field
     * @param index the index of the value
     * @return the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold strings
     * @throws IndexOutOfBoundsException if there is no value at index
     */
    public synchronized String getString(int field, int index) {
        checkField(field, false);
        return (String) valueAt(field, index);
    }

    /**
     * Gets a value of NAME or ADDR.
     *
     * @param field the field
     * @param index the index of the value
     * @return a copy of the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold string arrays
     * @throws IndexOutOfBoundsException if there is no value at index
     */
    public synchronized String[] getStringArray(int field, int index) {
        checkField(field, true);
        return (String[]) ((String[]) valueAt(field, index)).clone();
    }

    /**
     * Checks that the list keeps a field and that it holds the kind of value.
     *
     * @param field the field
     * @param stringArray true for string arrays, false for strings
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field holds the other kind
     */
    private void checkField(int field, boolean stringArray) {
        if (!list.isSupportedField(field)) {
            throw new UnsupportedFieldException("field " + field + " is not kept by the list");
        }
        if (MemoryContactList.isStringArrayField(field) != stringArray) {
            throw new IllegalArgumentException("field " + field + " does not hold "
                    + (stringArray ? "string arrays" : "strings"));
        }
    }

    /**
     * Gets the values of a field.
     *
     * @param field the field
     * @param create whether to add an empty Vector for a field with no values
     * @return the values; an empty Vector, not kept, if the field has none and
     *         create is false
     */
    private Vector valuesOf(int field, boolean create) {
        Integer key = new Integer(field);
        Vector fieldValues = (Vector) values.get(key);
        if (fieldValues == null) {
            fieldValues = new Vector();
            if (create) {
                values.put(key, fieldValues);
            }
        }
        return fieldValues;
    }

    /**
     * Gets a value of a field.
     *
     * @param field the field
     * @param index the index of the value
     * @return the value
     * @throws IndexOutOfBoundsException if there is no value at index
     */
    private Object valueAt(int field, int index) {
        Vector fieldValues = valuesOf(field, false);
        if (index < 0 || index >= fieldValues.size()) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return fieldValues.elementAt(index);
    }

    /**
     * Copies values by field, with copies of the string arrays.
     *
     * @param source the values by field
     * @return the copy
     */
    static Hashtable copy(Hashtable source) {
        Hashtable copy = new Hashtable();
        Enumeration keys = source.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector from = (Vector) source.get(key);
            Vector to = new Vector(from.size());
            for (int i = 0; i < from.size(); i++) {
                Object value = from.elementAt(i);
                if (value instanceof String[]) {
                    value = ((String[]) value).clone();
                }
                to.addElement(value);
            }
            copy.put(key, to);
        }
        return copy;
    }
}
