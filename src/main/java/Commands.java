import javax.microedition.lcdui.Command;

/**
 * Holds the shared Commands as statics. All except emptyCommand stay null until getInstance()
 * first creates the singleton.
 */
public class Commands {

    /**
     * Like every Command here except emptyCommand, this stays null until the first getInstance
     * runs initCommands.
     */
    public static Command confirmCommand;
    public static Command okCommand;
    public static Command cancelCommand;
    public static Command exitCommand;
    public static Command dismissCommand;
    public static Command exitPlayerCommand;
    public static Command backCommand;
    public static Command screenCommand;
    public static Command secondaryBackCommand;
    public static Command itemCommand;
    public static Command helpCommand;
    public static Command infoCommand;
    public static Command settingsCommand;

    public static Command doneCommand;
    public static Command stopCommand;
    public static Command selectCommand;
    public static Command playCommand;
    public static Command pauseCommand;
    public static Command nextCommand;
    public static Command previousCommand;
    public static Command cancelAltCommand;
    /**
     * Built at class load with an empty label, independent of initCommands.
     */
    public static Command emptyCommand = new Command("", Command.OK, 1);
    public static Command menuCommand;

    /**
     * Leaves the application from an alert or a prompt (the MIDlet's alerts, MetaDataForm's menu).
     */
    public static Command EXIT;
    /**
     * Quits from the provision alert and the background exit form.
     */
    public static Command QUIT;
    /**
     * Goes on from the registration reminder alerts.
     */
    public static Command CONTINUE;
    /**
     * Sends the postcard.
     */
    public static Command SEND;
    /**
     * Offered on the gallery while a sync is pending: cancels the pending uploads.
     */
    public static Command pendingSyncCommand;
    /**
     * MetaDataForm: moves the focus up.
     */
    public static Command UP;
    /**
     * MetaDataForm: moves the focus down.
     */
    public static Command DOWN;
    /**
     * MetaDataForm: confirms a text field.
     */
    public static Command CONFIRM;
    /**
     * MetaDataForm: clears a text field.
     */
    public static Command CLEAR_TEXT;
    /**
     * MetaDataForm tag group: adds an entry.
     */
    public static Command ADD_ENTRY;
    /**
     * MetaDataForm tag group: removes the last entry.
     */
    public static Command REMOVE_ENTRY;
    /**
     * MetaDataForm tag group: clears the selected entry.
     */
    public static Command CLEAR_ENTRY;
    /**
     * MetaDataForm tag group: clears all entries.
     */
    public static Command CLEAR_ALL;
    /**
     * Settings forms: opens a choice group's pop-up.
     */
    public static Command OPEN;
    /**
     * Fired by an item of DestinationForm when it is picked.
     */
    public static Command ITEM_SELECTED;

    private static volatile Commands instance;

    public static Class ownerClass;

    private Commands()
    {
        // The first getInstance builds every Command, so Strings must already be able to answer
        // getString by then.
        initCommands();
    }

    /**
     * Lazy singleton with a double check. The lock is the Class object loaded by name and cached
     * in ownerClass. instance is volatile so the second check sees a fully built object.
     */
    public static Commands getInstance()
    {
        if(instance == null)
        {
            Class lock;
            // ownerClass is not volatile, so two threads may both load the class. Class.forName
            // returns the same Class object for a name, so they still lock on one object.
            if(ownerClass == null)
            {
                lock = loadClass("Commands");
                ownerClass = lock;
            }
            else
            {
                lock = ownerClass;
            }
            synchronized(lock)
            {
                // This second test stops a thread that waited on the lock from building a second
                // instance.
                if(instance == null)
                    instance = new Commands();
            }
        }
        return instance;
    }

