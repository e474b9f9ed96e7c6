/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

import java.util.Vector;

/**
 * The PIM of the stand-in: one contact list, kept in memory for the run of the
 * JVM. Every opening of it sees the contacts committed so far.
 */
final class MemoryPIM extends PIM {

    /** The name of the one contact list. */
    private static final String CONTACT_LIST_NAME = "Contacts";

    /** The committed contacts of the list, one record each; see MemoryContact. */
    private Vector contacts = new Vector();

    /**
     * Gets the names of the lists of a type.
     *
     * @param pimListType the type of list
     * @return the one contact list's name for CONTACT_LIST; empty otherwise
     */
    public String[] listPIMLists(int pimListType) {
        if (pimListType == CONTACT_LIST) {
            return new String[] { CONTACT_LIST_NAME };
        }
        return new String[0];
    }

    /**
     * Opens the contact list.
     *
     * @param pimListType the type of list; only CONTACT_LIST has a list
     * @param mode READ_ONLY, WRITE_ONLY or READ_WRITE
     * @return the open contact list
     * @throws PIMException if pimListType is not CONTACT_LIST
     * @throws IllegalArgumentException if mode is not valid
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, CONTACT_LIST_NAME);
    }

    /**
     * Opens the contact list by its name.
     *
     * @param pimListType the type of list; only CONTACT_LIST has a list
     * @param mode READ_ONLY, WRITE_ONLY or READ_WRITE
     * @param name the name of the list
     * @return the open contact list
     * @throws PIMException if pimListType is not CONTACT_LIST or name is not the
     *         contact list's
     * @throws IllegalArgumentException if mode is not valid
     * @throws NullPointerException if name is null
     */
    public PIMList openPIMList(int pimListType, int mode, String name)
            throws PIMException {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        // An unknown list type gives PIMException here, unlike JSR-75, which throws
        // IllegalArgumentException.
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no list of type " + pimListType);
        }
        if (!name.equals(CONTACT_LIST_NAME)) {
            throw new PIMException("no contact list named " + name);
        }
        // This never throws SecurityException, unlike JSR-75 without the PIM permission.
        return new MemoryContactList(contacts, mode);
    }
}
