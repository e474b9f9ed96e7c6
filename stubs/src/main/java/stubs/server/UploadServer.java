/*
 * Stands in for the operator's upload server, which cannot be had: user status, activation,
 * destination login, destination configuration, upload negotiation and the chunked keep-alive
 * socket upload, and album sync, answered from real state kept in a data folder. Plain Java SE 8.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server: one thread per connection, HTTP/1.1 with keep-alive handled here.
 * Start: {@code java -cp <classes> stubs.server.UploadServer [--port N] [--data DIR]
 * [--resources DIR]}, or the system properties {@code stubs.server.port},
 * {@code stubs.server.data}, {@code stubs.server.resources}.
 */
public class UploadServer {

    /** The key of the app's StringCipher (AES-128, CBC, PKCS7, zero IV, Base64 text). */
    private static final byte[] CIPHER_KEY = "CHANGE_ME_16BYTE".getBytes(StandardCharsets.US_ASCII);

    private final File data;
    private final File resources;
    private final UploadStore uploads;
    private final AlbumStore albums;

    public UploadServer(File data, File resources) throws IOException {
        this.data = data;
        this.resources = resources;
        data.mkdirs();
        this.uploads = new UploadStore(data);
        this.albums = new AlbumStore(data);
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("stubs.server.port", "80");
        String data = System.getProperty("stubs.server.data", "server-data");
        String res = System.getProperty("stubs.server.resources", "src/main/resources");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = args[i + 1];
            } else if (args[i].equals("--data")) {
                data = args[i + 1];
            } else if (args[i].equals("--resources")) {
                res = args[i + 1];
            } else {
                System.err.println("usage: UploadServer [--port N] [--data DIR] [--resources DIR]");
                System.exit(2);
            }
        }
        UploadServer server = new UploadServer(new File(data), new File(res));
        ServerSocket listener = new ServerSocket(Integer.parseInt(port));
        System.out.println("Upload server stand-in: port " + port + ", data folder "
                + new File(data).getAbsolutePath() + ", resources " + new File(res).getAbsolutePath());
        while (true) {
            final Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    /** Answers the requests of one connection until the client closes it. */
    void serve(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            Request req;
            while ((req = Request.read(in)) != null) {
                if ("100-continue".equalsIgnoreCase(req.header("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                Response resp = handle(req);
                if (resp == null) {
                    log(req, "connection lost in the body");
                    break;
                }
                log(req, resp.status + " " + resp.note);
                resp.write(out, req.keepAlive());
                if (!req.keepAlive()) {
                    break;
                }
            }
        } catch (IOException e) {
            // The client went away or stayed silent past the timeout.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private Response handle(Request req) throws IOException {
        String p = req.path;
        if (p.endsWith("/ugc-user-status")) {
            return userStatus();
        } else if (p.endsWith("/ugc-user-activation")) {
            return activation(req);
        } else if (p.equals("/activate")) {
            setUser("sub", "1");
            return Response.text(200, "Activated", "user activated");
        } else if (p.endsWith("/ugc-auth")) {
            return auth(req);
        } else if (p.endsWith("/ugc-config")) {
            return config(req);
        } else if (p.endsWith("/ugc-upload") && req.method.equals("GET")
                && "refused".equals(user().getProperty("billing"))) {
            return Response.text(200, "Upload: -3; Id: 0", "billing refused");
        } else if (p.endsWith("/ugc-upload") && req.method.equals("GET")) {
            return uploads.negotiate(req);
        } else if (p.endsWith("/ugc-upload") && req.method.equals("POST")) {
            return uploads.chunk(req);
        } else if (p.equals("/albumsync") && req.method.equals("POST")) {
            return albums.sync(req);
        }
        req.body();
        return Response.text(404, "Not found", "unknown path");
    }

    // ---- user status and activation (user.properties: sub, locale, roaming; billing) ----

    private synchronized Properties user() throws IOException {
        Properties p = new Properties();
        p.setProperty("sub", "0");
        p.setProperty("locale", "en_UK");
        p.setProperty("roaming", "0");
        File f = new File(data, "user.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private synchronized void setUser(String key, String value) throws IOException {
        Properties p = user();
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(new File(data, "user.properties"))) {
            p.store(out, "The phone user's state at the upload server stand-in");
        }
    }

    private Response userStatus() throws IOException {
        Properties u = user();
        String body = "Sub: " + u.getProperty("sub") + "; Locale: " + u.getProperty("locale");
        return Response.text(200, body, body).header("X-newbay-roaming", u.getProperty("roaming"));
    }

    private Response activation(Request req) throws IOException {
        Properties u = user();
        String host = req.header("host") == null ? "localhost" : req.header("host");
        String body = "1".equals(u.getProperty("sub"))
                ? "Sub: 1; ActivationURL: "
                : "Sub: " + u.getProperty("sub") + "; ActivationURL: http://" + host + "/activate";
        return Response.text(200, body, "X-newbay-sub " + req.header("x-newbay-sub") + ": " + body)
                .header("X-newbay-roaming", u.getProperty("roaming"));
    }

    // ---- destination login (accounts.txt: destinationId username password) ----

    private Response auth(Request req) throws IOException {
        String dest = req.header("x-newbay-destination-id");
        String name = req.header("x-newbay-username");
        String pw = req.header("x-newbay-password");
        boolean ok = "authtype3".equals(name) && "authtype3".equals(pw);
        String clear = decrypt(pw);
        File f = new File(data, "accounts.txt");
        if (!ok && clear != null && f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] a = line.trim().split("\\s+", 3);
                if (a.length == 3 && !a[0].startsWith("#") && a[0].equals(dest)
                        && a[1].equals(name) && a[2].equals(clear)) {
                    ok = true;
                }
            }
        }
        String body = ok ? "Auth: 1" : "Auth: -1";
        return Response.text(200, body, body + " for " + dest + "/" + name);
    }

    /** The plain password from the StringCipher text, or null if it does not decrypt. */
    static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"),
                    new IvParameterSpec(new byte[16]));
            return new String(c.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- destination configuration ----

    private Response config(Request req) throws IOException {
        String locale = req.header("x-newbay-locale");
        String country = locale != null && locale.toLowerCase().startsWith("fr") ? "FR" : "UK";
        File f = new File(data, "ugc-config_" + country + ".xml");
        if (!f.exists()) {
            f = new File(resources, "destinationConfig_" + country + ".xml");
        }
        if (!f.exists()) {
            return Response.text(500, "No configuration", "missing " + f);
        }
        Response r = new Response(200, Files.readAllBytes(f.toPath()), "text/xml; charset=UTF-8",
                "locale " + locale + " version " + req.header("x-newbay-destination-config-version")
                + ": " + f.getPath());
        return r.header("X-newbay-country", country);
    }

    static synchronized void log(Request req, String outcome) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " "
                + req.method + " " + req.path + " -> " + outcome);
        System.out.flush();
    }

    /** One HTTP request: request line, headers (names lower-case) and a body left on the stream. */
    static class Request {
        String method;
        String path;
        String version;
        final Map<String, String> headers = new HashMap<String, String>();
        InputStream in;

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 3) {
                throw new IOException("bad request line: " + line);
            }
            Request r = new Request();
            r.method = parts[0];
            int q = parts[1].indexOf('?');
            r.path = q < 0 ? parts[1] : parts[1].substring(0, q);
            if (r.path.startsWith("http://")) {
                int s = r.path.indexOf('/', 7);
                r.path = s < 0 ? "/" : r.path.substring(s);
            }
            r.version = parts[2];
            r.in = in;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) {
                    r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
                }
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                sb.append((char) b);
            }
            if (b == -1 && sb.length() == 0) {
                return null;
            }
            return sb.toString().trim();
        }

        String header(String name) {
            return headers.get(name);
        }

        int intHeader(String name, int dflt) {
            try {
                return Integer.parseInt(header(name));
            } catch (RuntimeException e) {
                return dflt;
            }
        }

        boolean chunked() {
            return "chunked".equalsIgnoreCase(header("transfer-encoding"));
        }

        boolean keepAlive() {
            String c = header("connection");
            if (version.equals("HTTP/1.0")) {
                return "keep-alive".equalsIgnoreCase(c);
            }
            return !"close".equalsIgnoreCase(c);
        }

        /** Reads the whole body; null if the connection ended before it was complete. */
        byte[] body() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (chunked()) {
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int size = Integer.parseInt(line.split(";")[0].trim(), 16);
                    if (size == 0) {
                        while ((line = readLine(in)) != null && !line.isEmpty()) {
                            // trailers
                        }
                        return buf.toByteArray();
                    }
                    if (copy(buf, size) < size) {
                        return null;
                    }
                    readLine(in);
                }
                return null;
            } else {
                int len = intHeader("content-length", 0);
                if (copy(buf, len) < len) {
                    return null;
                }
            }
            return buf.toByteArray();
        }

        /** Copies up to n body bytes to out, writing each piece as it arrives; returns the count. */
        long copy(OutputStream out, long n) throws IOException {
            byte[] b = new byte[8192];
            long done = 0;
            while (done < n) {
                int r = in.read(b, 0, (int) Math.min(b.length, n - done));
                if (r == -1) {
                    break;
                }
                out.write(b, 0, r);
                out.flush();
                done += r;
            }
            return done;
        }
    }

    /** One HTTP response; every response carries an exact-case Content-Length header. */
    static class Response {
        final int status;
        final byte[] body;
        final String note;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Response(int status, byte[] body, String type, String note) {
            this.status = status;
            this.body = body;
            this.note = note;
            headers.put("Content-Type", type);
        }

        static Response text(int status, String body, String note) {
            return new Response(status, body.getBytes(StandardCharsets.UTF_8), "text/plain", note);
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out, boolean keepAlive) throws IOException {
            StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " "
                    + (status < 300 ? "OK" : status == 404 ? "Not Found" : "Error") + "\r\n");
            sb.append("Content-Length: ").append(body.length).append("\r\n");
            for (Map.Entry<String, String> e : headers.entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }
    }
}
