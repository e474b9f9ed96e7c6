import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the destination and slot configuration. It is filled from a configuration XML message and
 * persisted with write and read, which must keep the same field order.
 */
public class DestinationConfiguration implements StreamPersistable {

	/**
	 * Set only through parseTransaction for startup parses. While it is set, getNewDestinationIds
	 * returns an empty array; finishTransaction clears it again.
	 */
	private boolean doNotConsiderNewDestinations = false;

	private UploadSettings currentTarget = null;
	private Vector tempDestinations = new Vector(5);
	private String targets[] = new String[0];

	private Logger log = Logger.getLogger("DestinationConfiguration"); 

	private static final UploadSettings DEFAULT_DESTINATION = 
		new UploadSettings("PC", "Postcards",
				"Postcards", "Acme Print Service", "/ugc-upload",
				10, null, null, 
				new UploadMetadata(), new UploadValueSet(), new UploadValueSet(),
				false);

	private String version = "0.0";
	/**
	 * These two patterns are static, so every instance shares them, and the last parse or read
	 * overwrites them for all.
	 */
	private static String baseUrlPattern = "";
	private static String countryUrlPattern = "";
	private String selectedId = "";
	private UploadSettings[] destinations = new UploadSettings[0];


	private int fixedIndex = 3;


	private String[] slots = new String[0];

	
	private String[] newDestinationIds = new String[0];


	private boolean roamingForbidden = true;

	
	private String[] themes = new String[0];

	
	private boolean isUpdatedOnFirstStart = false;
	
	
	private boolean hasPendingChanges = false;
	
	private String pendingText = "";

	
	private long maxVideoUploadSize = Long.MAX_VALUE;

	public DestinationConfiguration() {
		log.setLevel(LogLevel.levelInfo);
	}

	/**
	 * Writes the configuration to a data stream.
	 * @param dos data output stream
	 * @throws IOException
	 */
	public void write(DataOutputStream dos) throws IOException {
		// The order here must match read exactly: version, the two URL patterns, the selected id,
		// destinations, fixed index, slots, roaming flag, startup flag, themes, then the video
		// size. Adding a field to one side only shifts every later value.
		writeString(dos, version);
		writeString(dos, baseUrlPattern);
		writeString(dos, getCountryUrlPattern());
		writeString(dos, selectedId);
		dos.writeInt(destinations.length);
		for (int i = 0; i < destinations.length; i++) {
			destinations[i].write(dos);
		}
		dos.writeInt(fixedIndex);
		dos.writeInt(slots.length);
		for (int i = 0; i < slots.length; i++) {
			writeString(dos, slots[i]);
		}
		dos.writeBoolean(isRoamingForbidden());
		
		// startup flag
		dos.writeBoolean(isUpdatedOnFirstStartFlag());
		
		// themes
		dos.writeInt(themes.length);
        for (int i = 0; i < themes.length; i++) {
        	writeString(dos, themes[i]);
        }
        
        // video upload size
        dos.writeLong(maxVideoUploadSize);
	}

	/**
	 * Reads configuration from a data stream.
	 * @param dis data input stream
	 * @throws IOException
	 */
	public void read(DataInputStream dis) throws IOException {
		// Strings written as null come back as the empty string.
		version = dis.readUTF();
		baseUrlPattern = dis.readUTF();
		setCountryUrlPattern(dis.readUTF());
		selectedId = dis.readUTF();
		int count = dis.readInt();
		// The count comes from the stream as written. A negative count makes the array allocation
		// throw.
		destinations = new UploadSettings[count];
		for (int i = 0; i < count; i++) {
			destinations[i] = new UploadSettings();
			destinations[i].read(dis);
		}
		fixedIndex = dis.readInt();
		count = dis.readInt();
		slots = new String[count];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = dis.readUTF();
		}
		roamingForbidden = dis.readBoolean();
		setIsUpdatedOnFirstStart(dis.readBoolean());
		
        // themes
        count = dis.readInt();
        themes = new String[count];
        for (int i = 0; i < themes.length; i++) {
        	themes[i] = dis.readUTF();
        }
        
