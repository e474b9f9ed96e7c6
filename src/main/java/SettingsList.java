import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The SettingsList class is a form that displays the
 * setting items for the user.
 */
public class SettingsList extends FormScreen {
    private Logger log;
    /**
     * The zerothItemIndex member is the index of the zeroth menu item.
     */
    public static int zerothItemIndex = -1;
    
    /**
     * The preferredDestinationsItemIndex member is the index of the preferred destinations
     * menu item
     */
    public static int preferredDestinationsItemIndex = -1;
    
    /**
     * The destinationsPreferencesItemIndex member is the index of the destinations preferences
     * menu item
     */
    public static int destinationsPreferencesItemIndex = -1;

    /**
     * The destinationLoginItemIndex member is the index of the destination login
     * menu item
     */
    public static int destinationLoginItemIndex = -1;

    /**
     * The roamingItemIndex is the index of the roaming
     * menu item
     */
    public static int roamingItemIndex = -1;


    /**
     * The stickyModeItemIndex member is the index of the sticky mode
     * menu item
     */
    public static int stickyModeItemIndex = -1;
    
    /**
     * The advancedDetailsItemIndex member is the index of the advanced details
     * menu item
     */
    public static int advancedDetailsItemIndex = -1;
    
    /**
     * The sixthItemIndex member is the index of the 6th
     * menu item
     */
    public static int sixthItemIndex = -1;
    
    /**
     * The advancedDetailsEditItemIndex member is the index of the advanced details edit
     * menu item
     */
    public static int advancedDetailsEditItemIndex = -1;
    
    /**
     * Read once in the constructor, before buildItems uses it.
     */
    private boolean roamingAllowed; 
    
    /**
     * The separatorImage member represents a separator image.
     */
    public static Image separatorImage;
    
    /**
     * The enabled member specifies whether this form is
     * enabled or not.
     */
    public boolean enabled = true;
    
    /**
     * The constructor takes two parameters, and creates
     * a new instance of the SettingsList
     *
     * @param title the title of the form
     * @param settingsController        the settings controller
     */
    public SettingsList(String title, SettingsController settingsController) {
        super(title);
        
        try {
            // The image is static and shared by all instances. When loading fails it keeps its
            // previous value, which is null the first time.
            separatorImage = Image.createImage("/separator.png");
        } catch (IOException e) {
        }

        log = Logger.getLogger("SettingsControllerForm");
        log.setLevel(LogLevel.levelInfo);

        roamingAllowed = !settingsController.getModel().isRoamingForbidden();
        log.info("SettingsControllerForm() _isRoamingAllowed? " + roamingAllowed);
        
        buildItems();
    }
    
    /**
     * This method initializes the images and items displayed on this
     * form.
     */
    private void buildItems() {
        // Items are cleared first so a rebuild does not duplicate them.
        clearItems();
        
        addItem(separatorImage, Layout.separatorLayout);
        
        // The stored indexes are those returned by addItem, so separators count towards them.
        preferredDestinationsItemIndex = addItem(new TextItem(null, Strings.get(260), 2), Layout.itemLayout);
        
        addItem(separatorImage, Layout.separatorLayout);
        
        destinationsPreferencesItemIndex = addItem(new TextItem(null, Strings.get(233),
                2), Layout.itemLayout);

        destinationLoginItemIndex = addItem(new TextItem(null, Strings.get(122), 2), Layout.itemLayout);
        
        // Roaming; -1 while this list has no roaming item, so no other item is taken for it
        roamingItemIndex = -1;
        if (roamingAllowed) {
            addItem(separatorImage, Layout.separatorLayout);
            roamingItemIndex = addItem(new TextItem(null, Strings.get(16),
                    2), Layout.itemLayout);
        }
        addItem(separatorImage, Layout.separatorLayout);
        
        stickyModeItemIndex = addItem(new TextItem(null, Strings.get(148),
                2), Layout.itemLayout);

        advancedDetailsItemIndex = addItem(new TextItem(null, Strings.get(112),
                2), Layout.itemLayout);

        advancedDetailsEditItemIndex = addItem(new TextItem(null, Strings.get(153),
                2), Layout.itemLayout);

        addCommand(Commands.okCommand);
        addCommand(Commands.exitCommand);
    }
    
}
