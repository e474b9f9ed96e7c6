/*
 * Represents one media file and tracks its uploads. It keeps a queue of UploadEntity objects in
 * which index 0 is the current entry, and the last element is the one that status, progress and
 * the move to history act on. It also keeps per-type history arrays that finished entries are
 * appended to. Once a temporary entity is set, most queue, status and progress calls forward to it
 * instead of this object's own queue. The entity serializes itself in a fixed field order with the
 * temporary entity nested first, and readFrom must consume exactly that order. The locator's
 * suffix decides the media type, the mime type, the display names and whether the entity counts as
 * temporary.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class MediaEntity implements StreamPersistable {

	private Logger logger = Logger.getLogger("MediaEntity");
	/**
	 * -1 means unknown; detectMediaType or setMimeType set 0 for jpg/jpeg and 1 for video.
	 */
	private int mediaType = -1;
	private String locator = "";
	private int fileSize = 0;
	private long timestamp = 0;
	private long uploadTime = 0;
	/**
	 * Defaults to the identity hash code as text until setEntityId replaces it, as readFrom does.
	 */
	private String entityId = this.hashCode() + "";
	private String mimeType = "image/jpeg";
	private int orderIndex = 0;
	private int retryCount = 0;
	/**
	 * Holds the last code passed to applyStatus; -1 until then.
	 */
	private int status = -1;
	private boolean selected;

	/**
	 * getCurrentEntry and getLastEntry read elements of this Vector directly, so it must hold at
	 * least one entry; the constructor seeds one.
	 */
	private Vector uploadQueue = new Vector(10);
	
	/**
	 * Empty arrays rather than null, so length checks and the write loops need no null test.
	 */
	private UploadEntity[] destinationHistory = new UploadEntity[0];
	private UploadEntity[] postcardHistory = new UploadEntity[0];
	
	// when set, queue operations are delegated to this temporary entity
	private MediaEntity tempEntity;
	
	public MediaEntity() {
		logger.setLevel(LogLevel.levelFine);
		UploadEntity uploadEntity = new UploadEntity(this, UploadEntity.TYPE_DESTINATION_UPLOAD);
		uploadQueue.addElement(uploadEntity);
	}
	
	/**
	 * Does not check tempEntity itself, but prependEntry forwards, so with a temporary entity set
	 * the new entry lands in that entity's queue while it is still constructed with this entity.
	 */
	public void createCurrentEntityForType(int type) {
		UploadEntity uploadEntity = new UploadEntity(this, type);
		logger.info("createNewCurrentEntityForType() uploadEntity=" + uploadEntity);
		prependEntry(uploadEntity);
	}
	
	/**
	 * Replaces index 0 instead of inserting, so the queue length stays the same.
	 */
	public void resetCurrentEntityForType(int type) {
		if (tempEntity != null) {
			tempEntity.resetCurrentEntityForType(type);
			return;
		}

		UploadEntity uploadEntity = new UploadEntity(this, type);
		logger.info("resetCurrentEntityForType() uploadEntity=" + uploadEntity);
		replaceCurrentEntry(uploadEntity);
	}
	
	/**
	 * The temporary entity's queue is reset first. createCurrentEntityForType then prepends
	 * through prependEntry into that same temporary queue, so this queue's own entry comes from
	 * the insert below. Without a temporary entity, this queue ends with exactly one destination
	 * entry.
	 */
	public void resetUploadQueue() {

		if (tempEntity != null) {
			tempEntity.resetUploadQueue();
		}
		
		uploadQueue.removeAllElements();
		createCurrentEntityForType(UploadEntity.TYPE_DESTINATION_UPLOAD);
		if (tempEntity != null) {
			UploadEntity tempEntry = new UploadEntity(this, UploadEntity.TYPE_DESTINATION_UPLOAD);
			uploadQueue.insertElementAt(tempEntry, 0);	
		}
	}
	
	/**
	 * Takes the last entry, appends it to the history array for its type and then drops it from
	 * the queue; an entry of any other type code is dropped without being recorded.
	 */
	public void moveCurrentUploadEntityToHistory() {
		if (tempEntity != null) {
			tempEntity.moveCurrentUploadEntityToHistory();
			return;
		}
		UploadEntity uploadEntity = getLastEntry();
		if (uploadEntity == null) {
			return;
		}
		switch (uploadEntity.getTypeCode()) {
			case UploadEntity.TYPE_DESTINATION_UPLOAD:
				logger.info("moveCurrentUploadEntityToHistory() TYPE_DESTINATION_UPLOAD");
				destinationHistory = appendEntry(uploadEntity, destinationHistory);
				break;
			case UploadEntity.TYPE_POSTCARD_UPLOAD:
				logger.info("moveCurrentUploadEntityToHistory() TYPE_POSTCARD_UPLOAD");
				postcardHistory = appendEntry(uploadEntity, postcardHistory);
				break;
		}
		// Example: with queue [A, B] and B completed, B goes to history, the queue becomes [A],
		// and A, now both current and last, is disabled and marked completed. With only one entry,
		// the slot is kept and refilled with a fresh destination entry.
		if (uploadQueue.size() > 1) {
			uploadQueue.removeElementAt(uploadQueue.size() - 1);
			if (uploadEntity.isCompleted()) {
				getCurrentEntry().setEnabled(false);
				getLastEntry().setCompleted(true);
			}
		} else {
			resetCurrentEntityForType(UploadEntity.TYPE_DESTINATION_UPLOAD);
		}
		logUploads();
	}
	
	/**
	 * Copies the queue into an array so that all three lists print in one log message.
	 */
	public void logUploads() {
		UploadEntity[] u = new UploadEntity[uploadQueue.size()];
		uploadQueue.copyInto(u);
		logAllQueues(u,
				destinationHistory,
				postcardHistory);
	}
	
	/**
	 * Builds a copy one element longer, e.g. a length of 2 becomes 3 with the new entry at index
	 * 2; the array passed in is left unchanged.
	 */
	private UploadEntity[] appendEntry(UploadEntity uploadEntity,
			UploadEntity[] entities) {
		UploadEntity[] newEntities = new UploadEntity[entities.length + 1];
		for (int i = 0; i < entities.length; i++) {
			newEntities[i] = entities[i];
		}
		newEntities[newEntities.length - 1] = uploadEntity;
		return newEntities;
	}
	
	/**
	 * Normal save path; a temporary entity writes nothing through it.
	 */
	public void write(DataOutputStream out) throws IOException {
		writeTo(out, false);
	}
	
	/**
	 * Layout: temp flag, then the temporary entity's full record, then locator, status, size,
	 * timestamp, upload time, id, mime type, order and retries. After these come the queue count
	 * with a type code before each entry, and the two history arrays with count prefixes but no
	 * type codes.
	 */
	public void writeTo(DataOutputStream out, boolean writeTemp) throws IOException {
		
		// A temporary entity writes nothing, not even the flag, unless its owner writes it with
		// writeTemp set.
		if (this.isTemporary() && !writeTemp) {
			return;
		}

		// write out existence of temporary entity then itself
		if (this.tempEntity != null) {
			out.writeBoolean(true);
			this.tempEntity.writeTo(out, true);
		} else {
			out.writeBoolean(false);
		}
		
		out.writeUTF(locator);
		out.writeInt(status);
		out.writeInt(fileSize);
		out.writeLong(getTimestamp());
		out.writeLong(getUploadTime());
		out.writeUTF(getEntityId());
		out.writeUTF(getMimeType());
		out.writeInt(getOrderIndex());
		out.writeInt(getRetryCount());
		
		int size = uploadQueue.size();
		out.writeInt(size);
		
		for (int i = 0; i < size; i++) {
			UploadEntity e = (UploadEntity) uploadQueue.elementAt(i);
			out.writeInt(e.getTypeCode());
			e.write(out);
		}

		// destinationHistory
		out.writeInt(destinationHistory.length);
		for (int i = 0; i < destinationHistory.length; i++) {
			destinationHistory[i].write(out);
		}
		
		// postcardHistory
		out.writeInt(postcardHistory.length);
		for (int i = 0; i < postcardHistory.length; i++) {
			postcardHistory[i].write(out);
		}
	}
	
	/**
	 * Always expects the temp flag, which writeTo writes for every entity it does not skip.
	 */
	public void read(DataInputStream in) throws IOException {
		readFrom(in, true);
	}
	
	public void readFrom(DataInputStream in, boolean readTemp) throws IOException {

		if (readTemp) {
			boolean hasTemp = in.readBoolean();
			if (hasTemp) {
				// The nested record follows the flag directly, so it is read before this entity's
				// own fields.
				this.tempEntity = new MediaEntity();
				this.tempEntity.readFrom(in, true);
			}
		}
		
		// setLocator recomputes the media and mime types from the locator, but setMimeType below
		// then overwrites the mime type with the stored one.
		setLocator(in.readUTF(), null);
		// applyStatus acts on the queue that exists at this point, which is the constructor's or
		// the temporary entity's; the read below then replaces this entity's queue.
		applyStatus(in.readInt());
		setFileSize(in.readInt());
		setTimestamp(in.readLong());
		setUploadTime(in.readLong());
		setEntityId(in.readUTF());
		setMimeType(in.readUTF());
		setOrderIndex(in.readInt());
		setRetryCount(in.readInt());
		
		// upload entities
		int entitiesLength = in.readInt();
		// Replaces the queue instead of appending, so the constructor's default entry is
		// discarded.
		uploadQueue = new Vector(entitiesLength);
		UploadEntity uploadEntity = null;
		
		for (int i = 0; i < entitiesLength; i++) {
			int typeCode = in.readInt();
			// The type code written before each entry selects its type; history entries get their
			// type from the array they are stored in.
			uploadEntity = new UploadEntity(this, typeCode);
			uploadEntity.read(in);
			uploadQueue.addElement(uploadEntity);
		}
		
		// destinationHistory
		int destinationHistoryLength = in.readInt();
		destinationHistory = new UploadEntity[destinationHistoryLength];
		for (int i = 0; i < destinationHistoryLength; i++) {
			destinationHistory[i] = new UploadEntity(this, UploadEntity.TYPE_DESTINATION_UPLOAD);
			destinationHistory[i].read(in);
		}
		
		// postcardHistory
		int postcardHistoryLength = in.readInt();
		postcardHistory = new UploadEntity[postcardHistoryLength];
		for (int i = 0; i < postcardHistoryLength; i++) {
			postcardHistory[i] = new UploadEntity(this, UploadEntity.TYPE_POSTCARD_UPLOAD);		
			postcardHistory[i].read(in);
		}
	}
	
	// imageLocator is used to detect the media type when locator has no known extension
	public void setLocator(String locator, String imageLocator) {
		// The field keeps the first argument even when imageLocator supplies the type. Only the
		// local variable is swapped, so the mime check below tests imageLocator's suffix: locator
		// "a.dat" with image "b.mp4" gives type 1, video/mp4 and a field value of "a.dat".
		this.locator = locator;
		this.mediaType = detectMediaType(locator);
		if (mediaType == -1) {
			int fallbackMediaType = detectMediaType(imageLocator);
			if (fallbackMediaType != -1) {
				mediaType = fallbackMediaType;
				locator = imageLocator;
			}
		}
		if (mediaType == 0) {
			setMimeType("image/jpeg");
		} else if (mediaType == 1) {
			// An avi locator gets type 1 but matches neither suffix here, so the mime type keeps
			// its previous value.
			if (locator.endsWith("mp4") || locator.endsWith("MP4")) {
				setMimeType("video/mp4");
			} else if (locator.endsWith("3gp") || locator.endsWith("3GP")) {
				setMimeType("video/3gpp");
			}
		}
	}
	
	/**
	 * Matches case-sensitive suffixes, either all lower or all upper case: "x.jpg" gives 0 while
	 * "x.Jpg" and "x.jpeg" give -1; null gives -1.
	 */
	public static int detectMediaType(String locator) {

		int mediaType = -1;
		
		if (locator == null) {
			return mediaType;
		}
		
		if (locator.endsWith("jpg") || locator.endsWith("JPG")) {
			mediaType = 0;
		} else 

		if (   locator.endsWith("mp4") 
			|| locator.endsWith("MP4")
			|| locator.endsWith("avi") 
			|| locator.endsWith("AVI")
			|| locator.endsWith("3gp") 
			|| locator.endsWith("3GP")) 
		{
			mediaType = 1;
		}
            
		return mediaType;
	}
	
	public String getLocator() {
		return locator;
	}
	
	public String getShortDisplayName() {
		return abbreviateName(locator, 13);
	}
	
	public String getLongDisplayName() {
		return abbreviateName(locator, 100);
	}
	
	private String abbreviateName(String pathname, int limit) {

		// Keeps only the part after the last '/', or the whole string when there is none.
		int lastIndex = pathname.lastIndexOf('/');
		String name = pathname.substring(lastIndex + 1, pathname.length());

		// A temporary name's last four characters, the ".tmp", are replaced by an extension chosen
		// from the media type or the mime type.
		if (this.isTemporary()) {
			if (mediaType == 0) {
				return name.substring(0, name.length() - 4) + ".JPG";
			} else if (this.getMimeType().equals("video/3gpp")) {
				return name.substring(0, name.length() - 4) + ".3GP";
			} else if (this.getMimeType().equals("video/mp4")) {
				return name.substring(0, name.length() - 4) + ".MP4";
			} else {
				return name;
			}
		} else {

			// Keeps 4 leading characters, "..", and limit-6 trailing ones, giving exactly limit
			// characters: with limit 13, "ABCDEFGHIJKLMNOP" becomes "ABCD..JKLMNOP".
			if (name.length() > limit) {
				StringBuffer s = new StringBuffer(limit);
				s.append(name.substring(0, 4));
				s.append("..");
				s.append(name.substring(name.length() - limit + 6, name.length()));
				return s.toString();
			}
		}
		return name;
	}
	
	/**
	 * Stores the status here but sets the last entry through getLastEntry, which forwards to the
	 * temporary entity when one exists; each tempEntity block repeats the flags on this entity's
	 * own last queue entry. Codes other than -1, 22 and 23 change only the field.
	 */
	public void applyStatus(int status) {
		this.status = status;
		UploadEntity tempUploadEntry = null;

		switch (status) {
			case -1:
				getLastEntry().setEnabled(false);
				getLastEntry().setCompleted(false);
				
				if (tempEntity != null) {
					// Read straight from this entity's Vector, unlike getLastEntry above, which
					// was forwarded.
					tempUploadEntry = (UploadEntity) uploadQueue.lastElement();
					tempUploadEntry.setEnabled(false);
					tempUploadEntry.setCompleted(false);
				}
				break;
			// Clears selection, sets progress to 0 and marks the last entry enabled and not
			// completed.
			case 22:
				this.setSelected(false);
				
				setLastEntryProgress(0);
				getLastEntry().setEnabled(true);
				getLastEntry().setCompleted(false);

				if (tempEntity != null) {
					tempUploadEntry = (UploadEntity) uploadQueue.lastElement();
					tempUploadEntry.setEnabled(true);
					tempUploadEntry.setCompleted(false);
					tempUploadEntry.setProgress(0);
				}
				break;
			case 23:
				getLastEntry().setEnabled(false);
				getLastEntry().setCompleted(true);
				
				if (tempEntity != null) {
					tempUploadEntry = (UploadEntity) uploadQueue.lastElement();
					tempUploadEntry.setEnabled(false);
					tempUploadEntry.setCompleted(true);
				}
				break;
		}
	}
	
	public int getStatus() {		
		// With a temporary entity, this entity's own status field is not returned.
		if (tempEntity != null) {
			return tempEntity.getStatus();
		}
		return status;
	}
	
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	
	public int getFileSize() {
		return fileSize;
	}
	
	/**
	 * The caption lives on the current entry's type, so replacing or prepending entry 0 changes
	 * what getCaption returns.
	 */
	public void setCaption(String caption) {
		getCurrentEntry().getType().setTitle(caption);
	}
	
	public String getCaption() {
		return getCurrentEntry().getType().getTitle();
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean getSelected() {
		return selected;
	}
	
	/**
	 * Returns 22 when a non-first queue entry of the type is incomplete or a first entry of the
	 * type is enabled. Otherwise the newest history entry of that type decides through statusOf,
	 * and an empty history or an unknown type gives -1.
	 */
	public int getStatusForType(int uploadEntryType) {
		
		if (tempEntity != null) {
			return tempEntity.getStatusForType(uploadEntryType);
		}
		
		int uploadQueueSize = uploadQueue.size();
		
		// the first entry is checked separately, by its enabled flag
		if (uploadQueueSize > 0) {
			// Starts at 1, so the first entry is judged by its enabled flag below rather than its
			// completed flag.
			for (int i = 1; i < uploadQueueSize; i++) {
				UploadEntity uploadEntity = (UploadEntity) uploadQueue.elementAt(i);			
				if (uploadEntity.getTypeCode() == uploadEntryType && !uploadEntity.isCompleted()) {
					return 22;	
				}
			}
			UploadEntity uploadEntity = (UploadEntity) uploadQueue.elementAt(0);			
			if (uploadEntity.getTypeCode() == uploadEntryType && uploadEntity.isEnabled()) {
				return 22;
			}
		}
		
		if (uploadEntryType == UploadEntity.TYPE_DESTINATION_UPLOAD) {
			if (destinationHistory.length > 0) {
				return statusOf(destinationHistory[destinationHistory.length - 1]);
			} else {
				return -1;
			}
		} else if (uploadEntryType == UploadEntity.TYPE_POSTCARD_UPLOAD) {
			if (postcardHistory.length > 0) {
				return statusOf(postcardHistory[postcardHistory.length - 1]);
			} else {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Enabled is checked before completed, so an entry with both flags set reports 22.
	 */
	private int statusOf(UploadEntity history) {
		if (history == null) {
			return -1;
		} else if (history.isEnabled()) {
			return 22;
		} else if (history.isCompleted()) {
			return 23;
		} else {
			return -1;
		}
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Formats as dd/MM/yy HH:mm in the default time zone; the month gets 1 added because
	 * Calendar.MONTH counts from 0, and the year keeps the last two digits of its four-digit text.
	 */
	public String getDateString() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));
		StringBuffer date = new StringBuffer();
		date.append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
		date.append("/");
		date.append(padTwoDigits(calendar.get(Calendar.MONTH) + 1));
		date.append("/");
		date.append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2, 4));
		date.append(" ");
		date.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
		date.append(":");
		date.append(padTwoDigits(calendar.get(Calendar.MINUTE)));
		return date.toString();
	}

	/**
	 * Values below 10 get a leading zero, e.g. 7 becomes "07" and 12 stays "12".
	 */
	private String padTwoDigits(int number) {
		if (number < 10 || number == 0) {
			return "0" + Integer.toString(number);
		} else {
			return Integer.toString(number);
		}
	}
	
	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}
	
	public long getUploadTime() {
		return uploadTime;
	}
	
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
		
	public String getEntityId() {
		return entityId;
	}
	
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	
	public int getOrderIndex() {
		return orderIndex;
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getRetryCount() {
		return retryCount;
	}
	
	/**
	 * Inserting at 0 makes the new entry current while the last entry, which status and progress
	 * act on, stays the same unless the queue was empty.
	 */
	public void prependEntry(UploadEntity uploadEntity) {
		if (tempEntity != null) {
			tempEntity.prependEntry(uploadEntity);
			return;
		}
		uploadQueue.insertElementAt(uploadEntity, 0);
	}
	
	public void replaceCurrentEntry(UploadEntity uploadEntity) {
		if (tempEntity != null) {
			tempEntity.replaceCurrentEntry(uploadEntity);
			return;
		}
		uploadQueue.setElementAt(uploadEntity, 0);
	}
	
	public UploadEntity getCurrentEntry() {
		if (tempEntity != null) {
			return tempEntity.getCurrentEntry();
		}
		return (UploadEntity) uploadQueue.elementAt(0);
	}
	
	public UploadEntity getLastEntry() {
		if (tempEntity != null) {
			return tempEntity.getLastEntry();
		}
		return (UploadEntity) uploadQueue.lastElement();
	}
	
	/**
	 * Returns a new array, so later queue changes do not alter it, though it holds the same entry
	 * objects.
	 */
	public UploadEntity[] getUploadEntries() {
		if (tempEntity != null) {
			return tempEntity.getUploadEntries();
		}
		UploadEntity[] entries = new UploadEntity[uploadQueue.size()];
		uploadQueue.copyInto(entries);
		return entries;
	}
	
	/**
	 * Appends only, never replacing: a 3-element array adds its elements 1 and 2 at the end, since
	 * index 0 matches the current entry that getUploadEntries puts first.
	 */
	public void restoreEntries(UploadEntity[] entries) {
		if (tempEntity != null) {
			tempEntity.restoreEntries(entries);
			return;
		}
		if (entries != null) {
			// the first element is skipped
			for (int i = 1; i < entries.length; i++) {
				if (entries[i] != null) {
					uploadQueue.addElement(entries[i]);
				}
			}
		}
	}
	
	/**
	 * Looks only at entries past index 0; returns true when at least one of them is not completed.
	 */
	public boolean hasIncompleteUploads() {
		if (tempEntity != null) {
			 return tempEntity.hasIncompleteUploads();
		}
		// A queue holding only the current entry never counts as incomplete.
		if (uploadQueue.size() > 1) {
			boolean allCompleted = true;
			int size = uploadQueue.size();
			for (int i = 1; i < size; i++) {
				if (!((UploadEntity) uploadQueue.elementAt(i)).isCompleted()) {
					allCompleted = false;
					break;
				}
			}
			if (allCompleted) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Derives the media type only while it is still -1, so a type already found from the locator
	 * is never overwritten.
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
		if (mediaType == -1) {
			if (mimeType.equals("image/jpeg")) {
				mediaType = 0;
			} else if (mimeType.equals("video/3gpp") || mimeType.equals("video/mp4")) {
				mediaType = 1;
			}
		}
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public int getMediaType() {
		return mediaType;
	}
	
	/**
	 * Returns the last entry's progress, not this entity's file size.
	 */
	public int getLastEntryProgress() {
		if (tempEntity != null) {
			return tempEntity.getLastEntryProgress();
		}
		return getLastEntry().getProgress();
	}
	
	public void setLastEntryProgress(int progress) {
		if (tempEntity != null) {
			tempEntity.setLastEntryProgress(progress);
			return;
		}
		getLastEntry().setProgress(progress);
	}
	
	public boolean hasHistory() {
		return destinationHistory.length > 0 || postcardHistory.length > 0;
	}

	private void logAllQueues(UploadEntity[] current,
			UploadEntity[] destinationHistory,
			UploadEntity[] postcardHistory) {
		StringBuffer sb = new StringBuffer();
		appendQueue(sb, current, "UPLOAD QUEUE");
		appendQueue(sb, destinationHistory, "DEST HISTORY");
		appendQueue(sb, postcardHistory, "PC HISTORY");
		logger.info("printUploads() -----\n" + sb.toString());
	}

	/**
	 * Produces, for example, "LABEL=[ID=a, TYPE=1 |ID=b, TYPE=2]" followed by a newline.
	 */
	private void appendQueue(StringBuffer sb, UploadEntity[] queue, String label) {
		sb.append(label);
		sb.append("=");
		sb.append("[");
		for (int i = 0; i < queue.length; i++) {
			sb.append("ID=");
			sb.append(queue[i].getUploadId());
			sb.append(", TYPE=");
			sb.append(queue[i].getTypeCode());
			if (i < queue.length - 1) {
				sb.append(" |");
			}
		}
		sb.append("]\n");
	}
	
	/**
	 * Returns the live array rather than a copy, so changes to its elements affect this entity.
	 */
	public UploadEntity[] getDestinationHistory() {
		return destinationHistory;
	}

	public UploadEntity[] getPostcardHistory() {
		return postcardHistory;
	}
	
	public void setDestinationHistory(UploadEntity[] destinationHistory) {
		this.destinationHistory = destinationHistory;
	}

	public void setPostcardHistory(UploadEntity[] postcardHistory) {
		this.postcardHistory = postcardHistory;
	}

	public String toString() {
		return "\nlocator=" + locator;
	}
	
	/**
	 * Only the exact lowercase ".tmp" suffix counts.
	 */
	public boolean isTemporary() {
		String extension = this.getLocatorExtension();
		if (extension.equals(".tmp")) {
			return true;
		}
		return false;
	}	
	
	public MediaEntity getTempEntity() {
		return tempEntity;
	}
	
	/**
	 * A locator shorter than four characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getLocatorExtension() {
		return locator.substring(locator.length() - 4, locator.length());
	}
	
	/**
	 * From here on, queue, status and progress calls on this entity go to the given one, and
	 * writeTo nests its record.
	 */
	public void setTempEntity(MediaEntity tempEntity) {
		logger.info("setTempMediaEntity() SET TEMP ENTITIY FOR: " + this.getLocator());
		this.tempEntity = tempEntity;		
	}
}
