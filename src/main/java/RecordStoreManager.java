/*
 * Keeps the application's persistent state in MIDP record stores: user settings, the configuration
 * with its product and theme records, registration data, media status and an image cache index.
 * The constructor opens the long-lived stores and keeps them in fields, restores settings, loads
 * the configuration from the bundled config.xml on first run or from the stores otherwise, and
 * then rebuilds the image cache. Methods that take a store name instead open the store (creating
 * it if absent), do one read or write, and close it before returning. Single-record stores keep
 * their data in record ID 1: the record is overwritten once it exists and added when the store is
 * empty. Every stored record is a DataOutputStream byte image, and each reader must consume the
 * fields in the same order its writer produced them.
 */
import org.xmlpull.v1.XmlPullParserException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreManager
{
    private Logger logger;
    /**
     * Name of the store holding the one settings record that storeSettings writes and
     * restoreSettings reads.
     */
    private final String settingsName = "settings";
    /**
     * Maps each locator string to its ImageCacheEntry; it stays null if the "imageCacheMap" store
     * cannot be opened, and is an empty table when that store has no records.
     */
    private Hashtable imageCache;
    /**
     * The stores from here to stateStore are opened once in the constructor and stay open; any of
     * them is null if its open failed, and updateConfiguration replaces productStore and
     * themeStore with freshly created stores.
     */
    private RecordStore configurationStore;
    private RecordStore productStore;
    private RecordStore themeStore;
    private RecordStore registrationStore;
    private RecordStore connectionStore;
    private RecordStore imageStatusStore;
    private RecordStore stateStore;
    /**
     * Set by updateConfiguration or restoreConfiguration; stays null if neither gets that far.
     */
    private Configuration configuration;
    /**
     * Mirrors the boolean written last in the configuration record: restoreConfiguration reads it
     * back, and updateConfiguration clears it when the new configuration brings its own
     * destination.
     */
    private boolean configFlag = false;
    /**
     * Registration fields are filled by storeRegistration, or read lazily from registrationStore
     * by restoreRegistration.
     */
    private String registrationName;
    private boolean registrationAccepted = false;
    private boolean registrationValid = false;
    /**
     * Element order and types must match the write order in storeSettings and the read order in
     * restoreSettings; a missing or wrongly typed element makes storeSettings throw an unchecked
     * exception.
     */
    private Vector settings; // of type: [Integer statusInterval, Boolean imageCacheOption, Boolean enableMedia, String languageId]
    
    public RecordStoreManager()
    {
        logger = Logger.getLogger("RSManager");
        logger.setLevel(LogLevel.levelInfo);
        logger.info("RSManager() start");
        // All the long-lived stores are opened before settings and configuration are restored.
        // updateConfiguration and restoreConfiguration use productStore, themeStore and
        // configurationStore directly. A store that failed to open is left as null.
        configurationStore = openStore("configurationRS", false);
        productStore = openStore("productRS", false);
        themeStore = openStore("themeRS", false);
        registrationStore = openStore("registrationRS", false);
        connectionStore = openStore("connectionRS", false);
        imageStatusStore = openStore("imageStatusRS", false);
        stateStore = openStore("stateRS", false);
        logger.info("RSManager() after open RS");
        restoreSettings();
        logger.info("RSManager() after restore Settings");
        // Kept outside the try so the finally block can close it, and null so that block skips the
        // close when no resource stream was obtained.
        InputStream configStream = null;
        // restore Configuration
        try
        {
            // An empty configuration store marks a first run. Any RecordStoreException from here
            // or from the two loaders is only logged, which can leave configuration null or partly
            // filled.
            if (configurationStore.getNumRecords() == 0) // first time to load
            {
                // load configuration from jar file
                configStream = getClass().getResourceAsStream("/config.xml"); 
                // Because configuration is still null at this point, updateConfiguration takes ""
                // as the previous destination; a config.xml without a destination is therefore
                // stored with "" and the replace flag set to true.
                updateConfiguration(new Configuration(configStream));
            }
            else // restore values from RecordStore
                restoreConfiguration();
        }
        catch (javax.microedition.rms.RecordStoreException e)
        {
            logger.error("RSManager(), #2RecordStoreNotOpenException: " + e);
        }
        catch (IOException e) 
        {
            logger.error("RSManager(), #2 IOException: " + e);
        }
        catch (XmlPullParserException xmlException)
        {
            logger.error("RSManager(), #2 XmlPullParserException: " + xmlException);
        }
        finally
        {
            // Runs whether parsing succeeded or failed, so the jar resource stream is released in
            // both cases.
            try
            {
                if (configStream != null)
                    configStream.close();
            }
            catch (IOException e)
            {
                logger.info("RSManager(), #3 IOException: " + e);
            }
        }
        // restore Image cache
        restoreImageCache();
        logger.info("RSManager() end");
    }
    
    /**
     * Serialises the object through its write method into a byte array and appends it as a new
     * record, returning the ID the store assigned. Exceptions from write or addRecord reach the
     * caller, while failures while closing are only printed. The finally block runs after the
     * return value has been computed, so the store is closed only once the record has been added.
     */
    public int saveNewRecord(StreamPersistable persistable, String recordStoreName) throws IOException, RecordStoreException
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        RecordStore recordStore = null;
        try 
        {
            // The create flag is true, so a store that does not exist yet is created empty rather
            // than raising RecordStoreNotFoundException.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            persistable.write(dataStream);
            byte[] data = byteStream.toByteArray();
            return recordStore.addRecord(data, 0, data.length);
        } 
        finally 
        {
            // Each close has its own try so that a failure in one still lets the others, and the
            // store close in particular, run.
            try
            {
                if (dataStream != null)
                    dataStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Replaces the record with the given ID by the object's serialised bytes, and the store is
     * created if missing. If that ID does not exist, the record is appended instead and takes the
     * next ID the store hands out. That ID equals index only when it happens to be next, for
     * example index 1 on a new empty store.
     */
    public void saveRecord(StreamPersistable persistable, String recordStoreName, int index) throws IOException, RecordStoreException
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            persistable.write(dataStream);
            byte[] data = byteStream.toByteArray();
            try
            {
                // setRecord throws InvalidRecordIDException for an ID that was never added or was
                // deleted; the catch below turns that case into an add.
                recordStore.setRecord(index, data, 0, data.length);
            }
            catch (InvalidRecordIDException e)
            {
                logger.info("setRSElement() InvalidRecordIDException. Record does not yet exist, add it");
                recordStore.addRecord(data, 0, data.length);
            }
        }
        finally
        {
            try
            {
                if (dataStream != null)
                {
                    dataStream.close();
                    dataStream = null;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (byteStream != null)
                {
                    byteStream.close();
                    byteStream = null;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
            }
            catch (RecordStoreException e)
            {
                e.printStackTrace();
            }
            
        }
    }

    /**
     * Reports the ID the next addRecord on this store would receive; the store is created if
     * missing and closed again. The value is only a prediction and no longer holds once another
     * record is added before the caller uses it.
     */
    public int getNextRecordId(String recordStoreName) throws RecordStoreException
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            return recordStore.getNextRecordID();
        }
        finally
        {
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }
    
    /**
     * Relies on the single-record convention of ID 1; on a new empty store the fallback add in
     * saveRecord yields exactly ID 1.
     */
    public void saveSingleRecord(StreamPersistable persistable, String recordStoreName) throws Exception
    {
        saveRecord(persistable, recordStoreName, 1);
    }
    
    /**
     * Reads record 1 and hands its bytes to the object's read method. An empty store makes
     * getRecord throw InvalidRecordIDException, which propagates, and a store that did not exist
     * is left behind as an empty one because it is opened with create set to true.
     */
    public void loadRecord(StreamPersistable persistable, String recordStoreName) throws Exception
    {
        RecordStore recordStore = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try 
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Fixed to ID 1, matching what saveSingleRecord writes.
            byte[] data = recordStore.getRecord(1);
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            persistable.read(dataStream);
        }
        finally 
        {
            try
            {
                if (dataStream != null)
                    dataStream.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }

    /**
     * Returns the raw bytes of every record, one byte array per element, in whatever order the
     * unfiltered and unsorted enumeration yields. On a store error it logs and returns the records
     * gathered so far, so the result is never null but may be empty.
     */
    public Vector getRecords(String recordStoreName)
    {
        Vector records = new Vector(10);
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // No filter and no comparator, so all records are included in the enumeration's own
            // order; false means the enumeration is not kept updated while it is read.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while(recordEnum.hasNextElement())
            {
                records.addElement(recordEnum.nextRecord());
            }
        }
        catch(RecordStoreException e)
        {
            logger.error("getRecords() RecordStoreException: " + e);
        }
        finally
        {
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
        return records;
    }
    
    /**
     * Deleting an ID that is not in the store throws InvalidRecordIDException to the caller; the
     * store is created first if it does not exist.
     */
    public void deleteRecord(String recordStoreName, int index) throws RecordStoreException
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordStore.deleteRecord(index);
        }
        finally
        {
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }

    /**
     * A missing store is treated as already deleted and only printed, while every other
     * RecordStoreException is passed on to the caller.
     */
    public void deleteRecordStore(String recordStoreName) throws RecordStoreException
    {
        try
        {
            RecordStore.deleteRecordStore(recordStoreName);
        }
        catch (RecordStoreNotFoundException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the live Vector without copying it, so changes the caller makes alter the in-memory
     * settings, though not the stored record.
     */
    public Vector getSettings()
    {
        return settings;
    }
    
    /**
     * The field is replaced before the write, so the in-memory settings change even when the store
     * write fails and only logs. A null language string makes writeUTF throw an unchecked
     * exception that is not caught here.
     */
    public void storeSettings(Vector newSettings)
    {
        settings = newSettings;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            recordStore = RecordStore.openRecordStore(settingsName, true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            // save settings
            dataStream.writeInt(((Integer)newSettings.elementAt(0)).intValue());
            dataStream.writeBoolean(((Boolean)newSettings.elementAt(1)).booleanValue());
            dataStream.writeBoolean(((Boolean)newSettings.elementAt(2)).booleanValue());
            dataStream.writeUTF((String)newSettings.elementAt(3));
            // The record is built completely before the store is touched, so a failed
            // serialisation leaves the old settings record unchanged.
            byte[] data = byteStream.toByteArray();
            // Overwrites record 1 once any record exists, which assumes the first add in this
            // store received ID 1.
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, data, 0, data.length);
            else
                recordStore.addRecord(data, 0, data.length);
        }
        catch(RecordStoreException e)
        {
            logger.error("RecordStoreException: " + e);
        }
        catch(IOException e)
        {
            logger.error("RecordStoreException: " + e);
        }
        finally
        {
            // If closing dataStream throws, the byteStream close is skipped, but the store close
            // sits in its own try and still runs.
            try
            {
                if (dataStream != null)
                    dataStream.close();
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }
    
    /**
     * If no RS data is found then initialize with default values
     */
    private void restoreSettings()
    {
        RecordStore recordStore = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try 
        {
            recordStore = RecordStore.openRecordStore(settingsName, true);
            // Created only after the store opened, so an open failure leaves settings null; a read
            // failure part way leaves fewer than four elements.
            settings = new Vector(4);
            if (recordStore.getNumRecords() == 0)
            {
                // initialize with default values
                settings.addElement(new Integer(1)); // statusInterval
                settings.addElement(new Boolean(false)); // imageCacheOption
                settings.addElement(new Boolean(false)); // enableMedia
                settings.addElement(""); // languageId
                // Defaults are kept in memory only and are not written to the store until
                // storeSettings runs.
                logger.info("restoreSettings() default settings="+settings);
            }
            else
            {
                // Only the first record from the enumeration is read, matching the single-record
                // layout storeSettings keeps.
                RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
                byte[] data = recordEnum.nextRecord();
                byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                // restore settings
                settings.addElement(new Integer(dataStream.readInt()));
                // Read in exactly the order storeSettings wrote: int interval, two booleans, then
                // the UTF language string.
                settings.addElement(new Boolean(dataStream.readBoolean()));
                settings.addElement(new Boolean(dataStream.readBoolean()));
                settings.addElement(dataStream.readUTF());
            }
        }
        catch(RecordStoreException e)
        {
            logger.error("restoreSettings() RecordStoreException: " + e);
        }
        catch(IOException e)
        {
            logger.error("restoreSettings() IOException: " + e);
        }
        finally
        {
            try
            {
                if (dataStream != null)
                    dataStream.close();
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }
    
    /**
     * Returns the live table and not a copy; it is null if restoreImageCache could not open its
     * store.
     */
    public Hashtable getImageCache()
    {
        return imageCache;
    }
                
    /**
     * Each record holds a locator, an id, a length and a disposable value, in that order, and
     * becomes one cache entry keyed by its locator. If two records carry the same locator, the one
     * enumerated later wins. On an error the entries read so far stay in the table.
     */
    private void restoreImageCache()
    {
        RecordStore recordStore = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try 
        {
            recordStore = RecordStore.openRecordStore("imageCacheMap", true);
            imageCache = new Hashtable(10);
            // This return inside the try still runs the finally block, so the store is closed on
            // the empty path too.
            if (recordStore.getNumRecords() == 0)
                return;
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while(recordEnum.hasNextElement())
            {
                byte[] data = recordEnum.nextRecord();
                byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                String locator = dataStream.readUTF();
                String id = dataStream.readUTF();
                int length = dataStream.readInt();
                int disposable = dataStream.readInt();
                imageCache.put(locator, new ImageCacheEntry(locator, id, length, disposable));
            }
        }
        catch(RecordStoreException e)
        {
            logger.error("RecordStoreException: " + e);
        }
        catch(IOException e)
        {
            logger.error("IOException: " + e);
        }
        finally
        {
            try
            {
                if (dataStream != null)
                    dataStream.close();
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }
    
    /**
     * Products and themes are loaded from their own stores. Only the first configuration record is
     * read, in the same field order updateConfiguration writes. configFlag is restored from that
     * record's last field.
     */
    private void restoreConfiguration() throws IOException, RecordStoreException
    {
        // A new object replaces any previous one, and products and themes are loaded even when no
        // configuration record exists, which leaves name, version and destination unset.
        configuration = new Configuration();
        RecordEnumeration recordEnum = productStore.enumerateRecords(null, null, false);
        configuration.loadProducts(recordEnum);
        recordEnum = themeStore.enumerateRecords(null, null, false);
        configuration.loadThemes(recordEnum);
        recordEnum = configurationStore.enumerateRecords(null, null, false);
        if (recordEnum.hasNextElement())
        {
            // These streams are closed only when every read succeeds; an IOException goes to the
            // caller, the constructor, which logs it.
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordEnum.nextRecord());
            DataInputStream dataStream = new DataInputStream(byteStream);
            String name = dataStream.readUTF();
            configuration.setName(name);
            configuration.setVersion(dataStream.readUTF());
            configuration.setDestination(dataStream.readUTF());
            configFlag = dataStream.readBoolean();
            byteStream.close();
            dataStream.close();
        }
    }
    
    /**
     * Writes the new configuration out: the product and theme stores are recreated from scratch
     * and filled in array order, and the name, version and destination record is written as record
     * 1. If the new configuration has no destination, the previous one is written instead,
     * together with a true flag. For example, previous destination "A" and a new config without
     * one give a record holding "A" and true, while the in-memory configuration itself is left
     * unchanged.
     */
    private void updateConfiguration(Configuration config) throws RecordStoreException, IOException
    {
    	// Captured before configuration is replaced, since afterwards only the new object's
    	// destination would still be reachable.
    	String lastIotSuite = "";
    	if(configuration != null)
    		lastIotSuite = configuration.getDestination();	
    	configuration = config;
        byte[][] products = configuration.getProducts();
        byte[][] themes = configuration.getThemes();
        logger.info("updateConfiguration(), products.length=" + products.length);
        logger.info("updateConfiguration(), themes.length=" + themes.length);
        try
        {
            // The store is closed first because openStore with recreate deletes it, and a record
            // store cannot be deleted while it is still open.
            productStore.closeRecordStore();
        }
        catch (Exception e) 
        {
            logger.error("updateConfiguration(), Exception: " + e);
        }
        // Recreating drops every old product record, so records from an earlier configuration
        // never mix with the new ones.
        productStore = openStore("productRS", true);
        for (int i = 0; i < products.length; i++)
        {
            logger.info("updateConfiguration(), products[]="+products);
            productStore.addRecord(products[i], 0, products[i].length);
        }
        try
        {
            themeStore.closeRecordStore();
        }
        catch (Exception e) 
        {
            logger.error("updateConfiguration(), Exception: " + e);
        }
        themeStore = openStore("themeRS", true);
        // Theme records get fresh IDs in the order of the themes array, the same way the products
        // do.
        for (int i = 0; i < themes.length; i++)
            themeStore.addRecord(themes[i], 0, themes[i].length); 
        // save configuration configs
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // The field order (name, version, destination, flag) is the order restoreConfiguration
        // reads back.
        dataStream.writeUTF(configuration.getName());
        dataStream.writeUTF(configuration.getVersion());
        String newIotSuite = configuration.getDestination();
        // Chooses between keeping the previous destination, with the flag set to true, and storing
        // the new one, with the flag set to false and configFlag cleared.
        if (newIotSuite == null || !configuration.hasDestination())
        {
        	dataStream.writeUTF(lastIotSuite);
        	dataStream.writeBoolean(true); // for replace Destination
        	
        }
        else
        {
        	configFlag = false;
        	dataStream.writeUTF(newIotSuite);
        	dataStream.writeBoolean(false); // for replace Destination
        }
        byte[] data = byteStream.toByteArray();
        // Record 1 holds the configuration; on a first run, with an empty store, it is added.
        if (configurationStore.getNumRecords() > 0)
            configurationStore.setRecord(1, data, 0, data.length);
        else
            configurationStore.addRecord(data, 0, data.length);
        dataStream.close();
        byteStream.close();
    }
    
    public Configuration getConfiguration()
    {
        return configuration;
    }
    
    /**
     * The cached fields are updated before the write, so they reflect the new values even when the
     * store write fails and only logs. A null username makes writeUTF throw an unchecked exception
     * that is not caught here.
     */
    public void storeRegistration(String username, boolean accepted, boolean validBaseSubscription)
    {
        registrationName = username;
        registrationAccepted = accepted;
        registrationValid = validBaseSubscription;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            dataStream.writeUTF(username);
            dataStream.writeBoolean(accepted);
            dataStream.writeBoolean(validBaseSubscription);
            byte[] data = byteStream.toByteArray();
            // Closing happens after toByteArray has already produced the bytes, so it cannot
            // affect the record written below.
            dataStream.close();
            byteStream.close();
            if (registrationStore.getNumRecords() > 0)
                registrationStore.setRecord(1, data, 0, data.length);
            else
                registrationStore.addRecord(data, 0, data.length);
        }
        catch (IOException e)
        {
            logger.error("storeRegistration(), IOException: " + e);
        }
        catch (RecordStoreNotOpenException e)
        {
            logger.error("storeRegistration(), RecordStoreNotOpenException: " + e);
        }
        catch (InvalidRecordIDException e)
        {
            logger.error("storeRegistration(), InvalidRecordIDException: " + e);
        }
        catch (RecordStoreException e)
        {
            logger.error("storeRegistration(), RecordStoreException: " + e);
        }
    }

    /**
     * Reads the first registration record into the cached fields in the order storeRegistration
     * wrote them. With an empty store the fields keep their current values, and errors are only
     * logged.
     */
    private void restoreRegistration()
    {
        try 
        {
            if (registrationStore.getNumRecords() == 0)
                return;
            RecordEnumeration recordEnum = registrationStore.enumerateRecords(null, null, false);
            byte[] data = recordEnum.nextRecord();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            registrationName = dataStream.readUTF();
            registrationAccepted = dataStream.readBoolean();
            registrationValid = dataStream.readBoolean();
            dataStream.close();
            byteStream.close();
        }
        catch (RecordStoreException e)
        {
            logger.error("storeRegistration(), RecordStoreException: " + e);
        }
        catch (IOException e)
        {
            logger.error("storeRegistration(), IOException: " + e);
        }
    }

    /**
     * The cached name is used only when it is non-null, so while nothing has been stored every
     * call goes back to the store.
     */
    public String getRegistrationName()
    {
        if (registrationName != null)
            return registrationName;
        restoreRegistration();
        return registrationName;
    }
    
    /**
     * Always reads the store again, so the result reflects the stored record even after an
     * in-memory change whose write failed.
     */
    public boolean getRegistrationAccepted()
    {
        restoreRegistration();
        return registrationAccepted;
    }
    
    /**
     * Rebuilds a table of MediaEntity objects keyed by locator from record 1 of imageStatusStore,
     * accepting both the headed and the headerless record layout. Temporary entities from the
     * headerless layout are then attached to a matching entity or dropped. On a store or read
     * error the entities parsed so far are still linked and returned.
     */
    public Hashtable getMediaStatus()
    {
        Hashtable entities = new Hashtable(10);
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        // Collects the temporary entities found in headerless records, so they can be linked after
        // the whole table has been built.
        Vector tmpEntitys = new Vector();
        try 
        {
            RecordEnumeration recordEnum = imageStatusStore.enumerateRecords(null, null, false);
            // No record yet means no status was ever stored; an empty table is returned.
            if (!recordEnum.hasNextElement())
                return entities;
            byte[] data = recordEnum.nextRecord();
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            String version = dataStream.readUTF();
            logger.info("getMediaStatus(), version: " + version);
            boolean newVersion = true;
            // Records written by storeImageStatus start with the "VERSION 0.2" header. Any other
            // first string means a record with no header. The streams are rebuilt over the same
            // bytes, so the entity count is read from offset 0 rather than after the consumed
            // string.
            if (!version.equals("VERSION 0.2")) 
            {
                try
                {
                    if (dataStream != null)
                    {
                        dataStream.close();
                        dataStream = null;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if (byteStream != null)
                    {
                        byteStream.close();
                        byteStream = null;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // old version without header: read again from the start
                byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                newVersion = false;
            }
            // Each entity follows this count in sequence, and the count excludes temporaries that
            // are nested inside their owner.
            int nbrOfEntity = dataStream.readInt();
            logger.info("getMediaStatus(), size: " + nbrOfEntity);
            for (int i = 0; i < nbrOfEntity; i++)
            {
                MediaEntity entity = new MediaEntity();
                // The flag tells readFrom which record layout to parse.
                entity.readFrom(dataStream, newVersion);
                entities.put(entity.getLocator(), entity);
                // In the headed layout a temporary entity comes back nested in its owner, so it is
                // also registered under its own locator.
                if (newVersion)
                {
                    MediaEntity temp = entity.getTempEntity();
                    if (temp != null)
                        entities.put(temp.getLocator(), temp);
                }
                else
                {
                    // In the headerless layout temporaries are stored as separate entries and are
                    // linked after the loop ends.
                    if (entity.isTemporary())
                        tmpEntitys.addElement(entity);
                }
            }
        }
        catch(RecordStoreException e)
        {
            logger.error("getImageStatus(), RecordStoreException: " + e);
        }
        catch(IOException e)
        {
            logger.error("getImageStatus(), IOException: " + e);
        }
        finally
        {
            try
            {
                if (dataStream != null)
                    dataStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // old version, link the saved entity with its temp entity, else delete the temp entity
        logger.info("getMediaStatus(), tmpEntitys.size(): " + tmpEntitys.size());
        MediaEntity tempEntity;
        MediaEntity realEntity;
        // Works through the queue from the front. Each temporary either becomes the temp entity of
        // a match found by ModelFacade.findMatchingEntity, or is removed from the table.
        while (tmpEntitys.size() > 0) 
        {
            tempEntity = (MediaEntity)tmpEntitys.elementAt(0);
            realEntity = ModelFacade.findMatchingEntity(tempEntity, entities);
            if (realEntity != null)
            {
                logger.info("getMediaStatus(), setTempMediaEntity: " + tempEntity.getLocator() + ", to entity: " + realEntity.getLocator());
                realEntity.setTempEntity(tempEntity);
            }
            else 
            {
                logger.info("getMediaStatus(), remove tmpEntity: " + tempEntity.getLocator());
                // Removed by locator, so any entry under that key is dropped from the returned
                // table.
                entities.remove(tempEntity.getLocator());
            }
            tmpEntitys.removeElementAt(0);
        }
        logger.info("getMediaStatus() RESTORED ENTITIES LENGTH=" + entities.size());
        return entities;
    }

    /**
     * Writes the header, then the entity count, then each entity, and getMediaStatus reads back
     * in exactly that order. The count leaves out temporary entities, which writeTo writes only
     * nested in their owner, and is taken before the enumeration, so the table must not change
     * while this runs.
     */
    public void storeImageStatus(Hashtable entities)
    {
        // For example, a table of five entities of which two are temporary gives a count of 3.
        int size = entities.size();
        for (Enumeration e = entities.elements(); e.hasMoreElements(); )
        {
            if (((MediaEntity) e.nextElement()).isTemporary())
                size--;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            dataStream.writeUTF("VERSION 0.2");
            dataStream.writeInt(size);
            Enumeration enu = entities.elements();
            while (enu.hasMoreElements())
            {
                MediaEntity entity = (MediaEntity)enu.nextElement();
                entity.writeTo(dataStream, false);
            }
            byte[] data = byteStream.toByteArray();
            // Overwrites record 1 once it exists, so the store always holds a single status
            // record.
            if (imageStatusStore.getNumRecords() > 0)
                imageStatusStore.setRecord(1, data, 0, data.length);
            else
                imageStatusStore.addRecord(data, 0, data.length);
        }
        catch(RecordStoreException e)
        {
            logger.error("storeImageStatus(), RecordStoreException: " + e);
        }
        catch(IOException e)
        {
            logger.error("storeImageStatus(), IOException: " + e);
        }
        finally
        {
            try
            {
                if (dataStream != null)
                    dataStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (byteStream != null)
                    byteStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * If recreate==true, then delete the existing RecordStore before open it
     */
    private RecordStore openStore(String name, boolean recreate)
    {
        RecordStore rs = null;
        try 
        {
            if (recreate)
            {
                // listRecordStores returns null when the application owns no stores, hence the
                // check before the loop.
                String names[] = RecordStore.listRecordStores();
                if (names != null)
                {
                    for (int i = 0; i < names.length; i++)
                    {
                        // Deletes only a store that is listed, so recreating a store that does not
                        // exist raises no RecordStoreNotFoundException.
                        if (name.equals(names[i]))
                            RecordStore.deleteRecordStore(name);
                    }
                }
            }
            // Created empty if missing, so after a recreate the store always starts with no
            // records.
            rs = RecordStore.openRecordStore(name, true);
        }
        catch (Exception e)
        {
            // Every failure is logged and reported as a null return, and callers that hold the
            // result in a field keep that null.
            logger.error("openRecordStore(), Exception:" + e);
        }
        return rs;
    }

}
