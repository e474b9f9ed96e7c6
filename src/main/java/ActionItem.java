/*
 * Holds three strings (an id, a label and an action label) and saves or restores them in that
 * fixed order through the StreamPersistable write and read methods. Values are stored in UTF form,
 * and a null field is written as an empty string, so a read never restores a null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActionItem implements StreamPersistable {
	private String m_id = "";
	private String m_label = "";
	private String m_actionLabel = "";

	/**
	 * The field order here must match read exactly, or the fields come back shifted.
	 */
	public void write (DataOutputStream out) throws IOException  {
		writeString (out, m_id);
		writeString (out, m_label);
		writeString (out, m_actionLabel);
	}


	public void read  (DataInputStream in)  throws IOException  {
		m_id = in.readUTF ();
		m_label = in.readUTF ();
		m_actionLabel = in.readUTF ();
	}

	public void setId(String id) {
		m_id = id;
	}

	public String getId() {
		return m_id;
	}

	public void setLabel(String label) {
		m_label = label;
	}

	public String getLabel() {
		return m_label;
	}

	public void setActionLabel(String actionLabel) {
		m_actionLabel = actionLabel;
	}

	public String getActionLabel() {
		return m_actionLabel;
	}

	/**
	 * Turns null into "" because writeUTF does not accept null.
	 */
	private void writeString (DataOutputStream out, String s) throws IOException {
		if (s != null) {
			out.writeUTF (s);
		}
		else {
			out.writeUTF ("");
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append ("[id=").append(m_id).append(", label=").append(m_label).
			append(", actionLabel=").append(m_actionLabel).append("]");

		return buf.toString();
	}
}
