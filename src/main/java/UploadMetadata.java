import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The metadata form of one upload destination, as the destination configuration describes it
 * (the title, description, visibilities and tags elements of a target): the ids and labels of the
 * title and description fields, the visibility options and the tag groups. The metadata form
 * builds its fields from it.
 */
public class UploadMetadata implements StreamPersistable {

    /**
     * Fields start empty, so a fresh object writes six empty strings and two zero counts.
     */
    private String titleId = "";
    private String titleLabel = "";
    private String descriptionId = "";
    private String descriptionLabel = "";
    private String visibilitiesLabel = "";
    private String tagsLabel = "";
    private IdLabelRecord[] visibilities = new IdLabelRecord[0];
    private ActionItem[] tags = new ActionItem[0];

    /**
     * Stream layout: title id, title label, description id, description label, visibilities
     * label, tags label (writeUTF, null as ""), then the number of visibilities and each
     * IdLabelRecord, then the number of tag groups and each ActionItem. read() consumes the same
     * order.
     */
    public void write(DataOutputStream out) throws IOException {
        // This order must match read; a field added or moved in one but not the other misreads
        // every later value.
        writeString(out, titleId);
        writeString(out, titleLabel);
        writeString(out, descriptionId);
        writeString(out, descriptionLabel);
        writeString(out, visibilitiesLabel);
        writeString(out, tagsLabel);
        // Each count goes before its records, so read can size the array first.
        out.writeInt(visibilities.length);
        for (int i = 0; i < visibilities.length; i++) {
            visibilities[i].write(out);
        }
        out.writeInt(tags.length);
        for (int i = 0; i < tags.length; i++) {
            tags[i].write(out);
        }
    }

    /**
     * Reads the fields in the order write puts them.
     */
    public void read(DataInputStream in) throws IOException {
        // A field written as null reads back as "".
        titleId = in.readUTF();
        titleLabel = in.readUTF();
        descriptionId = in.readUTF();
        descriptionLabel = in.readUTF();
        visibilitiesLabel = in.readUTF();
        tagsLabel = in.readUTF();
        // The count from the stream sizes the array; a negative count throws
        // NegativeArraySizeException.
        visibilities = new IdLabelRecord[in.readInt()];
        for (int i = 0; i < visibilities.length; i++) {
            // Each record is made fresh and filled by its own read, which must consume exactly
            // what its write put.
            visibilities[i] = new IdLabelRecord();
            visibilities[i].read(in);
        }
        tags = new ActionItem[in.readInt()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = new ActionItem();
            tags[i].read(in);
        }
    }

    /**
     * writeUTF cannot take null, so null is written as "".
     */
    private void writeString(DataOutputStream out, String s) throws IOException {
        if (s != null) {
            out.writeUTF(s);
        } else {
            out.writeUTF("");
        }
    }

    /**
     * @param titleId the id of the title field
     */
    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    /**
     * @return the id of the title field
     */
    public String getTitleId() {
        return titleId;
    }

    /**
     * @param titleLabel the label of the title field
     */
    public void setTitleLabel(String titleLabel) {
        this.titleLabel = titleLabel;
    }

    /**
     * @return the label of the title field; empty when the destination has no title
     */
    public String getTitleLabel() {
        return titleLabel;
    }

    /**
     * The configuration gives no preset title, so the title field starts empty.
     *
     * @return the preset text of the title field
     */
    public String getTitleValue() {
        return "";
    }

    /**
     * @param descriptionId the id of the description field
     */
    public void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    /**
     * @return the id of the description field
     */
    public String getDescriptionId() {
        return descriptionId;
    }

    /**
     * @param descriptionLabel the label of the description field
     */
    public void setDescriptionLabel(String descriptionLabel) {
        this.descriptionLabel = descriptionLabel;
    }

    /**
     * @return the label of the description field; empty when the destination has no description
     */
    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    /**
     * The configuration gives no preset description, so the description field starts empty.
     *
     * @return the preset text of the description field
     */
    public String getDescriptionValue() {
        return "";
    }

    /**
     * @param visibilitiesLabel the label of the visibility choice
     */
    public void setVisibilitiesLabel(String visibilitiesLabel) {
        this.visibilitiesLabel = visibilitiesLabel;
    }

    /**
     * @return the label of the visibility choice
     */
    public String getVisibilityLabel() {
        return visibilitiesLabel;
    }

    /**
     * @param visibilities the visibility options (id and label each)
     */
    public void setVisibilities(IdLabelRecord[] visibilities) {
        // The array is kept, not copied; it must not be null, since write reads its length.
        this.visibilities = visibilities;
    }

    /**
     * @return the visibility options (id and label each)
     */
    public IdLabelRecord[] getVisibilityOptions() {
        // Returns the held array, so a caller's changes change this metadata.
        return visibilities;
    }

    /**
     * @param tagsLabel the label of the tags block
     */
    public void setTagsLabel(String tagsLabel) {
        this.tagsLabel = tagsLabel;
    }

    /**
     * @param tags the tag groups (id, label and action label each)
     */
    public void setTags(ActionItem[] tags) {
        // The array is kept, not copied; it must not be null, since write reads its length.
        this.tags = tags;
    }

    /**
     * @return the tag groups (id, label and action label each)
     */
    public ActionItem[] getMetaGroups() {
        // Returns the held array, not a copy.
        return tags;
    }
}
