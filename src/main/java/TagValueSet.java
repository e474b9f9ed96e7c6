/*
 * Holds an id and a string array and serializes them to a data stream as the id in modified UTF-8,
 * an int count, then each value; read expects that same order and replaces both fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A TagValueSet is a set of Strings, associated to the specified tag id.
 */
public class TagValueSet implements StreamPersistable {

  private String id;
  /**
   * Starts empty, so write emits a zero count for a fresh instance.
   */
  private String[] values = new String[]{};


  public TagValueSet() {
      this("-1");
  }

  public TagValueSet(String id) {
      setId(id);
  }

  public void read(DataInputStream is) throws IOException {
      setId(is.readUTF());

      // A negative count makes the array allocation throw NegativeArraySizeException; the loop
      // fills the array through getValues, which returns the array just set.
      final int numValues = is.readInt();
      setValues(new String[numValues]);
      for(int i=0; i<numValues; i++) {
          getValues()[i] = is.readUTF();
      }
  }

  public void write(DataOutputStream os) throws IOException {
      os.writeUTF(getId());

      os.writeInt(getValues().length);
      for(int i=0; i<getValues().length; i++) {
          os.writeUTF(getValues()[i]);
      }
  }


  public void setId(String id) {
      this.id = id;
  }
  public String getId() {
      return id;
  }

  public void setValues(String[] values) {
      this.values = values;
  }
  public String[] getValues() {
      return values;
  }


  /* --------------- misc. ---------------  */

  public String toString() {
      final StringBuffer sb = new StringBuffer();

      sb.append("\nTagValueSet [");
      sb.append("\n");
      sb.append("_id:");
      sb.append(getId());
      sb.append("\n");
      sb.append("_values:");
      final String[] values = getValues();
      // Each value is followed by ", ", the last one included.
      for(int i=0; i<values.length; i++) {
          sb.append(values[i]);
          sb.append(", ");
      }
      sb.append("\n]");

      return sb.toString();
  }
}
