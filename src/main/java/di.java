import javax.microedition.lcdui.Command;

/**
 * Holds the shared Commands as statics. All except emptyCommand stay null until getInstance()
 * first creates the singleton.
 */
public class di {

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

    private static volatile di instance;

    public static Class ownerClass;

    private di()
    {
        initCommands();
    }

    /**
     * Lazy singleton with a double check. The lock is the Class object loaded by name and cached
     * in ownerClass. instance is volatile so the second check sees a fully built object.
     */
    public static di getInstance()
    {
        if(instance == null)
        {
            Class possibleOwnerRef;
            if(ownerClass == null)
            {
                possibleOwnerRef = loadClass("di");
                ownerClass = possibleOwnerRef;
            }
            else
            {
                possibleOwnerRef = ownerClass;
            }
            synchronized(possibleOwnerRef)
            {
                if(instance == null)
                    instance = new di();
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
        doneCommand = new Command(Strings.getString(12), Command.ITEM, 2);
        selectCommand = new Command(Strings.getString(186), Command.ITEM, 2);
        playCommand = new Command(Strings.getString(154), Command.ITEM, 3);
        pauseCommand = new Command(Strings.getString(176), Command.ITEM, 4);
        nextCommand = new Command(Strings.getString(187), Command.ITEM, 5);
        previousCommand = new Command(Strings.getString(224), Command.ITEM, 2);
        cancelAltCommand = new Command(Strings.getString(149), Command.ITEM, 3);
        helpCommand = new Command(Strings.getString(81), Command.SCREEN, 10);
        infoCommand = new Command(Strings.getString(13), Command.SCREEN, 11);
        settingsCommand = new Command(Strings.getString(69), Command.SCREEN, 12);
        exitPlayerCommand = new Command(Strings.getString(145), Command.EXIT, 14);
        // Same label as exitPlayerCommand but typed BACK instead of EXIT.
        backCommand = new Command(Strings.getString(145), Command.BACK, 14);
    }

    public static Class loadClass(String classname)
    {
        try
        {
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
