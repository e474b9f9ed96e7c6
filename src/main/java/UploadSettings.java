/*
 * Holds one upload destination's settings (addresses, authentication type, user name, encrypted
 * password, metadata, media and tag value sets, price and supported media) and saves them to or
 * restores them from a data stream. write and read handle the fields in one fixed order, so any
 * field added or moved must change both methods in step, or stored data will be read into the
 * wrong fields. Strings go through writeUTF, and a null string is written as an empty one. The
 * nested metadata and value sets write and read themselves in the middle of the record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UploadSettings implements StreamPersistable{
	/** Upload destination*/
	private String destination = "";
	/** Upload name*/
	private String name = "";
	/** Upload description*/
	private String description = "";
	/** Destination description shown*/
	private boolean descriptionShown = false;
	/** Upload URL pattern*/
	private String urlPattern = "";
	/** Upload WAP URL*/
	private String wapUrl = "";
	/** Upload authentication type*/
	private int authType = 10;
	
	/** Upload user name*/
	private String userName = "";
	/** Upload password, encrypted*/
	private String encryptedPassword = "";
	/** Login validated*/
	private boolean loginValidated = false;

	/**
	 * Created up front so that write works on a fresh instance; write calls these three objects
	 * directly and needs them to be non-null.
	 */
	private UploadMetadata metadata = new UploadMetadata();
	private UploadValueSet mediaValueSet = new UploadValueSet();
	private UploadValueSet tagValueSet = new UploadValueSet();
	private boolean showDetails = false;
	private String price = "";

	/**
	 * Like price, this is not set by the full constructor and keeps its default until its setter
	 * is called or read runs.
	 */
	private String mediaSupported = "";

	public UploadSettings() {
	}

	/**
	 * Each argument goes through its setter, which stores it as given, null included;
	 * descriptionShown, loginValidated, price and mediaSupported keep their defaults.
	 */
	public UploadSettings(final String destination, final String name,
			final String description, final String urlPattern, final String wapUrl,
			final int authType, final String userName, final String encryptedPassword,
			final UploadMetadata metadata, final UploadValueSet mediaValueSet,
			final UploadValueSet tagValueSet, final boolean showDetails) {
		setDestination(destination);
		setName(name);
		setDescription(description);
		setUrlPattern(urlPattern);
		setWapUrl(wapUrl);
		setAuthType(authType);
		setUserName(userName);
		setEncryptedPassword(encryptedPassword);
		setMetadata(metadata);
		setMediaValueSet(mediaValueSet);
		setTagValueSet(tagValueSet);
		setShowDetails(showDetails);
	}

	/**
	 * The order here (strings, description flag, addresses, auth type as a 4-byte int,
	 * credentials, login flag, the three nested objects, details flag, price, media) is the exact
	 * order read expects.
	 */
	public void write(final DataOutputStream stream) throws IOException {
		writeString(stream, destination);
		writeString(stream, name);
		writeString(stream, description);
		stream.writeBoolean(isDescriptionShown());
		writeString(stream, urlPattern);
		writeString(stream, wapUrl);
		stream.writeInt(authType);
		writeString(stream, userName);
		writeString(stream, encryptedPassword);
		stream.writeBoolean(isLoginValidated());
		metadata.write(stream);
		mediaValueSet.write(stream);
		tagValueSet.write(stream);
		stream.writeBoolean(showDetails);
		writeString(stream, price);
		writeString(stream, mediaSupported);
	}

	/**
	 * The nested objects are replaced by new instances before they read, so any reference taken
	 * earlier through getMetadata or a value set getter no longer reflects this object's state.
	 */
	public void read(final DataInputStream stream) throws IOException {
		destination = stream.readUTF();
		name = stream.readUTF();
		description = stream.readUTF();
		setDescriptionShown(stream.readBoolean());
		urlPattern = stream.readUTF();
		wapUrl = stream.readUTF();
		authType = stream.readInt();
		userName = stream.readUTF();
		encryptedPassword = stream.readUTF();
		setLoginValidated(stream.readBoolean());
		metadata = new UploadMetadata();
		metadata.read(stream);
		mediaValueSet = new UploadValueSet();
		mediaValueSet.read(stream);
		tagValueSet = new UploadValueSet();
		tagValueSet.read(stream);
		showDetails = stream.readBoolean();
		price = stream.readUTF();
		mediaSupported = stream.readUTF();
	}
	
	
	/**
	 * Writing "" for null keeps the record readable, since readUTF cannot yield null; a null field
	 * therefore comes back from read as an empty string. writeUTF throws UTFDataFormatException
	 * for text whose encoding exceeds 65535 bytes.
	 */
	private void writeString(final DataOutputStream stream, final String text)
			throws IOException {
		if (text != null) {
			stream.writeUTF(text);
		}else{
			stream.writeUTF("");
		}
	}

	/**
	 * The setters store the value as given, with no check, and the getters return the stored
	 * reference, so arrays and nested objects are shared with the caller.
	 */
	public void setDestination(final String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setUrlPattern(final String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setWapUrl(final String wapUrl) {
		this.wapUrl = wapUrl;
	}

	public String getWapUrl() {
		return wapUrl;
	}

	public void setAuthType(final int authType) {
		this.authType = authType;
	}

	public int getAuthType() {
		return authType;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setEncryptedPassword(final String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setMetadata(final UploadMetadata metadata) {
		this.metadata = metadata;
	}

	public UploadMetadata getMetadata() {
		return metadata;
	}

	public void setMediaValueSet(final UploadValueSet mediaValueSet) {
		this.mediaValueSet = mediaValueSet;
	}

	public UploadValueSet getMediaValueSet() {
		return mediaValueSet;
	}

	public void setTagValueSet(final UploadValueSet tagValueSet) {
		this.tagValueSet = tagValueSet;
	}

	public UploadValueSet getTagValueSet() {
		return tagValueSet;
	}

	public void setShowDetails(final boolean showDetails) {
		this.showDetails = showDetails;
	}

	public boolean isShowDetails() {
		return showDetails;
	}

	/**
	 * Only the destination is shown, so the user name and password stay out of logs.
	 */
	public String toString() {
		return "destination=" + destination;
	}

	public void setDescriptionShown(final boolean descriptionShown) {
		this.descriptionShown = descriptionShown;
	}

	public boolean isDescriptionShown() {
		return descriptionShown;
	}

	public void setLoginValidated(final boolean loginValidated) {
		this.loginValidated = loginValidated;
	}

	public boolean isLoginValidated() {
		return loginValidated;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public void setMediaSupported(final String mediaSupported) {
		this.mediaSupported = mediaSupported;
	}

	public String getMediaSupported() {
		return mediaSupported;
	}
}
