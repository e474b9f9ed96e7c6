/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for an open PIM list: the items in it and the fields it keeps.
 */
public interface PIMList {

    /**
     * Closes the list. Its items can no longer be committed.
     *
     * @throws PIMException if the list is already closed
     */
    void close() throws PIMException;

    /**
     * Gets the items committed to the list, as new item objects.
     *
     * @return an Enumeration of the items
     * @throws PIMException if the list is closed
     * @throws SecurityException if the list was opened for writing only
     */
    Enumeration items() throws PIMException;

    /**
     * Tells whether the list keeps a field.
     *
     * @param field the field
     * @return true if the list keeps it; false otherwise
     */
    boolean isSupportedField(int field);

    /**
     * Tells whether the list keeps an element of a string array field.
     *
     * @param stringArrayField the string array field
     * @param arrayElement the index of the element
     * @return true if the list keeps it; false otherwise
     */
    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    /**
     * Gets the number of elements of a string array field.
     *
     * @param stringArrayField the string array field
     * @return the number of elements
     * @throws IllegalArgumentException if the field is not a string array field
     *         the list keeps
     */
    int stringArraySize(int stringArrayField);
}
