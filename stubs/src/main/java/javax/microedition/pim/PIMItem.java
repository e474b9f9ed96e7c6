/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

/**
 * Stand-in for an item of a PIM list: a set of fields, each with zero or more
 * values. Changes are kept in the list only when the item is committed.
 */
public interface PIMItem {

    /** No attributes on a value. */
    int ATTR_NONE = 0;

    /**
     * Adds a string value to a string field.
     *
     * @param field the field
     * @param attributes the attributes of the value
     * @param value the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold strings
     * @throws NullPointerException if value is null
     */
    void addString(int field, int attributes, String value);

    /**
     * Adds a string array value to a string array field.
     *
     * @param field the field
     * @param attributes the attributes of the value
     * @param value the value, as long as the list's stringArraySize for the
     *        field, with at least one element that is not null
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold string arrays,
     *         or value has the wrong length or only null elements
     * @throws NullPointerException if value is null
     */
    void addStringArray(int field, int attributes, String[] value);

    /**
     * Keeps the item, as it is now, in its list.
     *
     * @throws PIMException if the list is closed
     * @throws SecurityException if the list was opened for reading only
     */
    void commit() throws PIMException;

    /**
     * Counts the values of a field.
     *
     * @param field the field
     * @return the number of values
     * @throws UnsupportedFieldException if the list does not keep the field
     */
    int countValues(int field);

    /**
     * Gets a value of a string field.
     *
     * @param field the field
     * @param index the index of the value
     * @return the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold strings
     * @throws IndexOutOfBoundsException if there is no value at index
     */
    String getString(int field, int index);

    /**
     * Gets a value of a string array field.
     *
     * @param field the field
     * @param index the index of the value
     * @return a copy of the value
     * @throws UnsupportedFieldException if the list does not keep the field
     * @throws IllegalArgumentException if the field does not hold string arrays
     * @throws IndexOutOfBoundsException if there is no value at index
     */
    String[] getStringArray(int field, int index);
}
