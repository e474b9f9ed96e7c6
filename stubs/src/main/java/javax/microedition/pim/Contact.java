/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

/**
 * Stand-in for a contact: an item of a contact list.
 */
public interface Contact extends PIMItem {

    /** Field: a postal address, a string array of ADDR_* elements. */
    int ADDR = 100;

    /** Field: the name to show, a string. */
    int FORMATTED_NAME = 105;

    /** Field: the name, a string array of NAME_* elements. */
    int NAME = 106;

    /** Field: the organisation, a string. */
    int ORG = 109;

    /** Element of ADDR: the street. */
    int ADDR_STREET = 2;

    /** Element of ADDR: the locality, such as the city. */
    int ADDR_LOCALITY = 3;

    /** Element of ADDR: the postal code. */
    int ADDR_POSTALCODE = 5;

    /** Element of ADDR: the country. */
    int ADDR_COUNTRY = 6;

    /** Element of NAME: the given name. */
    int NAME_GIVEN = 1;

    /** Attribute: a home value, such as a home address. */
    int ATTR_HOME = 8;
}
