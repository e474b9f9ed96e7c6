import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The phone a job's test drives: this JVM runs the real JAD and MIDlet jar (target/midlet.jad) in
 * the emulator's Headless mode through the permission-granting launcher, on a fresh phone folder,
 * with the upload server stand-in on port 80 keeping its state in a fresh folder. Surefire gives
 * each test class a JVM of its own. The UI texts are placeholders showing their numbers, so a
 * screen is known by its title: the number of its text.
 */
public class Phone {

    /** The phone's home folder; its file system roots are c:/ and e:/. */
    public static File home;

    /** The server stand-in's data folder. */
    public static File server;

    /**
     * Starts the server stand-in and the app.
     */
    public static void start() throws Exception {
        // Each run gets a fresh temporary base, so no phone or server state carries over from an
        // earlier JVM.
        File base = Files.createTempDirectory("phone").toFile();
        home = new File(base, "home");
        server = new File(base, "server");
        // The photos and videos folders exist before the app starts, and e:/ is a second, empty
        // root.
        new File(home, ".microemulator/filesystem/c:/photos").mkdirs();
        new File(home, ".microemulator/filesystem/c:/videos").mkdirs();
        new File(home, ".microemulator/filesystem/e:").mkdirs();
        server.mkdirs();
        Thread listener = new Thread() {
            public void run() {
                try {
                    stubs.server.UploadServer.main(new String[] {"--port", "80", "--data",
                            server.getPath(), "--resources", "src/main/resources"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A daemon, so the server loop never keeps the test JVM alive after the tests end.
        listener.setDaemon(true);
        listener.start();
        launch();
    }

    /**
     * Starts the app on the phone as it is.
     */
    public static void launch() throws Exception {
        // The phone's folder lives under user.home, so this is set before every launch, relaunches
        // included.
        System.setProperty("user.home", home.getPath());
        stubs.Launcher.main(new String[] {"--headless", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                new File("target/midlet.jad").toURI().toString()});
    }

    /**
     * A photo of the given size, as a JPEG at the given path of the phone's file system.
     */
    public static File photo(String path, int width, int height) throws Exception {
        // An RGB image with no alpha channel, since ImageIO's JPEG writer cannot write one.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises with x, green with y, blue stays fixed: at width 100, x 50 gives red
                // 50 * 255 / 100 = 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        File file = new File(home, ".microemulator/filesystem/" + path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private static DisplayAccess display() {
        // Null until the emulator has a MIDlet, so current() and waitFor can poll during startup.
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The screen shown now, or null.
     */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /**
     * Waits up to 20 s for a screen whose title or one of whose texts is the given text number,
     * and returns it.
     */
    public static Displayable waitFor(int textId) throws Exception {
        return waitFor(String.valueOf(textId));
    }

    /**
     * Waits up to 20 s for a screen whose title or one of whose texts is the given one, and
     * returns it.
     */
    public static Displayable waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Displayable shown = null;
        while (System.currentTimeMillis() < end) {
            shown = current();
            if (shown != null && (text.equals(shown.getTitle()) || texts(shown).contains(text))) {
                // The short pause after a match gives the screen time to finish setting up before
                // the test acts on it.
                Thread.sleep(300);
                return shown;
            }
            Thread.sleep(100);
        }
        // The last screen seen, with its texts, is named to show where the app stopped instead.
        throw new AssertionError("no screen showing " + text + "; shown: " + (shown == null ? null
                : shown.getClass().getName() + " titled " + shown.getTitle() + " with " + texts(shown)));
    }

    /**
     * The texts of the screen's widgets, in order, its sub-containers' included.
     */
    public static List texts(Object screen) throws Exception {
        List found = new ArrayList();
        try {
            // Widgets are reached from the screen's actionBar field; a screen without it gives an
            // empty list.
            collect(field(screen, "actionBar"), found);
        } catch (NoSuchFieldException e) {
            // a screen without a form
        }
        return found;
    }

    private static void collect(Object widget, List found) throws Exception {
        if (widget == null) {
            return;
        }
        // Superclasses are searched too, since the text fields may be declared on base widget
        // classes; one widget can add several strings.
        for (Class type = widget.getClass(); type != null; type = type.getSuperclass()) {
            String[] names = {"value", "text", "altText"};
            for (int i = 0; i < names.length; i++) {
                try {
                    Field field = type.getDeclaredField(names[i]);
                    field.setAccessible(true);
                    if (field.get(widget) instanceof String) {
                        found.add(field.get(widget));
                    }
                } catch (NoSuchFieldException e) {
                    // not a text of this class
                }
            }
        }
        Object[] items;
        try {
            // Only containers have getItems, so recursion stops at leaves, giving the texts depth
            // first in item order.
            items = (Object[]) call(widget, "getItems", new Object[0]);
        } catch (NoSuchMethodException e) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            collect(items[i], found);
        }
    }

    /**
     * Runs the app's shared command of the given name (a field of Commands) on the screen
     * shown, as its soft key or menu does.
     */
    public static void command(String name) throws Exception {
        Displayable shown = current();
        // The Commands fields are static, hence get(null); the class comes from the app's loader,
        // so these are the very objects the app compares against.
        Command command = (Command) app("Commands").getField(name).get(null);
        call(shown, "invokeCommand", new Object[] {command});
    }

    /**
     * Presses and releases a key on the screen shown.
     */
    public static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * A class of the app, as the emulator loaded it.
     */
    public static Class app(String name) throws Exception {
        // The emulator loads the app in a class loader of its own, and a class from any other
        // loader would be a separate class with separate statics.
        return Class.forName(name, true, MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader());
    }

    /**
     * The value of a field of the object (or, for a Class, a static field), declared by its class
     * or a superclass.
     */
    public static Object field(Object target, String name) throws Exception {
        // A Class target means a static field, read with a null receiver.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Calls the method of the given name and argument count on the object (or a static one on a
     * Class).
     */
    public static Object call(Object target, String name, Object[] args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Only the name and the argument count are matched; the first such method, walking
                // up from the class, is called.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    // Through a method handle: after 15 calls Method.invoke makes an accessor class
                    // in the app's class loader, which cannot load the JDK's accessor classes.
                    MethodHandle handle = MethodHandles.lookup().unreflect(methods[i]);
                    if (!Modifier.isStatic(methods[i].getModifiers())) {
                        // Instance methods need their receiver bound first, since
                        // invokeWithArguments passes only the arguments.
                        handle = handle.bindTo(target);
                    }
                    try {
                        return handle.invokeWithArguments(args);
                    } catch (Throwable e) {
                        // Whatever the target throws comes back wrapped, as Method.invoke would
                        // report it.
                        throw new InvocationTargetException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Accepts the terms of a first run and opens the gallery (photo album) from the main menu.
     */
    public static void toGallery() throws Exception {
        waitFor(300);
        // allowReflection needs the running app's class loader, so it waits for the first screen.
        allowReflection();
        command("screenCommand");
        waitFor(48);
        command("okCommand");
        waitFor(61);
    }

    /**
     * The MIDlet instance.
     */
    public static Object midlet() {
        return MIDletBridge.getMIDletAccess().midlet;
    }

    /**
     * Lets call() reach an app method more than 15 times: the JDK then generates an accessor class
     * under the app's class loader, whose superclass the emulator's MIDlet class loader must take
     * from its parent (it knows Java 8's sun.reflect package, not jdk.internal.reflect). Call it
     * once the app runs.
     */
    public static void allowReflection() throws Exception {
        ClassLoader loader = midlet().getClass().getClassLoader();
        // The method is reached by reflection because it belongs to the emulator's loader class,
        // not a type this code compiles against.
        Method disable = loader.getClass().getMethod("disableClassPreporcessing", new Class[] {String.class});
        disable.invoke(loader, new Object[] {"jdk.internal.reflect.MethodAccessorImpl"});
        disable.invoke(loader, new Object[] {"jdk.internal.reflect.ConstructorAccessorImpl"});
    }

    /**
     * Runs the command with the given label on the screen shown (commands the app builds per
     * screen, such as a destination's), as its soft key or menu does.
     */
    public static void commandLabeled(String label) throws Exception {
        // The commands are read from the screen shown at this moment, so commands the app adds per
        // screen are found.
        java.util.Vector commands = (java.util.Vector) call(current(), "getCommands", new Object[0]);
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                call(current(), "invokeCommand", new Object[] {commands.elementAt(i)});
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current().getTitle());
    }

    /**
     * Waits up to 5 s for the sub menu of the screen's command labeled parent to offer the command
     * with the given label (the app sets menus up on its own threads), and runs it as the menu
     * does.
     */
    public static void subCommandLabeled(String parent, String label) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            // The map is read again on each pass, since the app fills it in on its own threads;
            // its keys are the commands that open each sub menu.
            java.util.Hashtable menus = (java.util.Hashtable) field(current(), "subCommands");
            for (java.util.Enumeration e = menus.keys(); e.hasMoreElements();) {
                Command opener = (Command) e.nextElement();
                java.util.Vector commands = (java.util.Vector) menus.get(opener);
                for (int i = 0; opener.getLabel().equals(parent) && i < commands.size(); i++) {
                    if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                        call(current(), "invokeCommand", new Object[] {commands.elementAt(i)});
                        return;
                    }
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no command " + parent + " > " + label + " on " + current().getTitle());
    }

    /**
     * Waits up to 20 s for the app to have left (the emulator's own launcher runs again), then
     * ends the threads the app left running, as a phone ends an app that has left (the emulator
     * keeps them alive, and an upload of the app would go on).
     */
    public static void waitLeft() throws Exception {
        // 200 tries of 100 ms give the 20 s limit; the app has left once the emulator's MIDlet is
        // no longer the app's class.
        for (int i = 0; i < 200 && midlet().getClass().getName().equals("PixotaMIDlet"); i++) {
            Thread.sleep(100);
        }
        if (midlet().getClass().getName().equals("PixotaMIDlet")) {
            throw new AssertionError("the app still runs, showing " + current().getTitle() + " " + texts(current()));
        }
        Thread.sleep(500);
        java.util.Iterator threads = Thread.getAllStackTraces().keySet().iterator();
        while (threads.hasNext()) {
            Thread thread = (Thread) threads.next();
            // Only threads named MIDletThread- are ended; the test's and the server's threads go
            // on.
            if (thread.getName().startsWith("MIDletThread-")) {
                thread.stop();
            }
        }
    }

    /**
     * Makes the next launch() one by another app sharing the media at the URL (file:///c:/...):
     * the content-handler stand-in then holds one request for it, told to the app ~1 s after it
     * sets its listener.
     */
    public static void share(String url) throws Exception {
        System.setProperty("share.url", url);
        // Clearing the registry's static server field lets the next launch set it up again, now
        // reading share.url.
        Field server = Class.forName("javax.microedition.content.Registry").getDeclaredField("server");
        server.setAccessible(true);
        server.set(null, null);
    }

    /**
     * Types the text into the text editor shown (a field's TextBox) and closes it with Done.
     */
    public static void type(String text) throws Exception {
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) current();
        // setString replaces whatever the box held.
        box.setString(text);
        javax.microedition.lcdui.CommandListener listener =
                (javax.microedition.lcdui.CommandListener) call(box, "getCommandListener", new Object[0]);
        // Done goes straight to the box's listener, as the soft key would send it; the pause lets
        // the app act on the text.
        listener.commandAction((Command) app("Commands").getField("doneCommand").get(null), box);
        Thread.sleep(300);
    }
}
