/*
 * Stores, lists and looks up ContactInfo items; each operation may throw SecurityException.
 */
import java.util.Vector;

public interface ItemStore {
    void putItem (ContactInfo item, boolean verifyExist) throws SecurityException;
    Vector listItems() throws SecurityException;
    ContactInfo getItem(String name) throws SecurityException;

}
