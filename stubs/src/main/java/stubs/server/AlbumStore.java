/*
 * Stands in for the operator's upload server: the album sync part. The user's albums at the server
 * are <data>/albums.txt, one "id|name|status|imgcount" a line (status and imgcount may be left
 * out: public, 0); which of them the phone holds, under which local record id, is
 * <data>/phone-albums.txt, one "serverId|phoneId" a line, kept by the server.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code POST /albumsync}: applies the phone's changes (action 8 or 2: the phone holds the album
 * under local id {@code <id>}, {@code <tempid>} being the server id it was sent with; action 4: the
 * phone deleted local id {@code <id>}), then answers what the phone lacks: action 2 for each
 * server album it does not hold, action 4 (with its local id) for each album it holds that the
 * server no longer has, and an {@code <album_timestamp>}.
 */
class AlbumStore {

    private static final Pattern ALBUM = Pattern.compile("<album>(.*?)</album>", Pattern.DOTALL);

    private final File albumsFile;
    private final File phoneFile;

    AlbumStore(File data) {
        albumsFile = new File(data, "albums.txt");
        phoneFile = new File(data, "phone-albums.txt");
    }

    synchronized UploadServer.Response sync(UploadServer.Request req) throws IOException {
        byte[] raw = req.body();
        if (raw == null) {
            return null;
        }
        Map<String, String[]> albums = read(albumsFile);
        Map<String, String[]> phone = read(phoneFile);
        Map<String, String> phoneIds = new LinkedHashMap<String, String>();
        for (String[] p : phone.values()) {
            phoneIds.put(p[0], p.length > 1 ? p[1] : "");
        }
        StringBuilder note = new StringBuilder("timestamp " + req.header("x-client-timestamp") + ";");

        Matcher m = ALBUM.matcher(new String(raw, StandardCharsets.UTF_8));
        while (m.find()) {
            String action = tag(m.group(1), "action");
            String name = tag(m.group(1), "name");
            String localId = tag(m.group(1), "id");
            String tempId = tag(m.group(1), "tempid");
            if ("8".equals(action) || "2".equals(action)) {
                String serverId = albums.containsKey(tempId) ? tempId : null;
                for (Map.Entry<String, String> e : phoneIds.entrySet()) {
                    if (serverId == null && e.getValue().equals(localId)) {
                        serverId = e.getKey();
                    }
                }
                for (String[] a : albums.values()) {
                    if (serverId == null && a[1].equals(name) && !phoneIds.containsKey(a[0])) {
                        serverId = a[0];
                    }
                }
                if (serverId == null) {
                    serverId = nextId(albums);
                    albums.put(serverId, new String[] {serverId, name, "public", "0"});
                    note.append(" phone added \"").append(name).append("\" as ").append(serverId).append(";");
                }
                phoneIds.put(serverId, localId);
                note.append(" phone holds ").append(serverId).append(" as ").append(localId).append(";");
            } else if ("4".equals(action)) {
                for (Iterator<Map.Entry<String, String>> i = phoneIds.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, String> e = i.next();
                    if (e.getValue().equals(localId)) {
                        albums.remove(e.getKey());
                        i.remove();
                        note.append(" phone deleted ").append(e.getKey()).append(";");
                    }
                }
            }
        }

        StringBuilder out = new StringBuilder();
        for (String[] a : albums.values()) {
            if (!phoneIds.containsKey(a[0])) {
                out.append("<album><action>2</action><name>").append(escape(a[1])).append("</name><id>")
                        .append(escape(a[0])).append("</id><tempid>").append(escape(a[0]))
                        .append("</tempid><status>").append(escape(field(a, 2, "public")))
                        .append("</status><imgcount>").append(field(a, 3, "0")).append("</imgcount></album>\n");
                note.append(" sent add ").append(a[0]).append(";");
            }
        }
        for (Iterator<Map.Entry<String, String>> i = phoneIds.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            if (!albums.containsKey(e.getKey())) {
                out.append("<album><action>4</action><name>-</name><id>").append(escape(e.getValue()))
                        .append("</id><tempid>").append(escape(e.getKey())).append("</tempid></album>\n");
                note.append(" sent delete of phone id ").append(e.getValue()).append(";");
                i.remove();
            }
        }

        List<String> lines = new ArrayList<String>();
        for (String[] a : albums.values()) {
            lines.add(a[0] + "|" + a[1] + "|" + field(a, 2, "public") + "|" + field(a, 3, "0"));
        }
        Files.write(albumsFile.toPath(), lines, StandardCharsets.UTF_8);
        lines.clear();
        for (Map.Entry<String, String> e : phoneIds.entrySet()) {
            lines.add(e.getKey() + "|" + e.getValue());
        }
        Files.write(phoneFile.toPath(), lines, StandardCharsets.UTF_8);

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><albumsync>"
                + (out.length() > 0 ? "<blog>\n" + out + "</blog>" : "")
                + "<album_timestamp>" + System.currentTimeMillis() + "</album_timestamp></albumsync>";
        return new UploadServer.Response(200, xml.getBytes(StandardCharsets.UTF_8),
                "text/xml; charset=UTF-8", note.toString());
    }

    /** The lines of a "|" file by their first field; blank lines and "#" lines left out. */
    private static Map<String, String[]> read(File f) throws IOException {
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] a = line.trim().split("\\s*\\|\\s*");
                if (a.length >= 2 && !a[0].isEmpty() && !a[0].startsWith("#")) {
                    map.put(a[0], a);
                }
            }
        }
        return map;
    }

    private static String nextId(Map<String, String[]> albums) {
        int n = albums.size() + 1;
        while (albums.containsKey("a" + n)) {
            n++;
        }
        return "a" + n;
    }

    private static String field(String[] a, int i, String dflt) {
        return a.length > i && !a[i].isEmpty() ? a[i] : dflt;
    }

    private static String tag(String s, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(s);
        return m.find() ? unescape(m.group(1).trim()) : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