    /**
     * This is public, and calling it again replaces every static Command with a new one carrying
     * the current string lookups.
     */
    public void initCommands()
    {
        // Command does not override equals, so a screen compares by identity. After initCommands
        // runs again, a screen that added the old instance no longer matches the new static.
        confirmCommand = new Command(Strings.getString(137), Command.OK, 1);
        okCommand = new Command(Strings.getString(12), Command.OK, 1);
        cancelCommand = new Command(Strings.getString(134), Command.CANCEL, 1);
        dismissCommand = new Command(Strings.getString(190), Command.CANCEL, 1);
        exitCommand = new Command(Strings.getString(193), Command.EXIT, 10);
        screenCommand = new Command(Strings.getString(168), Command.SCREEN, 1);
        secondaryBackCommand = new Command(Strings.getString(152), Command.BACK, 1);
        menuCommand = new Command(Strings.getString(140), Command.SCREEN, 0);
        itemCommand = new Command(Strings.getString(209), Command.SCREEN, 8);
        // Under MIDP a lower priority value ranks higher among commands of the same type.
        stopCommand = new Command(Strings.getString(182), Command.ITEM, 1);
        // This uses the same label as okCommand but is of type ITEM, so it is offered on items
        // instead of the screen.
        doneCommand = new Command(Strings.getString(12), Command.ITEM, 2);
        selectCommand = new Command(Strings.getString(186), Command.ITEM, 2);
        playCommand = new Command(Strings.getString(154), Command.ITEM, 3);
        pauseCommand = new Command(Strings.getString(176), Command.ITEM, 4);
        nextCommand = new Command(Strings.getString(187), Command.ITEM, 5);
        // This shares priority 2 with doneCommand and selectCommand. Among equal priorities, the
        // device picks the order.
        previousCommand = new Command(Strings.getString(224), Command.ITEM, 2);
        cancelAltCommand = new Command(Strings.getString(149), Command.ITEM, 3);
        helpCommand = new Command(Strings.getString(81), Command.SCREEN, 10);
        infoCommand = new Command(Strings.getString(13), Command.SCREEN, 11);
        settingsCommand = new Command(Strings.getString(69), Command.SCREEN, 12);
        exitPlayerCommand = new Command(Strings.getString(145), Command.EXIT, 14);
        // Same label as exitPlayerCommand but typed BACK instead of EXIT.
        backCommand = new Command(Strings.getString(145), Command.BACK, 14);
        // Same label as exitPlayerCommand, but a command of its own: the MIDlet tests
        // exitPlayerCommand before looking at the screen, and EXIT leaves at once.
        EXIT = new Command(Strings.getString(145), Command.EXIT, 1);
        QUIT = new Command(Strings.getString(288), Command.EXIT, 2);
        CONTINUE = new Command(Strings.getString(269), Command.OK, 1);
        SEND = new Command(Strings.getString(24), Command.OK, 1);
        // Priority 20 ranks this below every other SCREEN command defined here.
        pendingSyncCommand = new Command(Strings.getString(289), Command.SCREEN, 20);
        UP = new Command(Strings.getString(290), Command.SCREEN, 2);
        DOWN = new Command(Strings.getString(291), Command.SCREEN, 2);
        CONFIRM = new Command(Strings.getString(292), Command.ITEM, 1);
        CLEAR_TEXT = new Command(Strings.getString(293), Command.ITEM, 2);
        ADD_ENTRY = new Command(Strings.getString(294), Command.ITEM, 1);
        REMOVE_ENTRY = new Command(Strings.getString(295), Command.ITEM, 2);
        CLEAR_ENTRY = new Command(Strings.getString(296), Command.ITEM, 3);
        CLEAR_ALL = new Command(Strings.getString(297), Command.ITEM, 4);
        OPEN = new Command(Strings.getString(298), Command.ITEM, 1);
        ITEM_SELECTED = new Command(Strings.getString(299), Command.ITEM, 1);
    }

    public static Class loadClass(String classname)
    {
        try
        {
            // This looks up the unqualified name "Commands". The class has to stay in the default
            // package under this name, or getInstance throws NoClassDefFoundError.
            return Class.forName(classname);
        }
        catch(ClassNotFoundException e)
        {
            // ClassNotFoundException is checked, so it is rethrown as an error to keep getInstance
            // free of throws clauses.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
