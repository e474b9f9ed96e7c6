import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The values of a postcard upload (type 2): the theme, the texts given for the recipient and the
 * recipient's postal address. The image prepared for the card is kept in rawData, which is not
 * persisted.
 */
public class PostcardValueSet extends UploadType {

    private Logger log = Logger.getLogger("PostcardMediaValueSet");

    /**
     * The theme id of the card, as a decimal string.
     */
    private String themeId = "";

    private String recipientName = "";

    private String addressLine = "";

    private String postalCode = "";

    private ContactInfo contact = new ContactInfo();

    public PostcardValueSet() {
        log.setLevel(LogLevel.levelInfo);
    }

    /**
     * Postcards are upload type 2.
     */
    public int getTypeId() {
        return UploadEntity.TYPE_POSTCARD_UPLOAD;
    }

    /**
     * The part of the upload document that describes the card, e.g.
     * {@code <title>..</title><description>..</description><postcard theme="2"><recipientName>..
     * </recipientName><addressLine>..</addressLine><postalCode>..</postalCode><contact><name>..
     * </name><houseName>..</houseName><extraLine>..</extraLine><street>..</street><city>..</city>
     * <postalCode>..</postalCode><country>..</country></contact></postcard>}. Texts are XML
     * escaped; null texts give empty elements.
     */
    public String getContentXml() {
        StringBuffer xml = new StringBuffer(300);
        appendElement(xml, "title", title);
        appendElement(xml, "description", description);
        // The theme goes into an attribute; a null theme gives theme="".
        xml.append("<postcard theme=\"").append(escape(themeId)).append("\">");
        appendElement(xml, "recipientName", recipientName);
        appendElement(xml, "addressLine", addressLine);
        appendElement(xml, "postalCode", postalCode);
        // The contact is read here without a null check, so it must be set to an object.
        xml.append("<contact>");
        appendElement(xml, "name", contact.getName());
        appendElement(xml, "houseName", contact.getHouseName());
        appendElement(xml, "extraLine", contact.getExtraLine());
        appendElement(xml, "street", contact.getStreet());
        appendElement(xml, "city", contact.getCity());
        appendElement(xml, "postalCode", contact.getPostalCode());
        appendElement(xml, "country", contact.getCountry());
        xml.append("</contact>");
        xml.append("</postcard>");
        log.info("getContentXml() xml=" + xml);
        return xml.toString();
    }

    /**
     * Every element is written even when its text is empty, so the card part always has the same
     * elements in the same order.
     */
    private void appendElement(StringBuffer xml, String name, String value) {
        xml.append('<').append(name).append('>');
        xml.append(escape(value));
        xml.append("</").append(name).append('>');
    }

    private String escape(String value) {
        // Null becomes "", which gives an empty element.
        if (value == null) {
            return "";
        }
        return UploadEntity.escapeXml(value);
    }

    /**
     * Stream layout after the title and description UploadType writes: theme, recipient name,
     * address line, postal code, then the contact's name, house name, extra line, street, city,
     * postal code and country (all writeUTF, null as "").
     */
    public void writeValues(DataOutputStream out) throws IOException {
        // This order must match readValues exactly; a field added or moved in one but not the
        // other shifts every later value.
        writeString(out, themeId);
        writeString(out, recipientName);
        writeString(out, addressLine);
        writeString(out, postalCode);
        writeString(out, contact.getName());
        writeString(out, contact.getHouseName());
        writeString(out, contact.getExtraLine());
        writeString(out, contact.getStreet());
        writeString(out, contact.getCity());
        writeString(out, contact.getPostalCode());
        writeString(out, contact.getCountry());
    }

    /**
     * Reads the values in the order writeValues puts them, into a new contact.
     */
    public void readValues(DataInputStream in) throws IOException {
        // Values written as null come back as "".
        themeId = in.readUTF();
        recipientName = in.readUTF();
        addressLine = in.readUTF();
        postalCode = in.readUTF();
        // A new contact is made, so a ContactInfo passed to setContact earlier is not changed by
        // the read.
        contact = new ContactInfo();
        contact.setName(in.readUTF());
        contact.setHouseName(in.readUTF());
        contact.setExtraLine(in.readUTF());
        contact.setStreet(in.readUTF());
        contact.setCity(in.readUTF());
        contact.setPostalCode(in.readUTF());
        contact.setCountry(in.readUTF());
    }

    private void writeString(DataOutputStream out, String s) throws IOException {
        if (s != null) {
            out.writeUTF(s);
        } else {
            out.writeUTF("");
        }
    }

    /**
     * @param data the image prepared for the card
     */
    public void setImage(byte[] data) {
        // The image is held in memory only; writeValues does not store it.
        rawData = data;
    }

    /**
     * @param themeId the theme id of the card
     */
    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    /**
     * @param recipientName the recipient name text
     */
    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    /**
     * @param addressLine the address line text
     */
    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    /**
     * @param postalCode the postal code text
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * @param contact the recipient's postal address
     */
    public void setContact(ContactInfo contact) {
        // The object is kept, not copied, and must not be null for getContentXml and writeValues.
        this.contact = contact;
    }
}
