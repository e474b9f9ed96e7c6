/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

/**
 * Stand-in for an open list of contacts.
 */
public interface ContactList extends PIMList {

    /**
     * Creates an empty contact for the list. It is kept in the list only when
     * committed.
     *
     * @return the new contact
     */
    Contact createContact();
}
