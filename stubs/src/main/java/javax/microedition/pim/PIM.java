/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

/**
 * Stand-in for the entry point to the phone's PIM lists. This stand-in has one
 * contact list, kept in memory for the run of the JVM.
 */
public abstract class PIM {

    /** Type of list: contacts. */
    public static final int CONTACT_LIST = 1;

    /** Mode: open a list for reading only. */
    public static final int READ_ONLY = 1;

    /** Mode: open a list for writing only. */
    public static final int WRITE_ONLY = 2;

    /** Mode: open a list for reading and writing. */
    public static final int READ_WRITE = 3;

    /** The one instance. */
    private static PIM instance;

    /**
     * Creates the instance; only getInstance does.
     */
    protected PIM() {
    }

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new MemoryPIM();
        }
        return instance;
    }

    /**
     * Gets the names of the lists of a type.
     *
     * @param pimListType the type of list, such as CONTACT_LIST
     * @return the names; the first is the default list. Empty for a type with
     *         no lists.
     */
    public abstract String[] listPIMLists(int pimListType);

    /**
     * Opens the default list of a type.
     *
     * @param pimListType the type of list, such as CONTACT_LIST
     * @param mode READ_ONLY, WRITE_ONLY or READ_WRITE
     * @return the open list
     * @throws PIMException if there is no list of the type
     * @throws IllegalArgumentException if mode is not valid
     */
    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /**
     * Opens a list by name.
     *
     * @param pimListType the type of list, such as CONTACT_LIST
     * @param mode READ_ONLY, WRITE_ONLY or READ_WRITE
     * @param name the name of the list, one returned by listPIMLists
     * @return the open list
     * @throws PIMException if there is no list of the type with the name
     * @throws IllegalArgumentException if mode is not valid
     * @throws NullPointerException if name is null
     */
    public abstract PIMList openPIMList(int pimListType, int mode, String name)
            throws PIMException;
}
