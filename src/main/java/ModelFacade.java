/*
 * Acts as the single model behind the application's views. It keeps a table of media files with
 * their upload state, the destination configuration, the application settings and the album data,
 * all persisted through a record store manager. The constructor builds everything in a fixed
 * order. It sets up storage, loads the media table and drops renamed entries, then loads settings,
 * language, country and destinations, and finally deletes temporary files with no queued
 * connection. Uploads are queued on a sync manager. Protocol tasks report back through handle,
 * which updates state, saves it and tells observers through markChanged followed by fireChange.
 */
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * Only one instance exists, built lazily by getInstance. Every mutator that should reach the views
 * calls markChanged before fireChange, and observers receive either a status string or the
 * affected media entity.
 */
public class ModelFacade extends BaseModel implements ActionHandler {

	private Logger log;

	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built instance.
	 */
	private static volatile ModelFacade instance;

	private final String confFileName = "_DO_NOT_DELETE_CONF.tmp";

	private final String dataFileName = "_DO_NOT_DELETE_DATA.tmp";

	private final String cacheExtension = ".cache";

	/**
	 * Public and static so other classes can read it. assignTempFolder may replace it with the
	 * memory-card folder during construction.
	 */
	public static String tempFolder = "file:///c:/camera/temp/";

	/**
	 * Filled in by the constructor. The language loop picks the first entry containing the
	 * device's two-letter language and falls back to the first entry.
	 */
	public static String[] locales;

    // Storage modules
    private RecordStoreManager rmsStore;
    
    private FileStore fileAccess;
    
    private ItemStore contactAccess;
    
    private SyncManager syncManager;
    
    /**
     * Handed to the sync manager by finishPendingTasks, which then sets this field to null.
     */
    private Vector pendingElements;
    
    /**
     * Set by setCurrentEntity and read by restartUpload and the postcard setters. Those methods
     * expect it to be a key of mediaEntities.
     */
    private String currentEntityLocator;
    
    /**
     * Maps a file locator to its MediaEntity. It is restored from the record store at startup and
     * saved back by storeMediaDetails.
     */
    private Hashtable mediaEntities;
    
    /**
     * Cached, ordered list of locators built from orderedMediaEntities. Setting it to null forces
     * a rebuild on the next read.
     */
    public Vector mediaLocators;

	private Vector orderedMediaEntities;

    private boolean albumSyncDone = false;
    
    /**
     * Slot 0 is rewritten from the string table each time loadLocale runs, so it follows the
     * current language.
     */
    private String[] languageIds = {Strings.get(143)};

	private DestinationConfiguration destinationConfig;

    /**
     * Snapshot of the slot order taken in startDestinationConfigUpdate. The update-success branch
     * of handle compares against it.
     */
    private DestinationConfiguration oldDestinationConfig;
    
    /**
     * Becomes true when a previously shown slot whose id is not "__" disappears from an updated
     * configuration.
     */
    private boolean configChanged = false;
    
    private AppConfig settings;

    private UploadSettings currentDestination;

	/**
	 * True when the device language differs from the stored one. It makes the constructor load
	 * destinations from the bundled file, and it resets the version in
	 * startDestinationConfigUpdate.
	 */
	private boolean languageChanged = false;

	/**
	 * Together with mediaRefreshTime, this throttles refreshMediaLocators so a rescan already
	 * under way is not started again within 10 seconds.
	 */
	public boolean mediaRefreshing = false;

	public long mediaRefreshTime = 0;

	/**
	 * The order of steps matters. mediaEntities must be loaded before refreshMediaEntries, and
	 * settings before the language and country checks. The destination configuration must exist
	 * before selectCountry and before any upload.
	 */
	private ModelFacade() {
		log = Logger.getLogger("bd");
		Logger.setLevel(LogConfig.level);
		log.info("ModelFacade() MOdelFacade : " + this);
		locales = new String[] { "en_UK", "fr_FR" };

		log.info("ModelFacade() MOdelFacade : before RS");

		rmsStore = new RecordStoreManager();

		log.info("ModelFacade() MOdelFacade : after RS");

		fileAccess = new Jsr75FileAccess();

		log.info("ModelFacade() MOdelFacade : after JSR1");

		contactAccess = new Jsr75ContactAccess();

		log.info("ModelFacade() MOdelFacade : after JSR2");

		assignTempFolder();

		log.info("ModelFacade() MOdelFacade : after Assign temp folder");

		// Runs before the first cleanup, because clearRenamedImages compares each stored size with
		// the file on disk.
		mediaEntities = rmsStore.getMediaStatus();

		log.info("ModelFacade() MOdelFacade : before clearRenamed");

		refreshMediaEntries();

		log.info("ModelFacade() MOdelFacade : after clearRenamed");

		// The sync manager is created after the media cleanup, and cleanUpTemporaryFiles later
		// asks it which temporary files still have queued connections.
		syncManager = new SyncManager(this);
		pendingElements = new Vector(5);

		// Load settings or store initial settings.
		try {
			// Any failure to restore replaces settings with defaults and tries to persist them, so
			// later code can rely on settings being non-null.
			loadSettings();
		} catch (Exception e) {
			log.info("ModelFacade() Exception restoring Settings: " + e);
			settings = new AppConfig();
			try {
				saveSettings();
			} catch (Exception er) {
				log.error("ModelFacade() Exception storing the initial Settings: " + e);
			}
		}

		
		// Load the language or set it to English by default
		try {
			// getLocale only returns "en" or "fr". A stored language that differs marks
			// languageChanged and stores the new value.
			if (!(getLocale().equals(settings.getLanguage()))) {
				log.info("ModelFacade() LANGUAGE HAS CHANGED TO=" + getLocale());
				languageChanged = true;
				settings.setLanguage(getLocale());
				try {
					saveSettings(); 
				} catch (Exception er) {
				}
			}
			// On a French device the loop first loads locales[0] when "en_UK" fails to match, then
			// loads "fr_FR" on the next pass. The last call wins.
			for (int i = 0; i < locales.length; i++) {
				if (locales[i].indexOf(getLocale()) != -1) {
					setLanguage(locales[i]);
					log.info("ModelFacade() LOAD LOCALE=" + locales[i]);
					break;
				} else {
					setLanguage(locales[0]);
				}
			}
		} catch (IOException e) {
			log.info("ModelFacade() Problem loading language: " + e);
		}

		// Retrieve the country we are in
		String country = getSmscCountry();
		try {
			log.info("ModelFacade() SMSC Country=" + country);
			log.info("ModelFacade() Stored Country=" + getStoredCountry());
			// A changed country resets every entity's upload state. Throwing here jumps to the
			// catch block, which reloads the bundled configuration for the new country instead of
			// the stored one.
			if (!(getStoredCountry().equals(country))) {
				storeCountry(country);
				resetMediaEntities(); // Reset the media entities status since we are in a new country
				
				throw new Exception("SMSC country has changed. Wipe the config.");
			}
			
			// Restore the configuration from RMS unless the language has changed
			if (!languageChanged){
				loadDestinationConfig();
				log.info("ModelFacade() Restore destination config from RMS");
			}
			else {
				// A language change also reloads the bundled file, but the destination
				// configuration is not saved here.
				loadDestinationFile(country);
			}
		} 
		catch (Exception e) {
			log.error("ModelFacade() Restore destination config: " + e);

			// Read the corresponding configuration file
			loadDestinationFile(country);

			// Store the initial destination configuration
			try {
				saveDestinationConfig();
			} catch (Exception er) {
				log.error("ModelFacade() Exception storing the initial Destination Configuration: "
						+ er);
			}
		} finally {
			// After loading destinations config, select destination based on the country
			selectCountry(country); 
		}
		// Runs a second time now that the configuration and language are loaded, then sweeps the
		// phone temp folder.
		refreshMediaEntries();
		cleanUpTemporaryFiles(fileAccess.getPhoneTempFolder());
	}
	
	/**
	 * Any exception from the size queries leaves tempFolder at its default value.
	 */
	private void assignTempFolder(){
		try {
		log.info("assignTempFolder() Available c:=" + fileAccess.getAvailableSize(fileAccess.getPhoneTempFolder()));
		log.info("assignTempFolder() Available e:=" + fileAccess.getAvailableSize(fileAccess.getMemoryTempFolder()));
    	// The temp folder moves to the memory card only when the phone has under 4,000,000 bytes
    	// free and the card has over 4,000,000. Any exception keeps the default folder.
    	if (fileAccess.getAvailableSize(fileAccess.getPhoneTempFolder()) < 4000000L &&
		    fileAccess.getAvailableSize(fileAccess.getMemoryTempFolder()) > 4000000L){
    		tempFolder = fileAccess.getMemoryTempFolder();
    		log.info("assignTempFolder() Reset the temp folder=" + tempFolder);
    	}
		}
		catch(Exception e){
			log.info("Exception dentro assignTempFolder - PORCA MUCCA");
		}
	}

	/**
	 * A null listing means the folder is missing and nothing is deleted. Each listed name is
	 * appended to fsRoot, so fsRoot must end with a separator.
	 */
	private void cleanUpTemporaryFiles(String fsRoot) {
		Enumeration en = fileAccess.list(fsRoot);
		log.info("cleanUpTemporaryFiles() en=" + en);
		if (en == null){
			log.info("cleanUpTemporaryFiles() Temp folder does not exist yet.");
			return;
		}
		while (en.hasMoreElements()) {
			// Files still referenced by a queued connection are kept so their uploads can finish.
			String tempLocator = fsRoot + (String) en.nextElement();
			log.info("cleanUpTemporaryFiles() temp file=" + tempLocator);
			if (!syncManager.hasConnection(tempLocator)) {
				log.info("cleanUpTemporaryFiles() DELETE TEMPORARY FILE=" + tempLocator);
				fileAccess.deleteFile(tempLocator);
			}
		}
	}
	
