/*
 * Stand-in for the phone's installer: a MIDlet that is trusted on a phone is granted the
 * permissions its JAD lists in MIDlet-Permissions. This launcher grants exactly those through the
 * emulator, then hands over to the emulator's own window (org.microemu.app.Main) or, with
 * --headless first, to its window-less runner (org.microemu.app.Headless).
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.util.MIDletSystemProperties;

/**
 * Grants the JAD's MIDlet-Permissions, then starts the emulator with the remaining arguments.
 */
public class Launcher {

    /**
     * @param args [--headless] then the emulator's arguments, the JAD's URL among them
     */
    public static void main(String[] args) throws Exception {
        List rest = new ArrayList(Arrays.asList(args));
        boolean headless = !rest.isEmpty() && "--headless".equals(rest.get(0));
        if (headless) {
            rest.remove(0);
        }
        for (int i = 0; i < rest.size(); i++) {
            String arg = (String) rest.get(i);
            if (arg.endsWith(".jad")) {
                grantPermissions(arg.indexOf(':') > 1 ? new URL(arg) : new java.io.File(arg).toURI().toURL());
            }
        }
        String[] emulatorArgs = (String[]) rest.toArray(new String[rest.size()]);
        if (headless) {
            org.microemu.app.Headless.main(emulatorArgs);
        } else {
            org.microemu.app.Main.main(emulatorArgs);
        }
    }

    /**
     * Grants each permission of the JAD's MIDlet-Permissions attribute.
     */
    private static void grantPermissions(URL jad) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(jad.openStream(), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MIDlet-Permissions:")) {
                    String[] names = line.substring("MIDlet-Permissions:".length()).split(",");
                    for (int i = 0; i < names.length; i++) {
                        MIDletSystemProperties.setPermission(names[i].trim(), 1);
                        System.out.println("launcher: granted " + names[i].trim());
                    }
                }
            }
        } finally {
            reader.close();
        }
    }
}
