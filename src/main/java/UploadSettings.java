import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UploadSettings implements StreamPersistable{
	/** Upload destination*/
	private String destination = "";
	/** Upload Host*/
	private String host = "";
	/** Upload Path*/
	private String path = "";
	/** Destination description shown*/
	private boolean descriptionShown = false;
	/** Upload User Name*/
	private String user = "";
	/** Upload Password*/
	private String password = "";
	/** Upload Quality*/
	private int quality = 10;
	
	/** Upload Album*/
	private String album = "";
	/** Upload tags*/
	private String tags = "";
	/** Login validated*/
	private boolean loginValidated = false;

	private UploadMetadata metadata = new UploadMetadata();
	private UploadValueSet mediaValueSet = new UploadValueSet();
	private UploadValueSet tagValueSet = new UploadValueSet();
	private boolean publish = false;
	private String caption = "";

	private String notes = "";

	public UploadSettings() {
	}

	public UploadSettings(final String destination, final String host,
			final String path, final String user, final String password,
			final int quality, final String album, final String tags,
			final UploadMetadata metadata, final UploadValueSet mediaValueSet,
			final UploadValueSet tagValueSet, final boolean publish) {
		setDestination(destination);
		setHost(host);
		setPath(path);
		setUser(user);
		setPassword(password);
		setQuality(quality);
		setAlbum(album);
		setTags(tags);
		setMetadata(metadata);
		setMediaValueSet(mediaValueSet);
		setTagValueSet(tagValueSet);
		setPublish(publish);
	}

	/**
	 * The field order here must match read() exactly; the stream has no field names or version
	 * marker.
	 */
	public void write(final DataOutputStream stream) throws IOException {
		writeString(stream, destination);
		writeString(stream, host);
		writeString(stream, path);
		// Null strings go out as empty strings, so a null field reads back as "".
		stream.writeBoolean(isDescriptionShown());
		writeString(stream, user);
		writeString(stream, password);
		stream.writeInt(quality);
		writeString(stream, album);
		writeString(stream, tags);
		stream.writeBoolean(isLoginValidated());
		// metadata and both value sets are written without a null check, so a null set through a
		// setter makes write throw.
		metadata.write(stream);
		mediaValueSet.write(stream);
		tagValueSet.write(stream);
		stream.writeBoolean(publish);
		writeString(stream, caption);
		writeString(stream, notes);
	}

	/**
	 * Fresh nested objects are created before each read, so nothing carries over from the previous
	 * state.
	 */
	public void read(final DataInputStream stream) throws IOException {
		destination = stream.readUTF();
		host = stream.readUTF();
		path = stream.readUTF();
		setDescriptionShown(stream.readBoolean());
		user = stream.readUTF();
		password = stream.readUTF();
		quality = stream.readInt();
		album = stream.readUTF();
		tags = stream.readUTF();
		setLoginValidated(stream.readBoolean());
		metadata = new UploadMetadata();
		metadata.read(stream);
		mediaValueSet = new UploadValueSet();
		mediaValueSet.read(stream);
		tagValueSet = new UploadValueSet();
		tagValueSet.read(stream);
		publish = stream.readBoolean();
		caption = stream.readUTF();
		notes = stream.readUTF();
	}
	
	
	/**
	 * Writes the empty string for null so read() always finds a UTF entry at this position.
	 */
	private void writeString(final DataOutputStream stream, final String text)
			throws IOException {
		if (text != null) {
			stream.writeUTF(text);
		}else{
			stream.writeUTF("");
		}
	}

	public void setDestination(final String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setQuality(final int quality) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}

	public void setAlbum(final String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album;
	}

	public void setTags(final String tags) {
		this.tags = tags;
	}

	public String getTags() {
		return tags;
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

	public void setPublish(final boolean publish) {
		this.publish = publish;
	}

	public boolean isPublish() {
		return publish;
	}

	/**
	 * Only the destination is shown, so the user and password stay out of logs.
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

	public String getCaption() {
		return caption;
	}

	public void setCaption(final String caption) {
		this.caption = caption;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}
}