	/*
	 * This method does a clean up on the media entries if the entity has been renamed. Call
	 * refreshMediaEntities to have the media entries up to date after it.
	 */
	private void clearRenamedImages(String mediaLocator, MediaEntity md) {
		// An equal size means the file is treated as unchanged and the entry stays. A size that
		// differs, or a failed lookup, falls through to the removal below.
		try {
			if (md.getFileSize() == fileAccess.getFileSize(mediaLocator)) {
				return;
			}
		} catch (Exception se) {
			/* If a file has been deleted, no exception here, we pass */
		}
		log.info("clearRenamedImages() REMOVE LOCATOR=" + md.getLocator());
		// For a temporary entity, its history, status and upload entries move to the matching
		// permanent entity before the temporary entry goes.
		if (mediaEntities.containsKey(mediaLocator)) { // It contains the old file locator
			if (md.isTemporary()) {
				log.info("clearRenamedImages(), map tmp entity: " + md.getLocator()
						+ ", to permanent");
				MediaEntity permanentMD = findMatchingEntity(md, mediaEntities);
				log.info("mapToPermanentFileLocator() FOUND PERMANENT LOCATOR="
						+ permanentMD);
				if (permanentMD != null) {
					permanentMD.setTempEntity(null);
					copyMediaProperties(md, permanentMD);
					permanentMD.restoreEntries(md.getUploadEntries());
				}
			}
			mediaEntities.remove(mediaLocator); // Remove the entry since it has
												// been renamed.

			// - Remove the temporary entry if it exists
			if (md.getTempEntity() != null) {
				// The linked temporary entity is removed as well, so no orphan entry survives.
				String tempLocator = md.getTempEntity().getLocator();
				if (mediaEntities.containsKey(tempLocator)) {
					mediaEntities.remove(tempLocator);
				}
			}
		}
	}

	public void selectCountry(String country) {
		setCurrentDestination(getDestination(destinationCodeFor(country)));
	}
	
	/**
	 * getSmscCountry only yields "UK" or "FR", but the gateway event in handle can pass any
	 * country, which maps to "PI".
	 */
	private String destinationCodeFor(String country){
		if (country.equals("FR")) return "EP"; 
		if (country.equals("UK")) return "PB"; 
		return "PI";
	}
	
	public UploadSettings getCountryDestination (){
		return getDestination(destinationCodeFor(getSmscCountry()));
	}

	private void resetMediaEntities() {
		Enumeration en = mediaEntities.keys();
		while (en.hasMoreElements()) {
			MediaEntity md = (MediaEntity) mediaEntities.get(en.nextElement());
			md.setLastEntryProgress(0);
			md.applyStatus(-1);
			md.resetUploadQueue();
		}
	}

	/**
	 * Builds a resource path such as "/destinationConfig_FR.xml" and parses it into a fresh
	 * configuration. An IOException is logged, and the new, possibly partly filled object is kept.
	 */
	public void loadDestinationFile(String country) {

		try {
			StringBuffer fileName = new StringBuffer();
			fileName.append("/destinationConfig_");
			fileName.append(country);
			fileName.append(".xml");
			log.info("ModelFacade() LOAD CONFIG FILE=" + fileName.toString());
			InputStream file = this.getClass().getResourceAsStream(fileName.toString());
			destinationConfig = new DestinationConfiguration();
			destinationConfig.parseTransaction(file, country, true);
		} catch (IOException e) {
			log.error("restoreDestinationConfigurationFromFile() Exception: " + e);
		}
	}

	/**
	 * Relies on settings having been loaded, which the constructor guarantees before any call.
	 */
	public String getStoredCountry() {
		return settings.getCountry();
	}

	/**
	 * Failures to save are ignored, so the in-memory country can run ahead of the stored one.
	 */
	public void storeCountry(String country) {
		settings.setCountry(country);
		try {
			saveSettings();
		} catch (Exception e) {
			//Ignore
		}
	}
	
	/**
	 * Keeps the first two characters of the platform locale. For example "en-GB" becomes "en" and
	 * "fr_FR" becomes "fr", while "de-DE" and a missing property both fall back to "en".
	 */
	public static String getLocale(){
		String language = System.getProperty( "microedition.locale" );
		if(language == null)
			language = "";
		
		if(language.length() > 2)
			language = language.substring(0, 2);
		
		if(!(language.equals("en") || language.equals("fr")))
			language = "en"; // Default to English
		return language;
	}

	/**
	 * A known MSISDN on ConnectionFactory takes priority over the SMSC property. For example
	 * "+33612..." gives "FR", while "+44..." or an unknown prefix gives "UK".
	 */
	public String getSmscCountry() {
		String smscMsisdn = System.getProperty("wireless.messaging.sms.smsc");
		if (smscMsisdn == null) {
			smscMsisdn = "";
		}
		log.info("ModelFacade() smscMsisdn=" + smscMsisdn);

		if (ConnectionFactory.msisdn != null) {
			smscMsisdn = "+" + ConnectionFactory.msisdn;
		}

		if (smscMsisdn.startsWith("+44") || smscMsisdn.startsWith("0044")){
			return "UK";
		} else if (smscMsisdn.startsWith("+33") || smscMsisdn.startsWith("0033")) {
			return "FR";
		} else {
			return "UK";
		}
	}

	/**
	 * Double-checked locking over the volatile field. The lock on the class is taken only while no
	 * instance exists yet.
	 */
	public static ModelFacade getInstance() {
		if (instance == null) {
			synchronized (ModelFacade.class) {
				if (instance == null) {
					instance = new ModelFacade();
				}
			}
		}

		return instance;
	}

	/**
	 * The source type picks the branch: activation, destination update or authentication. Every
	 * branch notes the change and then fires a status code such as "5" or "61". The gateway
	 * country check below is separate and runs for any source matching its type.
	 */
	public void handle(Object source, int eventId, Object arg) {
		log.info("onEvent() source=" + source);
		log.info("onEvent() eventState=" + eventId);
		log.info("onEvent() arg=" + arg);

		log.info("onEvent() isinstance" + (source instanceof AuthenticationProtocol));		
		if (source instanceof UserActivationProtocol) {
			markChanged();
			switch (eventId) {
			case 100:
				log.info("onEvent() USER_ACTIVATION_SUCCESSFULL");
				// A successful activation sets the status the registration task reads, and the
				// save after the switch persists it. The sync manager then resumes the uploads it
				// was holding.
				settings.activationStatus = "1";
				fireChange("registration", 5 + "");
				syncManager.notifyResume();
				break;
			case 101:
				log.info("onEvent() USER_ACTIVATION_NOT_SUCCESSFUL");
				fireChange("registration", 2 + "");
				break;
			case 103:
				log.info("onEvent() USER_ACTIVATION_ROAMING");
				fireChange("registration", 6 + "");
				break;
			}
			try {
				saveSettings();
			} catch (Exception e) {
				//Ignore
			}
		} else if (source instanceof DestinationUpdateTask) {
			markChanged();
			switch (eventId) {
			case 100:
				log.info("onEvent() _destinationConfiguration.getNewDestinationIds().length="
						+ destinationConfig.getNewDestinationIds().length);

				// Merges the slot order from before the update with the new one. For example, old
				// slots [A,B,__,C] and new slots [A,C,D] give keep=3. B is missing, so
				// configChanged becomes true and B is nulled, and "__" is nulled silently. The
				// first three slots then yield [A], and the missing new ids are appended to give
				// [A,C,D].
				String[] slotIds = oldDestinationConfig.getSlots();
				String[] currentSlotIds = destinationConfig.getSlots();
					
				int fixedIndex = destinationConfig.getFixedIndex();
				String fixedId = currentSlotIds[fixedIndex];
				log.info("fixedIndex = " + fixedIndex + ", fixedValue = " + fixedId);
				
				// Only the first three old positions, or fewer if there are fewer slots, keep
				// their place. Later ones reappear only if the new configuration still has them.
				int keep = slotIds.length >= 3 ? 3 : slotIds.length;
				for (int j = 0; j < slotIds.length; j++) {
					// Drop the slots whose destination no longer exists
					if (ModelFacade.indexOfString(slotIds[j],
					        currentSlotIds, 0, currentSlotIds.length) == -1) {
						if (!slotIds[j].equals("__")){
							configChanged = true;
						}
						
						slotIds[j] = null;
					}
				}
				
				Vector newSlotIds = new Vector();
				for (int i = 0; i < keep; i++) {
					if (slotIds[i] != null) {
						newSlotIds.addElement(slotIds[i]);
					}
				}
				
				// Append all current destinations that are not yet in the list
				for (int i = 0; i < currentSlotIds.length; i++) {
					if (!newSlotIds.contains(currentSlotIds[i])) {
						newSlotIds.addElement(currentSlotIds[i]);
					}
				}
				
				//Make sure the fixed set is set as before
				int currentFixedIndex = newSlotIds.indexOf(fixedId);
				// Swaps so the fixed destination sits at the index the configuration names, and
				// the displaced element takes its old position.
				if (currentFixedIndex != fixedIndex) {
					Object old = newSlotIds.elementAt(currentFixedIndex);
					newSlotIds.setElementAt(newSlotIds.elementAt(fixedIndex), currentFixedIndex);
					newSlotIds.setElementAt(old, fixedIndex);
				}
				
				// Remove blank ("__") slot ids after the kept slots
				int index;
				// Blank ids at or after position keep are removed. A blank inside the first keep
				// positions survives only if the new configuration lists it.
				while ((index = newSlotIds.indexOf("__", keep)) != -1) {
					newSlotIds.removeElementAt(index);
				}

				String[] slotIdsTemp = new String[newSlotIds.size()];
				newSlotIds.copyInto(slotIdsTemp);

				// The settings form cache is cleared before the new slots are assigned, so its
				// next display rebuilds from them.
				DestinationSettingsForm.clearCache();
				
				destinationConfig.assignSlots(slotIdsTemp);

				try {
					saveDestinationConfig();
				} catch (Exception e) {
					//Ignore
				}
				fireChange("destination_update", 50 + "");
				syncManager.notifyResume();
				break;
			case 101:
				log.info("onEvent() CONFIGURATION_UPDATE_NOT_SUCCESSFUL");
				fireChange("destination_update", 51 + "");
				syncManager.notifyResume();
				break;
			case 102:
				log.info("onEvent() CONFIGURATION_UPDATE_NOT_SUCCESSFUL");
				fireChange("destination_update", 52 + "");
				syncManager.notifyResume();
				break;
			case 103:
				log.info("onEvent() CONFIGURATION_UPDATE_ILLEGAL_ROAMING");
				fireChange("destination_update", 53 + "");
				syncManager.notifyResume();
				break;
			}
		} 
		else if (source instanceof AuthenticationProtocol) {
			markChanged();
			log.info("onEvent() event from AuthenticationRequestProtocol " + eventId);
			switch (eventId) {
			case 102:
				log
						.info("onEvent() AUTHENTICATION_ROAMING for DEST ID=" + (String) arg);
				fireChange("authentication", 62
						+ "");
				break;
			case 100:
				log.info("onEvent() AUTHENTICATION_SUCCESS for DEST ID=" + (String) arg);
				// A successful login is marked on the destination and saved right away. The save
				// after the switch repeats it.
				destinationConfig.findDestination((String) arg).setLoginValidated(true);
				fireChange("authentication", 60 + "");
				try {
					saveDestinationConfig();
				} catch (Exception e) {
					//Ignore
				}
				break;
			case 101:
				log.info("onEvent() AUTHENTICATION_FAILED for DEST ID=" + (String) arg);
				UploadSettings ds = destinationConfig.findDestination((String) arg);
				// On failure or denial, the stored user name and password are cleared.
				ds.setUserName("");
				// The save after the switch stores the cleared credentials, so the user must enter
				// them again.
				ds.setEncryptedPassword("");
				fireChange("authentication", 61 + "");
				break;
			case 103:
				log.info("onEvent() AUTHENTICATION_DENIED for DEST ID=" + (String) arg);
				UploadSettings ds2 = destinationConfig.findDestination((String) arg);
				ds2.setUserName("");
				ds2.setEncryptedPassword("");
				fireChange("authentication", 63 + "");
				break;
			case 600:
				log.info("onEvent() startingActivation");
				// Activation runs with roaming forced on, and the shared save below still runs.
				startActivation();
				break;
			}
			try {
				saveDestinationConfig();
			} catch (Exception er) {
				//ignore
			}
		}
		// A gateway report of a different country replaces the destination configuration and the
		// current destination. It then tells the gateway client whether roaming may be skipped.
		if (source instanceof HttpGatewayClient && eventId == 10) {
			String country = (String) arg;
			if (!getStoredCountry().equals(country)) {
				storeCountry(country);
				loadDestinationFile(country);
				try {
					saveDestinationConfig();
				} catch (Exception e) {
					//Ignore
				}
				selectCountry(country);
				((HttpGatewayClient) source).setSkipRoaming(!destinationConfig.isRoamingForbidden());
			}
		}
	}