        // video upload size
        maxVideoUploadSize = dis.readLong();
	}

	/**
	 * sets slot configuration directly.
	 */
	public void setSlots(String[] ids) {
		slots = ids;
	}

	/**
	 * Writes a (potentially null) string.
	 */
	private void writeString(DataOutputStream dos, String string)
	throws IOException {
		// writeUTF cannot take null, so null is stored as "", and it comes back as "" on read.
		if (string != null) {
			dos.writeUTF(string);
		} else {
			dos.writeUTF("");
		}
	}
	
	/**
	 * Gets the (possible) destinations.
	 * 
	 * @return List of destination ids.
	 */
	public String[] getDestinationIds() {
		String[] ids = new String[destinations.length];
		for (int i = 0; i < destinations.length; i++) {
			ids[i] = destinations[i].getDestination();
		}
		return ids;
	}

	
	/**
	 * Finds a destination by id.
	 */
	public UploadSettings findDestination(String id) {
		for (int i = 0; i < destinations.length; i++) {
			// Every destination must have a non-null id, or this comparison throws. The first
			// match wins when ids repeat.
			if (destinations[i].getDestination().equals(id)) {
				return destinations[i];
			}
		}
		return null;
	}

	
	/**
	 * Assigns the version id of the configuration.
	 */
	public void setVersion(String versionId) {
		version = versionId;
	}
	
	/**
	 * Gets the version id of the configuration.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * returns the base url pattern.
	 */
	public String getBaseUrlPattern() {
		return baseUrlPattern;
	}
	
	/**
	 * returns the base url pattern followed by the country url pattern.
	 */
	public static String getFullUrlPattern() {
		return baseUrlPattern + countryUrlPattern;
	}
	
	/**
	 * Gets the slots destinations.
	 */
	public String[] getSlots() {
		return slots;
	}
	
	/**
	 * assigns a list of destinations to the slots.
	 */
	public void assignSlots(String[] ids) {
		slots = ids;
	}

	public int getFixedIndex() {
		return fixedIndex;
	}
	
	public String[] getNewDestinationIds() {
		Logger.info ("getNewDestinationIds() _doNotConsiderNewDestinations=" + doNotConsiderNewDestinations);
		log.info ("getNewDestinationIds() _newDestinationIds.length=" + newDestinationIds.length);
		// During a startup parse, new destinations are not reported.
		if (doNotConsiderNewDestinations) {
			return new String[0];
		}

		return newDestinationIds;
	}
	
	/**
	 * Parses a configuration message.
	 * @param selectedId id of the selected country
	 */
	public void parseSyncTransactionMessage(InputStream is, String selectedId) throws IOException {
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(is, "UTF-8");
			String name;
			String text = "";
			boolean continueFlag = true;
			Hashtable attributes = new Hashtable();
			UploadMetadata metadata = new UploadMetadata();
			IdLabelRecord visibility;
			ActionItem tag;
			Vector visibilities = new Vector();
			Vector tags = new Vector();
			
			// New destination ids are reset for each message, and are set again only when the
			// selected country lists targets.
			newDestinationIds = new String[0];
		
			boolean processTargets = false;
			
			String currentLang = ModelFacade.getLocale();

			while (continueFlag) {
				// each call yields the next parser event
				int type = parser.next();
				switch (type) {
				case KXmlParser.START_TAG:
					// get name
					name = parser.getName();
					// get attributes
					int count = parser.getAttributeCount();
					attributes = new Hashtable(count);
					for (int c = 0; c < count; c++) {
						String attrName = parser.getAttributeName(c);
						String attrVal = parser.getAttributeValue(c);
						attributes.put(attrName, attrVal);
					}
					// Returns at once, without finishTransaction, when the parser reports itself
					// completed at the configuration tag. Destinations collected so far then stay
					// in tempDestinations.
					if (name.equals("configuration")) {
						if (parser.getEventType() == KXmlParser.END_DOCUMENT) {
							return;
						}
					} else if (name.equals("country")) {
						String id = (String) attributes.get("id");
						// Only the country matching selectedId supplies URL pattern, targets,
						// fixed index, roaming, themes and video size. A country or targets tag
						// without an id or lang attribute throws here.
						boolean countrySelected = id.equals(selectedId);
						if (countrySelected) {
							processCountryAttributes(attributes);
						}
					} else if (name.equals("targets")) {
						String lang = (String) attributes.get("lang");
						if (lang.equals(currentLang)) {
							// Targets are kept only inside a targets block whose lang equals the
							// current locale. Targets in other languages are parsed and then
							// dropped.
							processTargets = true;
						}
					} else if (name.equals("target")) {
						currentTarget = new UploadSettings();
						processTargetAttributes(attributes);
					} else if (name.equals("title")) {
						metadata.setTitleId("title");
						metadata.setTitleLabel((String) attributes.get("label"));
					} else if (name.equals("description")) {
						metadata.setDescriptionId("description");
						metadata.setDescriptionLabel((String) attributes.get("label"));
					} else if (name.equals("visibilities")) {
						metadata.setVisibilitiesLabel((String) attributes.get("label"));
					} else if (name.equals("tags")) {
						metadata.setTagsLabel((String) attributes.get("label"));
					} else if (name.equals("visibility")) {
						visibility = new IdLabelRecord();
						visibility.setEntryId((String) attributes.get("id"));
						visibility.setLabel((String) attributes.get("label"));
						visibilities.addElement(visibility);
					} else if (name.equals("tag")) {
						tag = new ActionItem();
						tag.setId((String) attributes.get("id"));
						tag.setLabel((String) attributes.get("label"));
						tag.setActionLabel((String)attributes.get("actionLabel"));
						tags.addElement(tag);
					}
					break;
					
				case KXmlParser.END_TAG:
					name = parser.getName();
					// text holds the most recent text event, so an element with no text of its own
					// gets the previous element's text.
					if (name.equals("urlPattern")) {
						baseUrlPattern = text;
					} else if (name.equals("version")) {
						version = text;
					} else if (name.equals("target")) {
						// The metadata gathered since the target started goes to that target, and
						// a fresh object then starts for the next target.
						currentTarget.setMetadata(metadata);
						if (processTargets) {
							tempDestinations.addElement(currentTarget);
						}
						metadata = new UploadMetadata();
					} else if (name.equals("targets")) {
						processTargets = false;
					} else if (name.equals("visibilities")) {
						// The collected visibilities go to the current metadata, and the list
						// restarts for the next block. Tags below work the same way.
						IdLabelRecord visibilitiesArray[] = new IdLabelRecord[visibilities.size()];
						visibilities.copyInto(visibilitiesArray);
						metadata.setVisibilities(visibilitiesArray);
						visibilities = new Vector(); 
					} else if (name.equals("tags")) {
						ActionItem tagsArray[] = new ActionItem[tags.size()];
						tags.copyInto(tagsArray);
						metadata.setTags(tagsArray);
						tags = new Vector(); 
					} else if (name.equals("configuration")) {
					}
					break;
				case KXmlParser.TEXT:
					text = parser.getText();
					break;
				case KXmlParser.END_DOCUMENT:
					continueFlag = false;
					break;
				default:
					break;
				}
			}
			// Reached only at end of document; a parse exception skips it, leaving the old
			// destinations in place.
			finishTransaction(selectedId);
		} catch (XmlPullParserException ex) {
			log.error ("parseSyncTransactionMessage() " + ex);
			// The targets parsed so far are dropped, and the caller learns that the message failed.
			tempDestinations = new Vector(5);
			currentTarget = null;
			throw new IOException(ex.toString());
		}
	}
	
	
	public void parseTransaction(InputStream is, String selectedId, boolean duringStartup) throws IOException {
		parseSyncTransactionMessage(is, selectedId);
		// Set after the parse, because finishTransaction clears it: the destinations of a startup
		// parse are not reported as new until the next message is parsed.
		this.doNotConsiderNewDestinations = duringStartup;
	}
	
	/**
	 * Called when the destinations have been parsed in order
	 * to overwrite old destinations.
	 */
	
	private void finishTransaction(String selectedId) {
		// new information replaces the old...
		this.selectedId  = selectedId;

		Logger.info ("finishTransaction() _tempDestinations.size()=" + tempDestinations.size());
		// Parsed destinations replace the old set. For an id that already existed, the user name,
		// password, login-validated, description-shown and show-details flags and value sets carry
		// over; everything else comes from the message.
		UploadSettings[] newDestinations = new UploadSettings[tempDestinations.size()];
		for (int i = 0; i < tempDestinations.size(); i++) {
			newDestinations[i] = (UploadSettings) tempDestinations.elementAt(i);
			String destId = newDestinations[i].getDestination();
			UploadSettings oldDest = findDestination(destId);
			// Transfer user settings, if destination already exists
			if (oldDest != null) {
				log.info ("finishTransaction() UPDATE DEST=" + destId);
				newDestinations[i].setUserName(oldDest.getUserName());
				newDestinations[i].setEncryptedPassword(oldDest.getEncryptedPassword());
				newDestinations[i].setLoginValidated(oldDest.isLoginValidated());
				newDestinations[i].setDescriptionShown(oldDest.isDescriptionShown());
				newDestinations[i].setShowDetails(oldDest.isShowDetails());
				newDestinations[i].setTagValueSet(oldDest.getTagValueSet());
				newDestinations[i].setMediaValueSet(oldDest.getMediaValueSet());
			}
		}

		destinations = newDestinations;
		

		// Slots are rebuilt only after destinations are replaced, because clearRemovedSlots checks
		// against the new set.
		Vector slotsList = new Vector();
		buildSlots(slotsList);
		slots = new String[slotsList.size()];
		slotsList.copyInto(slots);

		// The buffers are reset so that the next message starts empty.
		tempDestinations = new Vector(5);
		currentTarget = null;
		doNotConsiderNewDestinations = false;
	}

	/**
	 * Method to build the list of slots by applying several changes to
	 * the existing list of slots.
	 * - slots in original list remain
	 * - slots not taken, but in the configuration file are added
	 * - the fixed slot is moved to the fixed position
	 * - slots not in the configuration file are removed
	 * @param slotsList receives the resulting list of slots.
	 */
	private void buildSlots(Vector slotsList) {
		// the original list
		addSlots(slotsList, slots);
		printSlots("#1", slotsList);

		// aligns all new slots as extra destinations
		addNewSlots(slotsList, targets);
		printSlots("#2", slotsList);

		// the fixed index always the default destination
		moveSlot(slotsList, getFixedIndex(), targets);
		printSlots("#3", slotsList);

		// removes all deleted/unavailable destinations
		clearRemovedSlots(slotsList);
		printSlots("#3", slotsList);


		// padding slots
		padSlots(slotsList);
		printSlots("merged", slotsList);
	}
	
	/**
	 * Adds the non-empty slots to the list.
	 * @param list list to extend
	 * @param slots used to read old settings
	 */
	public void addSlots(Vector list, String[] slots) {
		// add only available slots to the list of slots.
		for (int i = 0; i < slots.length; i++) {
			// Empty entries are always dropped. "__" padding is kept only among the first three,
			// so the visible positions stay where they were. For example, ["a","__","b","__","c"]
			// gives [a,__,b,c].
			if (!slots[i].equals("")) {
				if (i > 2) { // beyond the first three slots, skip blanks
					if (!slots[i].equals("__")) {
						list.addElement(slots[i]);
					}
				} else {
					list.addElement(slots[i]);
				}
			}
		}
		// An empty result stays empty here. Otherwise it is padded to at least three entries.
		if (list.size() == 0) {
			return;
		}
		padSlots(list);
	}
	
	/**
	 * Fills in any extra slots with padding.
	 * @param list
	 */
	private void padSlots(Vector list) {
		// filling in with "__" - blanco entry on the screen
		while (list.size() < 3) {
			list.addElement("__");
		}
	};

	/**
	 * A method that addes all new slots from the source array
	 * @param slots contains the slots to be extended
	 * @param destinations contains all supported slots
	 */
	public void addNewSlots(Vector slots, String[] destinations) {
		for (int i = 0; i < destinations.length; i++) {
			// Skips empty ids and ids already present. A "__" is skipped once the list has more
			// than three entries; otherwise it is added even if already present. For example,
			// [a,b,c] with targets [b,__,d] gives [a,b,c,__,d].
			if ((destinations[i].equals("__") && slots.size() > 3) ||
					(slots.contains(destinations[i]) && 
					!destinations[i].equals("__")) ||
					destinations[i].equals("")) {
				continue;
			}
			slots.addElement(destinations[i]);
		}
		padSlots(slots);
	}

	/**
	 * Moves a slot to a permanent place in the list of slots.
	 * If the slot is not part of the list, nothing will be done.
	 * @param slots currently available slots
	 * @param fixedIndex index to insert fixed slot
	 * @param destinations new set of slots
	 */
	public void moveSlot(Vector slots, int fixedIndex, String[] destinations) {
		// Nothing happens when the fixed index is outside the target array, or when the fixed
		// target is missing or already within the first three places.
		if (fixedIndex < 0 || fixedIndex >= destinations.length) {
			return;
		}
		// find fixed destination
		int oldIndex = slots.indexOf(destinations[fixedIndex]);

		// check if the fixed element is in the old array.
		// can do this calculation only if the element is
		// assigned at a slot bigger than the fixed number 
		// of slots.
		if (oldIndex > 2 && fixedIndex < slots.size()) {
			// A "__" at the fixed position is overwritten; anything else is pushed one place
			// along. For example, [a,b,c,d,X] with index 1 and target X gives [a,X,c,d];
			// [a,b,c,d,X] with b in place of "__" gives [a,X,b,c,d].
			String tempElement = (String) slots.elementAt(fixedIndex);
			if (tempElement.equals("__")) {
				slots.setElementAt(destinations[fixedIndex], fixedIndex);	
			} else {
				slots.insertElementAt(destinations[fixedIndex], fixedIndex);
				// the old entry has moved one place up
				if (fixedIndex <= oldIndex) {
					oldIndex++;
				}
			}
			// delete the old entry, it would otherwise appear twice
			slots.removeElementAt(oldIndex);
		}
	}
	
	/**
	 * Removes every destination from the supplied list that is
	 * not a known destination; padding entries stay.
	 * @param slots list of currently available slots
	 */
	public void clearRemovedSlots(Vector slots) {
		// After a removal, both the index and the length step back, so the element that moved into
		// place is checked too. removeElement drops the first equal entry, which is this one
		// unless it appears earlier.
		for (int i = 0, length = slots.size(); i < length; i++) {	
			try {
				String tempElement = (String) slots.elementAt(i);
				log.info ("clearRemovedSlots() tempElement=" + tempElement);
				
				if (!tempElement.equals("__") && 
					findDestination(tempElement) == null) {		
					slots.removeElement(tempElement);
					// the next element has moved into this position
					i--;
					length--;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
	}
	
	private void processCountryAttributes(Hashtable attributes) {
		log.info ("processCountryAttributes() attributes=" + attributes);
		for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			String value = (String) attributes.get(key);
			if (key.equals("urlPattern")) {
				countryUrlPattern = value;
			} else if (key.equals("targets")) {
				targets = parseArrayElementsString(value);
				
				Vector tempList = new Vector(10);
				for (int i = 0; i < targets.length; i++) {
					if (!targets[i].trim().equals("") && 
							!targets[i].equals("__") && 
							findDestination(targets[i]) == null) {
						tempList.addElement(targets[i]);							
					}
				}
				this.newDestinationIds = new String[tempList.size()];
				tempList.copyInto(newDestinationIds);
			} else if (key.equals("fixedIndex")) {
				// A non-numeric value throws NumberFormatException out of the parse.
				fixedIndex = Integer.parseInt(value);
			} else if (key.equals("roamingForbidden")) {
				roamingForbidden = value.equals("true");
			} else if (key.equals("themes")) {
        		themes = parseArrayElementsString(value);
        	} else if (key.equals("maxVideoUploadSize")) {
        		try {
        			// An unparsable size keeps the previous value.
        			maxVideoUploadSize = Long.parseLong(value);
        		} catch (NumberFormatException ex) {
        			ex.printStackTrace();
        		}
           	}
		}
	}
	
	private void processTargetAttributes(Hashtable attributes) { 
		for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			String value = (String) attributes.get(key);
			// Attribute desc sets the description. authType throws on a non-number.
			if (key.equals("id")) {
				currentTarget.setDestination(value);
			} else if (key.equals("name")) {
				currentTarget.setName(value);
			} else if (key.equals("showDetails")) {
				currentTarget.setShowDetails(value.equals("true"));
			} else if (key.equals("desc")) {
				currentTarget.setDescription(value);
			} else if (key.equals("urlPattern")) {			
				currentTarget.setUrlPattern(value);
			} else if (key.equals("authType")) {
				currentTarget.setAuthType(Integer.parseInt(value));
			} else if (key.equals("wapUrl")) {
				currentTarget.setWapUrl(value);
			} else if (key.equals("price")) {		
				log.info("processTargetAttributes() set price to " + value);
				currentTarget.setPrice(value);
			} else if (key.equals("mediaSupported")) {
				currentTarget.setMediaSupported(value);
			} 
		}
	}
	
	/**
	 * Splits on commas and trims each part. Empty parts are kept, so "a, b,,c" gives [a,b,"",c],
	 * and an empty string gives one empty element.
	 */
	private String[] parseArrayElementsString(String value) {
		Vector list = new Vector();
		int newPos = 0;
		int commaPos = 0;
		String destId = "";
		while (commaPos != -1) {
			commaPos = value.indexOf(",", newPos);
			if (commaPos == -1) {
				destId = value.substring(newPos, value.length()).trim();	
				log.info ("parseArrayElementsString() "+"END,"+" destId="+destId);
				list.addElement(destId);
			} else { 
				destId = value.substring(newPos, commaPos).trim();				
				log.info ("parseArrayElementsString() "+"MIDDLE,"+" destId="+destId);
				list.addElement(destId);
			} 
			newPos = commaPos + 1;
		}
		String[] array = new String[list.size()];
		list.copyInto(array);
		return array;
	}
	
	public void setCountryUrlPattern(String url) {
		countryUrlPattern = url;
	}

	public String getCountryUrlPattern() {
		return countryUrlPattern;
	}

	
	public String[] getThemesList() {
		return themes;
	}
	
    /**
     * @return <code>true</code> if roaming is forbidden,
     * <code>false</code> if roaming is allowed.
     */
    public boolean isRoamingForbidden() {
    	return roamingForbidden;
    }
    
    
    public static void printSlots(String prefix, Vector v) {
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append("=[");
		for (int j = 0; j < v.size(); j++) {
			buf.append(v.elementAt(j));
			if (j != v.size() - 1) {
				buf.append("|");
			}
		}
		buf.append("]");
		Logger logger = Logger.getLogger("DestinationConfiguration");
		logger.info ("printSlots() " + buf.toString());
	}
    
	public void setIsUpdatedOnFirstStart(boolean is) {
		log.info("setIsUpdatedOnFirstStart() isUpdatedOnFirstStart=" + is);
		isUpdatedOnFirstStart = is;
	}

	public boolean isUpdatedOnFirstStartFlag() {
		return isUpdatedOnFirstStart;
	}
	
	/**
     * Reads the maximum size for video clip uploads.
     * @return maximum size or Long.MAX_VALUE if no such value was
     * determined.
     */
    public long getMaxVideoUploadSize() {
        return maxVideoUploadSize;
    }
}
