/*
 * Holds one photo's ids, name, category and sequence, and saves and restores them in a fixed order
 * (itemId, tempId, name, category, sequence) through write and read. toXml renders the name, id
 * and tempid as XML elements. version and appName are not part of the stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhotoItem implements StreamPersistable {

  private final int version = -1;
  private String itemId = "";
  private String tempId = "temp_id";
  /**
   * name has no default, so write throws NullPointerException unless setName or read has first
   * given it a non-null value.
   */
  private String name;
  private String category = "unspecified";
  private int sequence = -1;
  private String appName = "Photobox";

  public PhotoItem() {
  }

  /**
   * The method reads the object fields from the input stream
   *
   * @param in data stream object
   */
  public void read(DataInputStream in) throws IOException {
    itemId = in.readUTF();
    tempId = in.readUTF();
    name = in.readUTF();
    category = in.readUTF();
    // read must match write field for field, and it replaces each default, including tempId
    // "temp_id" and sequence -1.
    sequence = in.readInt();
  }


  /**
   * The method writes the object fields to the output stream
   *
   * @param out data stream object
   */
  public void write(DataOutputStream out) throws IOException {
    out.writeUTF(itemId);
    out.writeUTF(tempId);
    out.writeUTF(name);
    out.writeUTF(category);
    out.writeInt(sequence);
  }

    /**
     * The elements are appended as name, id, tempid with no wrapping element, and a null name
     * appears as the text null.
     */
    public String toXml() {
        StringBuffer result = new StringBuffer();
        result.append("<name>");
        result.append(name);
        result.append("</name>");
        result.append("<id>");
        result.append(itemId);
        result.append("</id>");
        result.append("<tempid>");
        result.append(tempId);
        result.append("</tempid>");
        return result.toString();
    }

    public void setItemId (String itemId) {
        this.itemId = itemId;
    }

    public String getItemId () {
        return this.itemId;
    }

    public void setTempId (String tempId) {
        this.tempId = tempId;
    }

    public void setName (String name) {
        this.name = name;
    }

    public String getName () {
        return this.name;
    }

    public void setCategory (String category) {
        this.category = category;
    }

    public void setSequence (int sequence) {
        this.sequence = sequence;
    }
}
