/*
 * Holds the tag value sets and visibility ids for an upload. It writes and reads them as
 * count-prefixed lists on a data stream, and renders them, together with the inherited title and
 * description, as an XML fragment of title, description, visibilities, tags and a location fixed
 * at 0. Equality rests on the text that toString builds, which includes the superclass's text.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UploadValueSet extends UploadType{
	private Logger log = Logger.getLogger("UploadMediaValueSet");
	private TagValueSet[] tagValueSets = new TagValueSet[0];
	private String[] visibilityIds = new String[0];
	private String[] reservedNames = new String[0];

	public UploadValueSet() {
		log.setLevel(LogLevel.levelInfo);
	}

	/**
	 * Writes the number of tag sets, then each set, then the number of visibility ids, then each
	 * id; readValues reads the same order back.
	 */
	public void writeValues(final DataOutputStream stream) throws IOException {
		stream.writeInt(tagValueSets.length);
		for (int i = 0; i < tagValueSets.length; i++) {
			tagValueSets[i].write(stream);
		}
		stream.writeInt(visibilityIds.length);
		for (int i = 0; i < visibilityIds.length; i++) {
			stream.writeUTF(visibilityIds[i]);
		}
	}

	/**
	 * New arrays replace the old ones, sized by the counts read, so a stream holding 2 and then 0
	 * gives two tag sets and no visibility ids.
	 */
	public void readValues(final DataInputStream stream) throws IOException {
		int length = stream.readInt();
		tagValueSets = new TagValueSet[length];
		for (int i = 0; i < length; i++) {
			tagValueSets[i] = new TagValueSet();
			tagValueSets[i].read(stream);
		}
		length = stream.readInt();
		visibilityIds = new String[length];
		for (int i = 0; i < length; i++) {
			visibilityIds[i] = stream.readUTF();
		}
	}
	public int getTypeId() {
		return UploadEntity.TYPE_DESTINATION_UPLOAD;
	}

	public void setTagValueSets(final TagValueSet[] tagValueSets) {
		this.tagValueSets = tagValueSets;
	}

	public TagValueSet[] getTagValueSets() {
		return tagValueSets;
	}

	public void setVisibilityIds(final String[] visibilityIds) {
		this.visibilityIds = visibilityIds;
	}

	public String[] getVisibilityIds() {
		return visibilityIds;
	}

	public String getContentXml() {
		final StringBuffer xml = new StringBuffer(200);

		xml.append("<title>");
		// Title and description are inherited fields, escaped through UploadEntity.escapeXml, and
		// an empty or null value leaves an empty element.
		if (title != null && !"".equals(title)) {
			xml.append(UploadEntity.escapeXml(title));

		}

		xml.append("</title>");

		xml.append("<description>");
		if (description != null && !"".equals(description)) {
			xml.append(UploadEntity.escapeXml(description));
		}
		xml.append("</description>");
		xml.append("<visibilities>");
		log.info("getContentXML() _visibilityIds.length="
				+ visibilityIds.length);
		// With no visibility ids, one visibility with id "private" is written, so the visibilities
		// element is never empty.
		if (visibilityIds == null || visibilityIds.length == 0) {
			xml.append("<visibility id=\"").append(
					"private").append("\" />");
		} else {
			for (int k = 0; k < visibilityIds.length; k++) {
				xml.append("<visibility id=\"").append(visibilityIds[k]).append(
						"\" />");
			}
		}
		xml.append("</visibilities>");

		xml.append("<tags>");
		if (tagValueSets != null && tagValueSets.length != 0) {
			// Each value of a tag set becomes its own tag element carrying that set's id, so a set
			// with id x and values a and b gives two tags with id x.
			for (int i = 0; i < tagValueSets.length; i++) {
				final String[] tags = tagValueSets[i].getValues();
				for (int t = 0; t < tags.length; t++) {
					xml.append("<tag id=\"")
							.append(tagValueSets[i].getId())
							.append("\">");
					xml.append(UploadEntity.escapeXml(tags[t]));
					xml.append("</tag>");
				}
			}
		}
		xml.append("</tags>");
		xml.append("<location>0</location>");
		return xml.toString();
	}

	/**
	 * Two sets are equal when their toString texts match, which covers the superclass text, the
	 * visibility ids and each tag set's text.
	 */
	public boolean equals(final Object obj) {
		if (toString().equals(obj.toString())) {
			return true;
		}
		return false;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("\nUploadMediaValueSet [");
		
		sb.append("\n\t\tAbstractMediaValueSet[");
		sb.append(super.toString());
		sb.append("\n\t\t]");
		
		sb.append("\n");
		sb.append("_visibilityIds:");
		final String[] visibilities = getVisibilityIds();
		// Every id, the last one included, is followed by ", ".
		for (int i = 0; i < visibilities.length; i++) {
			sb.append(visibilities[i]);
			sb.append(", ");
		}
		sb.append("\n");
		sb.append("_tagValueSets:");
		final TagValueSet[] tagValues = getTagValueSets();
		for (int i = 0; i < tagValues.length; i++) {
			sb.append(tagValues[i].toString());
			sb.append("\n");
		}
		sb.append("\n]");

		return sb.toString();
	}

}