	/**
	 * Searches only the range from startIndex up to but not including endIndex, and skips null
	 * entries. Callers null out entries in place, which this allows for.
	 */
	public static int indexOfString(String st, String[] list, int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			if (list[i] != null && list[i].equals(st)) {
				return i;
			}
		}

		return -1;
	}

	// Restarts a single upload of the current entity: update status, set the upload value set,
	// register the upload task and send an event to the view.
	public void restartUpload() {
		// Works on the entity named by currentEntityLocator, and any exception is printed and
		// swallowed. Progress is reset only for a last entry that is not enabled, and the
		// credentials are attached before the task is queued.
		try {
			MediaEntity md = (MediaEntity) mediaEntities.get(currentEntityLocator);

			// Restart the failed upload
			if (!md.getLastEntry().isEnabled()) {
				md.setLastEntryProgress(0);
			}
			buildMediaValueSet(md);
			UploadEntity entry = getCurrentEntityValues();
			registerUploadTask(currentEntityLocator, entry);

			// Reset current entry and dispatch events
			md.createCurrentEntityForType(UploadEntity.TYPE_POSTCARD_UPLOAD);
			setMediaStatus(currentEntityLocator, 22);
			markChanged();
			fireChange("mark_status", md);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Uploads all the marked entities.
	public void uploadPhotoalbumEntities() {
		Vector filteredElements = getUploadableEntities();
		log.info("startUploadPhotoalbumEntities() filteredElements()=" + filteredElements);
		uploadEntities(filteredElements.elements());
	}

	/**
	 * Insertion sort of the selected entities. Each new entity goes before the first element it
	 * compares greater than, and ties go after earlier equals. With ItemComparator this order also
	 * decides the queue order in uploadEntities.
	 */
	public Vector getUploadableEntities() {
		Enumeration en = mediaEntities.keys();
		Vector sorted = new Vector();
		MediaEntity md = null;
		String currImageLocator = null;
		MediaComparator cmp = new ItemComparator();
		while (en.hasMoreElements()) {
			currImageLocator = (String) en.nextElement();
			md = (MediaEntity) mediaEntities.get(currImageLocator);

			// Insert the marked entities in sorted order
			if (md.getSelected()) {
				int index = 0;
				int limit = sorted.size();
				while ((index < limit) && (cmp.compare(md, (MediaEntity) sorted.elementAt(index)) <= 0)) {
					index++;
				}
				sorted.insertElementAt(md, index);
			}
		}
		return sorted;
	}

	/**
	 * Upload entries are queued in the order the enumeration yields them, which for
	 * getUploadableEntities is the sorted order.
	 */
	private void uploadEntities(Enumeration imageLocators) {
		String locator;
		while (imageLocators.hasMoreElements()) {
			MediaEntity md =(MediaEntity) imageLocators.nextElement();
			locator = md.getLocator();
			log.info("startUploadPhotoalbumEnties(), imageLocator = " + locator
					+ ", Current Media Value Set: " + md.getCurrentEntry().getType());
			uploadEntity(locator);
		}
	}

	private void uploadEntity(String locator) {
		MediaEntity md = (MediaEntity) mediaEntities.get(locator);
		// Status 22 marks an upload in progress. resetUploadProgress looks for it, and
		// clearMediaStatus sets it.
		if (!md.getLastEntry().isEnabled()) {
			md.setLastEntryProgress(0);
		}
		UploadEntity value = buildMediaValueSet(md);
		registerUploadTask(locator, value);
		md.createCurrentEntityForType(UploadEntity.TYPE_DESTINATION_UPLOAD);
		setMediaStatus(locator, 22);
	}

	/**
	 * The roaming flag is read once when the task is built, so later settings changes do not
	 * affect connections already queued.
	 */
	private void registerUploadTask(String objectId, UploadEntity value) {
		UploadConnection task = new UploadConnection(isRoamingAllowed(), this, value, objectId);
		task.setListener(syncManager);
		syncManager.enqueueConnection(task);
	}

	/**
	 * Writes the current destination's id and credentials into the entity's current entry and
	 * returns that same object. currentDestination must already be set.
	 */
	private UploadEntity buildMediaValueSet(MediaEntity md) {
		UploadEntity value = md.getCurrentEntry();

		value.setDestinationId(getCurrentDestination().getDestination());
		value.setCredentials(getCurrentDestination().getUserName(), getCurrentDestination()
				.getEncryptedPassword());
		return value;
	}

	/**
	 * Runs the activation protocol on its own thread and reports the outcome to handle.
	 * runRegistration instead runs it on the caller's thread with no listener.
	 */
	public void startRegistration(boolean isModelFacadeWrapper){
		UserActivationProtocol t = createRegistrationTask(isModelFacadeWrapper);
		t.setListener(this);
		(new Thread(t)).start();		
	}
	
	public void runRegistration(boolean isModelFacadeWrapper) {
		UserActivationProtocol task = createRegistrationTask(isModelFacadeWrapper);
		task.processProtocol();
	}
	
	
	private UserActivationProtocol createRegistrationTask(boolean isModelFacadeWrapper) {
		// When called as a wrapper, roaming is allowed regardless of settings. activationStatus must
		// parse as an int.
		return new UserActivationProtocol(isRoamingAllowed() || isModelFacadeWrapper, Integer.parseInt(settings.activationStatus));
	}

	/**
	 * activationStatus is a string; the value "1" is written by the activation-success branch of
	 * handle.
	 */
	public boolean isUserActivated() {
		return settings.activationStatus.equals("1");
	}

	/**
	 * The old slot order is copied before the task thread starts, so handle can compare against it
	 * on success. The first-start flag is set as soon as the update starts, not when it succeeds.
	 */
	public void startDestinationConfigUpdate(ActionHandler handler) {
		if (languageChanged) {
			log.info("startDestinationConfigurationUpdate() SET DEST VERSION TO INITIAL VERSION.");
			destinationConfig.setVersion("0.0");
		}
		
		oldDestinationConfig = new DestinationConfiguration();
		oldDestinationConfig.assignSlots(destinationConfig.getSlots());
		
		DestinationUpdateTask task = new DestinationUpdateTask(isRoamingAllowed(),
				destinationConfig, getStoredLanguage());
		task.setListener(handler);
		new Thread(task).start();
		destinationConfig.setIsUpdatedOnFirstStart(true);
	}

	public boolean isConfigChanged (){
		return configChanged;
	}
	
	public void setConfigChanged(boolean changed){
		configChanged = changed;
	}
	
	/**
	 * Credentials are stored on the destination before the check runs. The failure and denial
	 * branches of handle clear them again.
	 */
	public void authenticate(boolean userAuthorisedRoaming, String destinationId, String userName, String encryptedPassword) {
	    // Set credentials
		UploadSettings ds = getDestination(destinationId);
		ds.setUserName(userName);
		ds.setEncryptedPassword(encryptedPassword);
		
		// Start authentication
		AuthenticationProtocol authTask = new AuthenticationProtocol(isRoamingAllowed()
				|| userAuthorisedRoaming, destinationId, userName, encryptedPassword);
		authTask.setListener(this);
		new Thread(authTask).start();
	}

	/**
	 * Entities with a linked temporary entity are skipped, because their uploads belong to the
	 * temporary copy. For the others, each upload entry from index 1 onward is queued again.
	 */
	public void restoreConnections() {
		Enumeration en = mediaEntities.elements();
		MediaEntity md = null;
		while (en.hasMoreElements()) {
			md = (MediaEntity) en.nextElement();
			// Skip entities that have a temporary entity
			if (md.getTempEntity() != null) {
				continue;
			}
			UploadEntity entries[] = md.getUploadEntries();
			for (int i = 1; i < entries.length; i++) {
				if (entries[i].isEnabled() || (i > 0)) {
					log.info("restoreConnections(), add for: " + md.getLocator());
					registerUploadTask(md.getLocator(), entries[i]);
				}
			}
		}
	}

	/**
	 * Hands the collected pending vector to the sync manager and restarts it. A second call hands
	 * over null, because this field is cleared here.
	 */
	public void finishPendingTasks() {
		syncManager.setConnections(pendingElements);
		pendingElements = null;
		syncManager.restart();
	}

	public void resumeCurrentConnection() {
		// Restarts the connection the queue holds after a pause (roaming allowed, activation
		// done, cancel declined); no-op when there is none.
		syncManager.resumeCurrentConnection();
	}
	
	public void resumeSync() {
		syncManager.restart();
	}

	public void stopSync() {
		syncManager.stopConnection();
	}
	
	public void cancelSync() {
		// Stops the current connection and holds the queue until resetSync or
		// resumeCurrentConnection.
		syncManager.pauseConnection();
	}

	/**
	 * Drops every queued connection, then resets entities left at status 22 back to -1.
	 */
	public void resetSync() {
		syncManager.cancelConnections();
		resetUploadProgress();
	}

	/**
	 * Gives the sync manager a fresh, empty connection list.
	 */
	public void setPendingUploads() {
		syncManager.setConnections(new Vector(3));
	}

	public void clearSync() {
		syncManager.pauseAll();
	}
	
	public SyncManager getSyncManager(){
		return syncManager;
	}
	
	/**
	 * Opening a connection tests whether the file still exists. A missing or forbidden file drops
	 * the entry. For a temporary entity, history, status and uploads pass to its permanent match,
	 * and any upload re-queued there keeps the queue from being discarded below.
	 */
	public void discardEntity(String locator) {
		boolean clear = true;
		if ((locator != null) && mediaEntities.containsKey(locator)) {
			MediaEntity md = getOrCreateEntity(locator);
			InputConnection ic = null;
			try{
			    ic = fileAccess.openConnection(locator);
			}
			catch (SecurityException e) {
				
			}
			if (ic == null) {
				mediaEntities.remove(locator);
				if (md != null) {
					if (md.isTemporary()) {
						// Locate the entry for the original entity and copy properties from the temp
						MediaEntity permMd = findMatchingEntity(md, mediaEntities);
						if (permMd != null) {
							permMd.setTempEntity(null);
							copyMediaProperties(md, permMd);
							UploadEntity[] entries = md.getUploadEntries();
							permMd.resetUploadQueue();
							permMd.restoreEntries(entries);
							if (entries != null) {
								for (int i = 0; i < entries.length; i++) {
									// Entry 0 is queued only when enabled, and every later entry
									// is queued.
									if (entries[i].isEnabled() || (i > 0)) {
										clear = false;
										registerUploadTask(permMd.getLocator(), entries[i]);
									}
								}
							}
						}
					}
					MediaEntity tempMD = md.getTempEntity();
					if ((tempMD != null) && tempMD.isTemporary()) {
						tempMD.resetUploadQueue();
						deleteFile(tempMD.getLocator());
						if (mediaEntities.containsKey(tempMD.getLocator())) {
							mediaEntities.remove(tempMD.getLocator());
						}
					}
				}
			} else {
				// The file still exists, so the connection is only closed and the entity stays in
				// the table.
				try {
					ic.close();
				} catch (IOException e) {
				}
			}

			if ((md != null) && clear) {
				log.info("entity.discardUploadQueue(): " + locator);
				md.resetUploadQueue();
			}
		}
	}

	/**
	 * Posts the local album change log as an albumsync XML document and applies the server's
	 * reply. The finally block marks the sync done and notifies observers even when the call
	 * fails. IOExceptions reach the caller.
	 */
	public void startAlbumSync() throws IOException {
		log.info("startAlbumSync() called.");
		HttpConnection connection = null;
		OutputStream out = null;
		InputStream in = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		Vector transactions = null;
		try {
			connection = openPostConnection(PixotaMIDlet.albumSyncUrl);

			// Add album sync timestamp
			connection.setRequestProperty("x-client-timestamp", readAlbumConfig().getTimestamp());

			// Add blogs
			StringBuffer message = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><albumsync>");
			Vector logs = rmsStore.getRecords("albumChangeLog");

			int size = logs.size();
			for (int i = 0; i < size; i++) {
				// Each change-log record is deserialised into a Blog and appended as XML in record
				// order.
				byte[] raw = (byte[]) (byte[]) logs.elementAt(i);
				Blog blog = new Blog();
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				blog.read(dis);
				message.append(blog.toXml());
			}
			message.append("</albumsync>");

			// Write message to the server
			out = connection.openOutputStream();
			out.write(message.toString().getBytes());

			// Read and process the response
			in = connection.openInputStream();

			transactions = parseSyncResponse(in);
			// Remove all entries from the album log, now that the server has answered them
			rmsStore.deleteRecordStore("albumChangeLog");
			log.info("startAlbumSync() transactions.size()=" + transactions.size());
			processTransactions(transactions);
		} catch (RecordStoreException e) {
			log.error("startAlbumSync() Exception: " + e);
			e.printStackTrace();
			return;
		} finally {
			albumSyncDone = true;
			markChanged();
			fireChange("album_sync", null);
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			{ // Make things GC friendly
				out = null;
				in = null;
				bais = null;
				dis = null;
				transactions = null;
			}
		}
	}

	public boolean isAlbumSyncDone() {
		return albumSyncDone;
	}

	/**
	 * Only the first record is read, and an empty store yields a default AlbumConfig.
	 */
	private AlbumConfig readAlbumConfig() throws IOException {
		AlbumConfig config = new AlbumConfig();
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			Vector records = rmsStore.getRecords("albumConfig");
			if (records.size() > 0) {
				byte[] raw = (byte[]) (byte[]) records.elementAt(0);
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				config.read(dis);
			}
		} finally {
			if (dis != null) {
				dis.close();
			}
			if (bais != null) {
				bais.close();
			}
		}

		return config;
	}

	/**
	 * Pull parser state machine. text holds the most recent text node, and each leaf end tag
	 * copies it into the current item or action. For example
	 * <blog><album><id>7</id><action>4</action></album></blog> gives one Blog holding a delete
	 * action for item "7".
	 */
	private Vector parseSyncResponse(InputStream in) throws IOException {
		Vector transactions = new Vector(5);
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(in, null);
			boolean bContinue = true;
			int t;
			Blog blog = null;
			PhotoItem item = null;
			ActionRequest action = null;
			String name = "";
			String text = "";
			while (bContinue) {
				t = parser.next();
				switch (t) {
				case KXmlParser.START_TAG:
					name = parser.getName();
					if (name.equals("blog")) {
						blog = new Blog();
					} else if (name.equals("album")) {
						action = new ActionRequest();
						item = new PhotoItem();
					}
					break;
				case KXmlParser.END_TAG:
					name = parser.getName();
					if (name.equals("blog")) {
						transactions.addElement(blog);
					} else if (name.equals("album")) {
						action.setPayload(item);
						blog.addAlbum(action);
					} else if (name.equals("name")) {
						item.setName(text);
					} else if (name.equals("id")) {
						item.setItemId(text);
					} else if (name.equals("tempid")) {
						item.setTempId(text);
					} else if (name.equals("status")) {
						item.setCategory(text);
					} else if (name.equals("imgcount")) {
						item.setSequence(Integer.parseInt(text));
					} else if (name.equals("action")) {
						action.setAction(Integer.parseInt(text));
					} else if(name.equals("album_timestamp")) {
						AlbumConfig config = readAlbumConfig();
						log.info("parseSyncTransactionMessage() text="+text);
						config.setServerTimestamp(text);
						try {
							rmsStore.saveRecord(config, "albumConfig", 1);
						} catch (Exception e) {
							log
									.error("parseSyncTransactionMessage() "
											+ e);
						}
					}
					break;
				case KXmlParser.END_DOCUMENT:
					bContinue = false;
					break;
				case KXmlParser.TEXT:
					text = parser.getText();
					break;
				}
			}
		} catch (XmlPullParserException e) {
			log.error("parseSyncTransactionMessage() " + e);
		}
		return transactions;
	}

	/**
	 * Action 2 adds an item under the store's next record id and logs it with action 8. Action 4
	 * deletes the item's record by its numeric id, and other actions are ignored. Each blog writes
	 * one log entry, even when it is empty. Any other exception stops all remaining processing.
	 */
	private void processTransactions(Vector transactions) {
		PhotoItem item = null;
		Blog blog = null;
		ActionRequest action = null;
		try {
			int size = transactions.size();
			for (int i = 0; i < size; i++) {
				blog = (Blog) transactions.elementAt(i);

				Blog logItem = new Blog();
				logItem.setName(blog.getName());
				Vector actions = blog.getAlbums();
				int alen = actions.size();
				for (int j = 0; j < alen; j++) {
					action = (ActionRequest) actions.elementAt(j);
					int actionType = action.getAction();
					item = action.getPayload();
					try {
						if (actionType == 2) {
							int assignedID = rmsStore
									.getNextRecordId("albumElements");
							log.info("addAlbum() assignedID=" + assignedID);
							item.setItemId(assignedID + "");
							rmsStore.saveNewRecord(item, "albumElements");
							action.setAction(8);
							ActionRequest newAction = action; 
							logItem.addAlbum(newAction);
						} else if (actionType == 4) {
							rmsStore.deleteRecord("albumElements", Integer.parseInt(item.getItemId()));
						}
					} catch (RecordStoreException e) {
						log.error("processTransactions() Not able to executea single sync action: " + e);
					}
				}
				// Write the logged entry
				rmsStore.saveNewRecord(logItem, "albumChangeLog");
			}
			// The server timestamp is promoted only after every blog was handled, so the next sync
			// sends it as x-client-timestamp.
			AlbumConfig config = readAlbumConfig();
			// register album map timestamp
			config.setTimestamp(config.getServerTimestamp());
			rmsStore.saveRecord(config, "albumConfig", 1);
		} catch (Exception e) {
			log.error("processTransaction() Exception:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Items are keyed by item id, so a later record with the same id replaces an earlier one. A
	 * record that fails to read is logged and skipped.
	 */
	public Hashtable getAlbumMap() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		Hashtable map = new Hashtable(10);

		// Read the album map from file
		Vector results = rmsStore.getRecords("albumElements");

		// Load file into memory
		int length = results.size();
		for (int i = 0; i < length; i++) {
			try {
				byte[] logItem = (byte[])results.elementAt(i);
				PhotoItem item = new PhotoItem();
				bais = new ByteArrayInputStream(logItem);
				dis = new DataInputStream(bais);
				item.read(dis);

				map.put(item.getItemId(), item);
			} catch (IOException e) {
				log.error("getAlbumMap() IOException: " + e);
				e.printStackTrace();
			} finally {
				try {
					if (bais != null) {
						dis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (bais != null) {
						bais.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
    
    public String[] getLanguageIds() {
        return languageIds;
    }

    /**
     * Keeps the album names chosen in the album list; getLanguageIds returns them.
     */
    public void setLanguageIds(String[] ids) {
        languageIds = ids;
    }
    
    public boolean hasStoredFile(String locator) {
    	return rmsStore.getImageCache().containsKey(locator);
    }
    
    /**
     * The locator must be in the image cache, because the entry is dereferenced without a check.
     */
    public byte[] loadStoredBytes(String locator) {
    	ImageCacheEntry entry = (ImageCacheEntry) rmsStore.getImageCache().get(locator);
    	String fileLocator = entry.getPath();
    	return fileAccess.readAll(fileLocator);
    }
    
    public int[] getStoredDimensions(String locator) {
      ImageCacheEntry entry =  (ImageCacheEntry) rmsStore.getImageCache().get(locator);
      return new int[] {entry.getWidth(), entry.getHeight()};
    }
    
    public void setStoredFlags(String dataKey, boolean storeFlag, boolean storeRms) {
    	rmsStore.storeRegistration(dataKey, storeFlag, storeRms);
    }
    
    public boolean isFirstRun() {
    	return rmsStore.getRegistrationAccepted();
    }
    
    public void setSettingsFlag(boolean flag) throws IOException, RecordStoreException {
        settings.setReady(flag);
        try {
            saveSettings();
        }
        catch(Exception er){
            throw new IOException(er.toString());
        }
    }
    
    public boolean isNetworkAllowed() {
        return settings.isReady();
    }
    
    /**
     * Each album is a string array, and its fourth element holds the type compared here.
     */
    public Vector getAlbumsByType(String albumType) {
        Enumeration en = rmsStore.getConfiguration().getAlbums().elements();
        // Filter blogs by type
        Vector filteredAlbums = new Vector(5);
        String[] album;
        while (en.hasMoreElements()) {
            album = (String [])en.nextElement();
            if (album[3].equals(albumType)) {
                filteredAlbums.addElement(album);
            }
        }
        return filteredAlbums;
    }
    
    /**
     * Every theme id string must parse as an int, or NumberFormatException stops the conversion.
     */
    public int[] getThemeIds() {
      String[] themeIdStrings = destinationConfig.getThemesList();
      log.info("getThemeIds() themeIdStrings.length=" + themeIdStrings.length);
      
      int[] themeIds = new int[themeIdStrings.length];
      for (int i = 0; i < themeIdStrings.length; i++) {
          themeIds[i] = Integer.parseInt(themeIdStrings[i]);
      }

      return themeIds;
    }
    
    /**
     * The language id is kept at index 3 of the settings vector. When the vector is shorter,
     * setElementAt throws and the id is appended instead, which lands at index 3 only when exactly
     * three elements exist.
     */
    public void setLanguage(String identifier) throws IOException {
        loadLocale(identifier);
        // Get settings
        Vector settings = rmsStore.getSettings();
        // Store identifier
        try {
            settings.setElementAt(identifier, 3);
        }
        catch (Exception e) {
            log.error("setLanguageIdentifier() Exception: " + e);
            settings.addElement(identifier);
        }
        // Persist changes
        rmsStore.storeSettings(settings);
    }
    
   /**
    * Loads the strings first and then clears the cache, so the views refresh with the new texts.
    * languageIds[0] is then re-read in the new language.
    */
   private void loadLocale(String localeId) throws IOException {
      Strings.load("/" + localeId + ".loc");
      StringCache.clear();
      ViewRegistry.getInstance().refreshTexts();
      languageIds[0] = Strings.get(143);
    }
    
    /**
     * Returns null when the settings vector has no element at index 3.
     */
    public String getStoredLanguage() {
        // Get settings
        Vector settings = rmsStore.getSettings();
        // Retrieve stored language ID
        String languageID = null;
        try {
            languageID = (String) settings.elementAt(3);
        }
        catch (Exception e) {
            log.error("getStoredLanguage() Exception: " + e);
        }
        log.info("getStoredLanguage() languageID=" + languageID);
        return languageID;
    }

	/**
	 * Synchronized because setMediaStatus starts a new thread for every final status, and several
	 * saves can overlap.
	 */
	public synchronized void storeMediaDetails() {
		log.info("storeMediaDetails() STORED #MEDIA ENTITIES="
				+ mediaEntities.size());
		// Persist image metadata and statuses
		rmsStore.storeImageStatus(mediaEntities);
	}

	/**
	 * The entity must exist. Its current entry is reset to a postcard entry and its uploads are
	 * logged.
	 */
	public void markEntityFailed(String objectId) {
		MediaEntity md = (MediaEntity) mediaEntities.get(objectId);
		md.resetCurrentEntityForType(UploadEntity.TYPE_POSTCARD_UPLOAD);
		md.logUploads();
	}

	public void setEntityStatus(String objectId, int type) {
		MediaEntity md = (MediaEntity) mediaEntities.get(objectId);
		md.resetCurrentEntityForType(type);
	}
	
	/**
	 * Returns the type id of the entity's current upload entry, not its media status.
	 */
	public int getEntityStatus(String objectId) {
		MediaEntity md = (MediaEntity) mediaEntities.get(objectId);
		return md.getCurrentEntry().getType().getTypeId();
	}

	public void setPostcardImage(byte[] data) {
		getCurrentPostcardSet().setImage(data);
	}

	public void setCurrentEntity(String objectId) {
		currentEntityLocator = objectId;
	}

	public void setPostcardTheme(String themeId) {
		getCurrentPostcardSet().setThemeId(themeId);
	}

	/**
	 * With no name given, recipientId is treated as a media locator. If that locator is unknown,
	 * getOrCreateEntity adds a new entity to the table.
	 */
	public void setPostcardRecipient(String recipientId, String name,
			String addressLine, String postalCode) {
		// Use the entity's display name if no name is supplied
		MediaEntity entity;
		if ((name == null) || name.equals("")) {
			entity = getOrCreateEntity(recipientId);
			name = entity.getLongDisplayName();
		}
		getCurrentPostcardSet().setRecipientName(name);
		getCurrentPostcardSet().setAddressLine(addressLine);
		getCurrentPostcardSet().setPostalCode(postalCode);
	}

	public void setPostcardContact(ContactInfo info) {
		getCurrentPostcardSet().setContact(info);
	}

	private UploadEntity getCurrentEntityValues() {
		MediaEntity md = (MediaEntity) mediaEntities.get(currentEntityLocator);
		return md.getCurrentEntry();
	}

	/**
	 * The current entry's type must be a PostcardValueSet, or the cast throws.
	 */
	private PostcardValueSet getCurrentPostcardSet() {
		PostcardValueSet set = (PostcardValueSet) getCurrentEntityValues()
				.getType();
		log.info("getCurrentPostcardMediaValueSet() set=" + set);
		return set;
	}

	public Hashtable getMediaEntities() {
		return mediaEntities;
	}

	/*
	 * CAREFUL: mapToPermanentFileLocator does not handle persistence onto disk.
	 */
	public void deleteTemporaryEntity(String tempEntityLocator) {
		log.info("ModelFacade.deleteTemporaryEntity(" + tempEntityLocator + ")");
		MediaEntity me = (MediaEntity) mediaEntities.get(tempEntityLocator);
		log.info("ModelFacade.deleteTemporaryEntity, me = " + me);
		if (me != null) {
			log.info("ModelFacade.deleteTemporaryEntity, me = " + me.isTemporary());
		}
		if ((me != null) && me.isTemporary()) {
			log.info("ModelFacade.deleteTemporaryEntity, mapToPermanentFileLocator");
			replaceWithPermanent(me);
			log.info("ModelFacade.deleteTemporaryEntity, deleteFile: " + tempEntityLocator);
			deleteFile(tempEntityLocator);
			mediaEntities.remove(tempEntityLocator);
		}
	}

	/**
	 * Returns -1 for an unknown locator, the same value used for the reset status.
	 */
	public int getMediaStatus(String locator) {
		MediaEntity md = (MediaEntity) mediaEntities.get(locator);
		if (md == null) {
			return -1;
		}
		return md.getStatus();
	}

	/**
	 * When marks is true, every selected entity gets status 22 through setMediaStatus, with
	 * events. When marks is false, entities already at 22 are selected again.
	 */
	public void clearMediaStatus(boolean marks) {
		log.info("clearMediaStatus(" + marks + ")");
		Enumeration en = mediaEntities.keys();
		while (en.hasMoreElements()) {
			String locator = (String) en.nextElement();
			MediaEntity md = (MediaEntity) mediaEntities.get(locator);
			int status = md.getStatus();
			if (marks) {
				if (md.getSelected()) {
					log.info("clearMediaStatus() md.isMarked");
					setMediaStatus(locator, 22);
				}
			} else {
				if (status == 22) {
					log.info("clearMediaStatus() STATUS_PROGRESS");
					md.setSelected(true);
				}
			}
		}
	}

	/**
	 * Goes through setMediaStatus with -1, so temporary entities are folded into their permanent
	 * match and removed, and the statuses are saved on a background thread.
	 */
	public void resetUploadProgress() {
		log.info("resetUploadProgressStatus() called");
		Enumeration en = mediaEntities.keys();
		while (en.hasMoreElements()) {
			String locator = (String) en.nextElement();
			MediaEntity md = (MediaEntity) mediaEntities.get(locator);
			if (md.getStatus() == 22) {
				md.resetUploadQueue();
				log.info("resetUploadProgressStatus() STATUS_PROGRESS");
				setMediaStatus(locator, -1);
			}
		}
	}

	/*
	 * This method does a clean up on the media entries if the entity has been renamed.
	 */
	public void refreshMediaEntries() {
		Enumeration en = mediaEntities.keys();
		while (en.hasMoreElements()) {
			String locator = (String) en.nextElement();
			clearRenamedImages(locator, (MediaEntity) mediaEntities.get(locator));
		}
	}

	/*
	 * This method copies values from a temporary entity to the permanent entity.
	 */
	private void copyMediaProperties(MediaEntity temp, MediaEntity permanent) {
		permanent.setDestinationHistory(temp.getDestinationHistory());
		permanent.setPostcardHistory(temp.getPostcardHistory());
		permanent.applyStatus(temp.getStatus());
	}

	/**
	 * A new entity is filled from the file system and added to the table at once. Its caption
	 * defaults to the long display name.
	 */
	public MediaEntity getOrCreateEntity(String locator) {
		if (mediaEntities.containsKey(locator)) {
			return (MediaEntity) mediaEntities.get(locator);
		}

		MediaEntity entity = new MediaEntity();
		entity.setLocator(locator, null);
		entity.setFileSize(fileAccess.getFileSize(locator));
		entity.setCaption(entity.getLongDisplayName());
		entity.setTimestamp(fileAccess.getModified(locator));
		mediaEntities.put(locator, entity);
		return entity;
	}

	/*
	 * Sets the status of an entity. For a temporary entity the status is also applied to its
	 * permanent entity.
	 */
	public void setMediaStatus(String locator, final int status) {
		if ((locator == null) || !mediaEntities.containsKey(locator)) {
			return;
		}
		MediaEntity entity = (MediaEntity) mediaEntities.get(locator);
		entity.applyStatus(status);
		mediaEntities.put(locator, entity);

		if ((status == 23) || (status == -1)) {
			if (status == 23) {
				log.info("setMediaStatus() store STATUS_UPLOADED.");
				entity.moveCurrentUploadEntityToHistory();
			}
			if (entity.isTemporary()) {
				log.info("setMediaStatus() HANDLE TEMPORARY FILE=" + entity.getLocator());
				// A failed temporary upload is always removed. A finished one is removed only once
				// it has no incomplete uploads, and otherwise its progress resets and it stays.
				if (status == -1) { // Failed so remove entry
					replaceWithPermanent(entity);
					deleteFile(locator);
					mediaEntities.remove(locator);
				} else if (!entity.hasIncompleteUploads()) { // Completed
					replaceWithPermanent(entity);
					deleteFile(locator);
					mediaEntities.remove(locator);
				} else
				{
					entity.setLastEntryProgress(0);
				}
			}

			// Persist image metadata and statuses
			new Thread() {
				private final ModelFacade model = ModelFacade.this;

				public void run() {
					model.storeMediaDetails();
				}
			
			}.start();
		}
		log.info("setMediaStatus() changed status to=" + status);
		markChanged();
		if (entity.isTemporary()) {
			log.info("setMediaStatus() CHANGE THE STATUS FOR TEMP FILE UPLOAD");
			// The temporary entry may already be gone from the table, but the search still works
			// because it compares display names with the entries that remain.
			MediaEntity permanentEntity = findPermanentEntity(entity);
			// Without a permanent entity, observers receive the entity itself.
			if (permanentEntity == null) {
				permanentEntity = entity;
			}
			log.info("setMediaStatus() permanentEntity=" + permanentEntity.toString());

			// Also change the status of the permanent entity
			permanentEntity.applyStatus(status);
			if (status == -1) {
				permanentEntity.resetUploadQueue();
			}
			log.info("setMediaStatus() after setStatus");
			fireChange("image_status", permanentEntity);
			log.info("setMediaStatus() after notifyObserver");
		} else {
			fireChange("image_status", entity);
		}
	}

	/*
	 * Updates the upload progress of an entity and notifies the observers.
	 */
	public void updateUploadProgress(String objectId, int remaining) {
		if (mediaEntities == null) {
			log.info("updateUploadProgress() NO MEDIA ENTITIES!");
			return;
		}

		if (mediaEntities.containsKey(objectId)) {
			MediaEntity entity = (MediaEntity) mediaEntities.get(objectId);
			entity.setLastEntryProgress(remaining);
			markChanged();

			if (entity.isTemporary()) {
				log.info("updateUploadProgress() UPDATE THE PERMANENT, percentage=" + remaining);
				MediaEntity permanentMD = findPermanentEntity(entity);
				// A temporary entity with no permanent match updates its own progress but fires no
				// event.
				if (permanentMD == null) {
					return;
				}

				// Update the permanent entity's status from the percentage
				if (remaining < 100) {
					permanentMD.applyStatus(22);
				} else {
					permanentMD.applyStatus(23);
				}

				// Update progress for the entity
				permanentMD.setLastEntryProgress(remaining);
				fireChange("photoalbum_progress", permanentMD);
			} else {
				fireChange("photoalbum_progress", entity);
			}
		}
	}
	
	public void markEntity(String locator) {
		markEntityWithPath(locator, null);
	}

	/**
	 * A new temporary entity, or an existing one, is linked as the temp entity of its permanent
	 * match. A stored timestamp of 0 is filled from the file's modification time.
	 */
	public void markEntityWithPath(String locator, String tempPath) {
		MediaEntity md = null;
		if (!mediaEntities.containsKey(locator)) {
			md = createEntity(locator, tempPath);
			if (md.isTemporary()) {
			    //Need to find the matching permanent entity and put the temp photo as its temp field
				MediaEntity matchingEntity = findPermanentEntity(md);
				if (matchingEntity != null) {
					matchingEntity.setTempEntity(md);
				}
			}
		} else {
			md = (MediaEntity) mediaEntities.get(locator);
			if (md.getTimestamp() == 0) {
				md.setTimestamp(fileAccess.getModified(locator));
			}
			
			if (md.isTemporary()) {
                //Need to find the matching permanent entity and put the temp photo as its temp field
			    MediaEntity matchingEntity = findPermanentEntity(md);
			    if (matchingEntity != null) {
			        matchingEntity.setTempEntity(md);
			    }
			}
		}

		md.setSelected(true);
		mediaEntities.put(locator, md);
		markChanged();
		fireChange("mark_status", md);
	}

	/**
	 * Unlike getOrCreateEntity, this does not add the entity to the table. markEntityWithPath puts
	 * it in afterwards.
	 */
	private MediaEntity createEntity(String locator, String tempPath) {
		MediaEntity entity = new MediaEntity();
		entity.setLocator(locator, tempPath);
		entity.setCaption(entity.getLongDisplayName());
		entity.setFileSize(fileAccess.getFileSize(locator));
		entity.setTimestamp(fileAccess.getModified(locator));
		return entity;
	}

	/*
	 * This method maps a temporary file locator to a permanent. CAREFUL: does not handle
	 * persistence onto disk.
	 */
	private void replaceWithPermanent(MediaEntity tempEntity) {
		if (!tempEntity.isTemporary()) {
			return;
		}
		MediaEntity permanentEntity = findPermanentEntity(tempEntity);

		log.info("mapToPermanentFileLocator() FOUND PERMANENT LOCATOR="
				+ permanentEntity);
		if (permanentEntity == null) {
			return;
		}
		// Copy values to the previous entry before removing
		permanentEntity.setTempEntity(null);
		copyMediaProperties(tempEntity, permanentEntity);
	}

	/**
	 * Refreshes the locator list first, which may rescan the media folders and add entities,
	 * unless a refresh started less than 10 seconds ago.
	 */
	public MediaEntity findPermanentEntity(MediaEntity temp) {
		refreshMediaLocators();
		return findMatchingEntity(temp, mediaEntities);
	}

	/**
	 * Matching uses display names without their last four characters. With no match, null is
	 * returned.
	 */
	public static MediaEntity findMatchingEntity(MediaEntity temp, Hashtable map) {
		Enumeration en = map.elements();
		MediaEntity permanent = null;
		while (en.hasMoreElements()) {
			permanent = (MediaEntity) en.nextElement();
			if (!permanent.equals(temp)
					&& stripExtension(temp.getLongDisplayName()).equals(
							stripExtension(permanent.getLongDisplayName()))) {
				return permanent;
			}
		}
		return null;
	}

	/**
	 * Drops the last four characters, so "IMG_01.jpg" becomes "IMG_01". The name must have at
	 * least four characters.
	 */
	public static String stripExtension(String filename) {
		int index = filename.length() - 4;
		return filename.substring(0, index);
	}

	public void unmarkEntity(String locator) {
		Object o = mediaEntities.get(locator);
		if (o == null) {
			return;
		}
		MediaEntity md = (MediaEntity) o;
		md.setSelected(false);
		mediaEntities.put(locator, md);
		markChanged();
		fireChange("mark_status", md);
	}

	/**
	 * Fires one event for each entity that was selected. Unselected ones are skipped without
	 * events.
	 */
	public void unmarkAll() {
		MediaEntity md = null;
		Enumeration en = mediaEntities.elements();
		while (en.hasMoreElements()) {
			md = (MediaEntity) en.nextElement();
			if (!md.getSelected()) {
				continue;
			}
			md.setSelected(false);
			markChanged();
			fireChange("mark_status", md);
		}
	}

	public boolean isMarked(String objectId) {
		if (objectId == null) {
			return false;
		}
		Object obj = mediaEntities.get(objectId);
		if (obj != null) {
			MediaEntity md = (MediaEntity) obj;
			return md.getSelected();
		}
		return false;
	}

	public int countMarked() {
		int count = 0;
		MediaEntity md = null;
		Enumeration en = mediaEntities.elements();
		while (en.hasMoreElements()) {
			md = (MediaEntity) en.nextElement();
			if (md.getSelected()) {
				count++;
			}
 		}
		return count;
	}
	
	/**
	 * The entry is removed and the locators are refreshed whatever the delete returns.
	 */
	public boolean removeEntity(String locator) {
		boolean flag = deleteFile(locator);
		mediaEntities.remove(locator);
		refreshMediaLocators();
		return flag;
	}
	
	/**
	 * If another refresh started less than 10000 ms ago this returns 0, not the count. For example
	 * a call 3 s after the start is skipped, while one 12 s after proceeds even if the flag is
	 * still set.
	 */
	public int refreshMediaLocators() {
		if (mediaRefreshing && (System.currentTimeMillis()
				- mediaRefreshTime < 10000)) {
			return 0;
		}
		
		mediaRefreshing = true;
		mediaRefreshTime = System.currentTimeMillis();
		
		this.mediaLocators = null;
		this.orderedMediaEntities = null;
		log.info("RefreshMediaLocators before - Free Memory - " + Runtime.getRuntime().freeMemory());
		this.getMediaLocators();
		log.info("RefreshMediaLocators after - Free Memory - " + Runtime.getRuntime().freeMemory());
		 
		mediaRefreshing = false;
		return mediaLocators.size();
	}

	/**
	 * Builds from the ordered entity cache on first use. Both caches stay until
	 * refreshMediaLocators or setSortMode clears them.
	 */
	public Vector getMediaLocators() {
		if (mediaLocators == null) {
			log.info("getMediaLocators before - Free Memory - " + Runtime.getRuntime().freeMemory());
			Vector entries = getOrderMediaEntities(PixotaMIDlet.mediaFolders);
         	log.info("getMediaLocators after - Free Memory - " + Runtime.getRuntime().freeMemory());
			int size = entries.size();
			mediaLocators = new Vector(size);
			for (int i = 0; i < size; i++) {
				mediaLocators.addElement(((MediaEntity) entries.elementAt(i))
						.getLocator());
			}
		}
		return mediaLocators;
	}

	public String getMediaLocator(int index) {
		if (mediaLocators == null) {
			Vector entries = getOrderMediaEntities(PixotaMIDlet.mediaFolders);
			int size = entries.size();
			mediaLocators = new Vector(size);
			for (int i = 0; i < size; i++) {
				mediaLocators.addElement(((MediaEntity) entries
						.elementAt(i)).getLocator());
			}
		}

		// Returns null past the end, while a negative index throws.
		if(index >= mediaLocators.size()) return null;
		
		return (String)mediaLocators.elementAt(index);
	}

	/**
	 * The folder list is used only when the cache is empty. Later calls return the cached vector
	 * whatever argument they pass.
	 */
	public Vector getOrderMediaEntities(String mediaFolderNames) {
		if (orderedMediaEntities == null) {
			log.info("getOrderMediaEntities 1 - Free Memory - " + Runtime.getRuntime().freeMemory());

			// The ordered list is built once and cached until refreshMediaLocators or
			// setSortMode clears it.
			orderedMediaEntities = new Vector(100);
			
			log.info("getOrderMediaEntities 2 - Free Memory - " + Runtime.getRuntime().freeMemory());
            
			String mediaFolderNamesList[] = parseMediaFolders(mediaFolderNames);
			log.info("getOrderMediaEntities 3 - Free Memory - " + Runtime.getRuntime().freeMemory());

			for (int i = 0; i < mediaFolderNamesList.length; i++) {
				collectFiles(mediaFolderNamesList[i], orderedMediaEntities);
			}
			log.info("getOrderMediaEntities 4 - Free Memory - " + Runtime.getRuntime().freeMemory());

		}
		return orderedMediaEntities;
	}
	
	/**
	 * Returns the locators whose status equals any value in the array. An empty array returns an
	 * empty array.
	 */
	public String[] getEntitiesByStatus(int[] status) {
		Enumeration en = mediaEntities.keys();
		MediaEntity md = null;
		int markedStatus;
		String eId = null;
		boolean mark = false;
		Vector matches = new Vector(10);
		while (en.hasMoreElements()) {
			mark = false;
			eId = (String) en.nextElement();
			md = (MediaEntity) mediaEntities.get(eId);
			markedStatus = md.getStatus();
			for (int i = 0; i < status.length; i++) {
				if (status[i] == markedStatus) {
					mark = true;
					break;
				}
			}
			if (mark) {
				matches.addElement(eId);
			}
		}
		String[] matchV = new String[matches.size()];
		matches.copyInto(matchV);
		return matchV;
	}

	public void putEntity(MediaEntity entity) {
		mediaEntities.put(entity.getLocator(), entity);
	}
	
	/**
	 * A SecurityException is logged and gives null, the same result a missing folder gives.
	 */
	public Enumeration getDirectoryElements(String dirName) {
      Enumeration en = null;
      try {
          en = fileAccess.list(dirName);
      }
      catch (SecurityException e) {
          log.error("getDirectoryElements(), SecurityException: " + e);
      }
      return en;
	}

	public byte[] readFileBytes(String filename) {
		byte[] data = null;
		try {
			data = fileAccess.readAll(filename);
		} catch (SecurityException e) {
			log.error("getDirectoryElements(), SecurityException: " + e);
		}
		return data;
	}
	
	public InputStream openFileStream(String locator) {
		InputStream in = null;
		try {
			in = fileAccess.openStream(locator);
		} catch (SecurityException e) {
			log.error("getDirectoryElements(), SecurityException: " + e);
		}
		return in;
	}

	public InputConnection getFileInputConnection(String fileLocator) {
		log.info("getFileInputConnection called...calling the fileAccess - file locator: -" + fileLocator + "-");
		return fileAccess.openConnection(fileLocator);
	}

	public byte[] readFileRange(String file, int offset, int length)
			throws IOException {
		byte[] data = null;
		try {
			data = fileAccess.readBlock(file, offset, length);
		} catch (SecurityException e) {
			log.error("getData(), SecurityException: " + e);
		}
		return data;
	}

	public int getFileSize(String file) throws IOException {
		int size = -1;
		try {
			size = fileAccess.getFileSize(file);
		} catch (SecurityException e) {
			log.error("getFileSize(), SecurityException: " + e);
		}
		return size;
	}
	
	/*
	 * Collects the photo and video files of a folder and its subfolders, sorted.
	 */
	public void collectFiles(String filename, Vector entries) {
		Enumeration en = getDirectoryElements(fileAccess.getRootPath() + filename);
		// If index is not a directory return immediately
		if (en == null) {
			return;
		}
		String entryId = null;
		String concatedLocator = null;
		MediaEntity md = null;
		MediaComparator cmp = createComparator();
		int index;
		int limit;
		while (en.hasMoreElements()) {
			entryId = (String) en.nextElement();
			if (!entryId.endsWith("/")) {
				if (isPhotoFile(entryId) || isVideoFile(entryId)) {
					concatedLocator = fileAccess.getRootPath() + filename + entryId;
					md = getOrCreateEntity(concatedLocator);
					index = 0;
					limit = entries.size();
					while ((index < limit)
							&& (cmp.compare(md, (MediaEntity) entries
									.elementAt(index)) <= 0)) {
						index++;
					}
					entries.insertElementAt(md, index);
				}
			} else {
				collectFiles(filename + entryId, entries);
			}
		}
		md = null;
		System.gc();
	}
	
	public boolean isPhotoFile(String filename) {
		if(MediaEntity.detectMediaType(filename) == 0) return true;
		else return false;
	}
	
	public boolean isVideoFile(String filename) {
		if(MediaEntity.detectMediaType(filename) == 1) return true;
		else return false;
	}
	
	private boolean deleteFile(String locator) {
	    return fileAccess.deleteFile(locator);
	}
	
    /**
     * A null locator or target skips the copy silently.
     */
    public void copyFile(String locator, String targetPath) throws Exception {
		if((locator != null) && (targetPath != null))
	    fileAccess.copyFile(locator, targetPath);
    }
    
    /**
     * A SecurityException also shows the permission alert, and null is returned.
     */
    public Vector getContactNames() {
        Vector retV = null;
        try {
            retV = contactAccess.listItems();
        }
        catch (SecurityException e) {
            log.error("getContactNames(), SecurityException: " + e);
            notifyPermissionDenied();
        }
        return retV;
    }
    
    public ContactInfo getContactInfo(String id) {
        ContactInfo info = null;
        try {
            info = contactAccess.getItem(id);
        }
        catch (SecurityException e) {
            log.error("getContactInfo(), SecurityException: " + e);
            notifyPermissionDenied();
        }
        return info;
    }

     
    public void setContactInfo(ContactInfo info, boolean overwrite) {
        try {
            contactAccess.putItem(info, overwrite);
        }
        catch (SecurityException e) {
            log.error("getContactInfo(), SecurityException: " + e);
            notifyPermissionDenied();
        }
    }

    public String[] getDestinationIds() {
        return destinationConfig.getDestinationIds();
    }
    
    public UploadSettings getDestination(String id){
    	return destinationConfig.findDestination(id);
    }
    
    /**
     * Each row is {id, name}. The name is null when the id has no destination.
     */
    public String[][] getDestinationNamesAndIds() {
        String[] ids = getDestinationIds();
        String[][] namesAndIds = new String[ids.length][2];
        for (int i = 0; i < ids.length; i++) {
            namesAndIds[i] = new String[] {
                    ids[i],
                    getDestinationName(ids[i]),
            };
        }
        return namesAndIds;
    }

    public String getDestinationName(String id) {
        String destinationName = null;
        try {
            destinationName = (destinationConfig.findDestination(id)).getName();
        }
        catch (NullPointerException e) {
            log.info("getDestinationNameForId(" + id + ") " + e.toString());
        }
        
        return destinationName;
    }    
    
    public UploadValueSet getDestinationSettings(String id){
    	return destinationConfig.findDestination(id).getTagValueSet();
    }
    
    public UploadValueSet getDestinationFlags(String id){
    	return destinationConfig.findDestination(id).getMediaValueSet();
    }

    public void setDestinationSettings(UploadValueSet settings, String id) throws Exception {
        destinationConfig.findDestination(id).setTagValueSet(settings);
        saveDestinationConfig();
    }
    
    public void setDestinationFlags(UploadValueSet settings, String id) throws Exception {
        destinationConfig.findDestination(id).setMediaValueSet(settings);
        saveDestinationConfig();
    }
    
    /**
     * Stored as a single record, so each save replaces the previous configuration.
     */
    public void saveDestinationConfig() throws Exception {
        rmsStore.saveSingleRecord(destinationConfig, "destination_configuration");
    }
    
    /**
     * The configuration is replaced before loading, so a failed load leaves it empty. The
     * constructor then reloads from the bundled file.
     */
    public void loadDestinationConfig() throws Exception {
        this.destinationConfig = new DestinationConfiguration();
        this.rmsStore.loadRecord(destinationConfig, "destination_configuration");
    }
    
    public DestinationConfiguration getDestinationConfig() {
        return destinationConfig;
    }
    
    public void setDestinationIds(String[] values) {
        destinationConfig.setSlots(values);
        try{
            saveDestinationConfig();
        }
        catch(Exception e){
        //Ignore
        }
    }
    
    public String[] getNewDestinationIds() {
      return destinationConfig.getNewDestinationIds();
    }

    public String[] getDestinationVersionIds() {
      return destinationConfig.getSlots();
    }
    
    /**
     * Assumes a destination with id "PC" exists in the current configuration.
     */
    public String getPostcardPrice() {
        UploadSettings ds = destinationConfig.findDestination("PC");
        log.info("getPostCardPrice() destination = " + ds.getName());
        return ds.getPrice();
    }

    public int getFixedIndex() {
        return destinationConfig.getFixedIndex();
    }
    
    public boolean isDestinationConfigUpdatedOnFirstStart() {
        return destinationConfig.isUpdatedOnFirstStartFlag();
    }
    
    public boolean isUploadNeeded(String objectId, int type) {
        // check if file needs convert based on destinationConfig (video files)
        boolean retV = false;
        if (type == 1) {
            // Only type 1 is checked. The size reported by getFileSize is compared with the
            // destination's maximum upload size.
            if (fileAccess.getFileSize(objectId) > destinationConfig.getMaxVideoUploadSize()) {
                retV = true;
            }
        }
        return retV;
    }
    
    /**
     * Returns the maximum video upload size from the configuration.
     */
    public long getDestinationVersion() {
        return destinationConfig.getMaxVideoUploadSize();
    }
    
    public void saveSettings() throws Exception {
        this.rmsStore.saveSingleRecord(this.settings, "new_settings");
    }
    
    /**
     * A failed load leaves a fresh default object in settings. The constructor then saves
     * defaults.
     */
    public void loadSettings() throws Exception {
        this.settings = new AppConfig();
        this.rmsStore.loadRecord(this.settings, "new_settings");
    }
    
    public AppConfig getSettings() {
        return settings;
    }

    public void setStickyMode(int mode) throws Exception {
        settings.stickyMode = mode;
        saveSettings();
    }
    
    /**
     * Both caches are cleared, so the next read rebuilds the list with the comparator for the new
     * mode.
     */
    public void setSortMode(int mode) throws Exception{
        settings.setSortMode(mode);
        this.mediaLocators = null;
        this.orderedMediaEntities = null;
        saveSettings();            
    }

    public int getSortMode() {
        return settings.getSortMode();
    }
    
    public boolean isAutoSync() {
        return settings.isEnabled();
    }

    /*
     * HTTP connection helper function
     */
    private HttpConnection openPostConnection(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        connection.setRequestMethod(HttpConnection.POST);        
        connection.setRequestProperty("User-Agent", "Java Client: Profile/MIDP-2.0 Configuration/CLDC-1.1");
        connection.setRequestProperty("locale", getStoredLanguage());
        connection.setRequestProperty("source", PixotaMIDlet.source);
        // Get MSISDN
        String msisdn = rmsStore.getRegistrationName();
        if (msisdn != null) {
            connection.setRequestProperty("x-client-msisdn", msisdn);
        }
        else {
            connection.setRequestProperty("x-client-msisdn", "");
        }

        // Get and set version number
        String appVersion = rmsStore.getConfiguration().getVersion();
        if (appVersion != null) {
            connection.setRequestProperty("x-client-version", appVersion);
        }
        else {
            connection.setRequestProperty("x-client-version", "0.0");
        }
        return connection;
    }
    
    private void notifyPermissionDenied() {
		markChanged();
		fireChange(
				"denied_data_alert",
				"Permission denied to access user data. Please exit and change your settings to allow reading and writing user data.");
    }
    
    /**
     * Splits on commas. For example "a/,b/" gives ["a/","b/"], and "a,,b" includes an empty name.
     * Parsing stops once fewer than two characters remain after the last comma, and an empty
     * string gives no names.
     */
    private String[] parseMediaFolders(String mediaFoldersNameList) {
        int startIndex = 0;
        int tempIndex = 0;
        Vector filteredNames = new Vector(4);
        String folderName = null;

        while (startIndex < (mediaFoldersNameList.length() - 1)) {
            tempIndex = mediaFoldersNameList.indexOf(',', startIndex);
            tempIndex = (tempIndex == -1) ? mediaFoldersNameList.length() : tempIndex;
            log.info("Startindex = " + startIndex + "tempIndex = " + tempIndex);

            folderName = mediaFoldersNameList.substring(startIndex, tempIndex);
            startIndex = tempIndex + 1;

            filteredNames.addElement(folderName);
            log.info("parseMediaFoldersProperty() Media Folder = " + folderName);
        }
        String[] retV = new String[filteredNames.size()];
        filteredNames.copyInto(retV);
        return retV;
    }

	private void setCurrentDestination(UploadSettings destination) {
		this.currentDestination = destination;
	}
	
	public void selectDestinationById(String destinationId){
		setCurrentDestination(getDestination(destinationId));
	}
	
	public UploadSettings getCurrentDestination() {
		return this.currentDestination;
	}
	
	/**
	 * The sort mode chooses among 500 to 504. Any other value returns the name comparator, the
	 * same one used for 503.
	 */
	private MediaComparator createComparator() {
		// The stored sort mode picks the sort order. Values 500 to 504 choose a
		// comparator, and anything else sorts by date.
		if (getSortMode() == 503) {
			return new ComparatorByName();
		} else if (getSortMode() == 504) {
			return new ItemDateComparator();
		} else if (getSortMode() == 500) {
			return new HistoryThenDateComparator();
		} else if (getSortMode() == 501) {
			return new ComparatorByType();
		} else if (getSortMode() == 502) {
			return new FolderFirstComparator();
		} else {
			return new ComparatorByName();
		}
	}
	
	public boolean isRoamingForbidden(){
		return destinationConfig.isRoamingForbidden();
	}
	
	public boolean isRoamingAllowed() {
		log.info("isRoamingAllowedForConnections() isRoamingForbidden=" + isRoamingForbidden());
		log.info("isRoamingAllowedForConnections() getSettings()._networkMode=" + getSettings().networkMode);
		// Roaming is allowed only when the destination configuration does not forbid it and
		// networkMode is 101.
		return (!isRoamingForbidden() && (getSettings().networkMode == 101));
	}
	
	/**
	 * currentDestination must be set. The shown flag is saved with the configuration, and save
	 * failures are ignored.
	 */
	public void markDestinationShown(){
		log.info("setCurrentDestinationDescriptionShown() getCurrentDestination().getId()" + getCurrentDestination().getDestination());
		getCurrentDestination().setDescriptionShown(true);
		try {
			saveDestinationConfig();
		} catch (Exception e) {
			//ignore
		}
	}

	/**
	 * Registration starts on a new thread with roaming forced on, and observers get registration
	 * status "0" while it runs.
	 */
	public void startActivation() {
		log.info("startActivation() isRomaingForbidden:" + isRoamingForbidden());
		log.info("startActivation() #1");
		// Start user activation task
		startRegistration(true);
		markChanged();
		fireChange("registration", 0 + "");
	}
}
