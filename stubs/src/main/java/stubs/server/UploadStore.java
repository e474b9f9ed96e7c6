/*
 * Stands in for the operator's upload server: the upload part. It keeps every upload under way in
 * <data>/partial/ (<id>.properties, <id>.xml, <id>.media), so a resumed upload continues from
 * what really arrived, and moves a finished one to <data>/uploads/ (<id>.xml, <id>.<ext>,
 * <id>.properties).
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Upload negotiation ({@code GET …/ugc-upload}) and the chunked POSTs of the socket upload:
 * sequence 0 carries the XML document, later sequences the raw media bytes.
 */
class UploadStore {

    private final File partial;
    private final File done;
    private final Map<String, Object> locks = new HashMap<String, Object>();
    private int lastId;

    UploadStore(File data) {
        partial = new File(data, "partial");
        done = new File(data, "uploads");
        partial.mkdirs();
        done.mkdirs();
        for (File dir : new File[] {partial, done}) {
            for (String n : dir.list()) {
                if (n.endsWith(".properties")) {
                    noteId(n.substring(0, n.length() - ".properties".length()));
                }
            }
        }
    }

    private synchronized void noteId(String id) {
        try {
            lastId = Math.max(lastId, Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // not one of ours
        }
    }

    private synchronized String newId() {
        return Integer.toString(++lastId);
    }

    private synchronized Object lock(String id) {
        Object l = locks.get(id);
        if (l == null) {
            l = new Object();
            locks.put(id, l);
        }
        return l;
    }

    /** {@code GET …/ugc-upload}: answers "Upload: <bytes received>; Id: <id>". */
    UploadServer.Response negotiate(UploadServer.Request req) throws IOException {
        String id = req.header("x-newbay-upload-id");
        if (id == null || id.equals("0") || id.isEmpty()) {
            id = newId();
        }
        noteId(id);
        synchronized (lock(id)) {
            Properties meta = meta(id);
            String how = "resumed";
            if (meta == null) {
                // New, unknown or already finished: the client starts again from 0 under this id.
                meta = new Properties();
                new File(partial, id + ".xml").delete();
                new File(partial, id + ".media").delete();
                how = "new";
            }
            copyHeader(req, "x-newbay-destination-id", meta, "destination");
            copyHeader(req, "x-newbay-content-type", meta, "contentType");
            saveMeta(id, meta);
            String body = "Upload: " + received(id, meta) + "; Id: " + id;
            return UploadServer.Response.text(200, body, body + " (" + how + ", destination "
                    + meta.getProperty("destination") + ")");
        }
    }

    /**
     * One chunk POST on the kept-alive socket. Answers "Upload: N" with the bytes received so far,
     * or "Success: 1" once the whole document is in; null if the connection ended in the body.
     */
    UploadServer.Response chunk(UploadServer.Request req) throws IOException {
        String id = req.header("x-newbay-upload-id");
        int seq = req.intHeader("x-newbay-sequence", -1);
        int len = req.intHeader("content-length", -1);
        int xmlLength = req.intHeader("x-newbay-xml-length", -1);
        int imageLength = req.intHeader("x-newbay-image-length", -1);
        if (id == null || seq < 0 || len < 0 || xmlLength < 0 || imageLength < 0) {
            return refuse(req, len, 400, "missing upload headers");
        }
        synchronized (lock(id)) {
            Properties meta = meta(id);
            File xml = new File(partial, id + ".xml");
            File media = new File(partial, id + ".media");
            if (seq == 0) {
                if (len != xmlLength) {
                    return refuse(req, len, 400, "sequence 0 is " + len + " bytes, xml-length " + xmlLength);
                }
                byte[] doc = req.body();
                if (doc == null) {
                    return null;
                }
                noteId(id);
                if (meta == null) {
                    meta = new Properties();
                }
                Matcher m = Pattern.compile("<mimeType>([^<]*)</mimeType>")
                        .matcher(new String(doc, StandardCharsets.UTF_8));
                if (meta.getProperty("contentType") == null && m.find()) {
                    meta.setProperty("contentType", m.group(1).trim());
                }
                meta.setProperty("xmlLength", Integer.toString(xmlLength));
                meta.setProperty("imageLength", Integer.toString(imageLength));
                saveMeta(id, meta);
                media.delete();
                Files.write(xml.toPath(), doc);
            } else {
                if (meta == null || received(id, meta) == 0) {
                    return refuse(req, len, 409, "no XML document yet for upload " + id);
                }
                long have = media.length();
                if (imageLength != Integer.parseInt(meta.getProperty("imageLength"))
                        || have + len > imageLength) {
                    return refuse(req, len, 409, "chunk " + seq + " does not fit: have " + have
                            + " of " + meta.getProperty("imageLength") + " media bytes, got " + len);
                }
                try (OutputStream out = new FileOutputStream(media, true)) {
                    if (req.copy(out, len) < len) {
                        return null;
                    }
                }
            }
            long got = received(id, meta);
            if (got == xmlLength + imageLength) {
                String ext = extension(meta.getProperty("contentType"));
                Files.move(xml.toPath(), new File(done, id + ".xml").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                if (media.exists() || imageLength == 0) {
                    media.createNewFile();
                    Files.move(media.toPath(), new File(done, id + "." + ext).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(new File(partial, id + ".properties").toPath(),
                        new File(done, id + ".properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
                return UploadServer.Response.text(200, "Success: 1", "seq " + seq + ", upload " + id
                        + " complete: uploads/" + id + ".xml + uploads/" + id + "." + ext + " (" + imageLength
                        + " bytes)");
            }
            return UploadServer.Response.text(200, "Upload: " + got, "seq " + seq + ", upload " + id
                    + ": Upload: " + got + " of " + (xmlLength + imageLength));
        }
    }

    /** Bytes of the document received: the XML (whole or nothing) and the media after it. */
    private long received(String id, Properties meta) {
        File xml = new File(partial, id + ".xml");
        String xmlLength = meta.getProperty("xmlLength");
        if (xmlLength == null || !xml.exists() || xml.length() != Long.parseLong(xmlLength)) {
            return 0;
        }
        return xml.length() + new File(partial, id + ".media").length();
    }

    private UploadServer.Response refuse(UploadServer.Request req, int len, int status, String why)
            throws IOException {
        if (len > 0 && req.copy(new OutputStream() {
            public void write(int b) {
            }
        }, len) < len) {
            return null;
        }
        return UploadServer.Response.text(status, "Error: " + why, why);
    }

    private Properties meta(String id) throws IOException {
        File f = new File(partial, id + ".properties");
        if (!f.exists()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private void saveMeta(String id, Properties meta) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(partial, id + ".properties"))) {
            meta.store(out, "Upload " + id);
        }
    }

    private static void copyHeader(UploadServer.Request req, String name, Properties meta, String key) {
        if (req.header(name) != null) {
            meta.setProperty(key, req.header(name));
        }
    }

    private static String extension(String type) {
        if ("image/jpeg".equals(type)) {
            return "jpg";
        } else if ("video/mp4".equals(type)) {
            return "mp4";
        } else if ("video/3gpp".equals(type)) {
            return "3gp";
        } else if (type != null && type.startsWith("image/")) {
            return type.substring(6);
        }
        return "bin";
    }
}
