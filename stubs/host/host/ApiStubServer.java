/*
 * Stand-in for the peldato web API, which can't be reached from here. A small HTTP server on
 * 127.0.0.1 that answers login, motd, gallerylist and upload the way the app calls them: it checks
 * its own accounts (a properties file such as stubs/host/accounts.properties), hands out
 * sessions, lists each account's galleries and stores uploaded pictures in a folder of its own,
 * as <folder>/<account>/<gallery id or "none">/<new name>. Used by the tests and the start
 * command; nothing of it ships in the app.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

public class ApiStubServer {
    /** the login status code of a good log-in, as the app expects it */
    static final String LOGIN_OK = "801";
    static final String LOGIN_REFUSED = "802";

    private final HttpServer mServer;
    private final Properties mAccounts;
    private final File mUploadDir;
    /** session id to account name */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private volatile String mMotdText, mMotdUrl;
    private volatile long mMotdTime;

    public ApiStubServer(Properties accounts, File uploadDir) throws IOException {
        mAccounts = accounts;
        mUploadDir = uploadDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    /** Loads the accounts from a properties file. */
    public static Properties loadAccounts(File file) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            accounts.load(in);
        }
        return accounts;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Sets the message of the day (time in Unix seconds); a null text sends none. */
    public void setMotd(String text, long time, String url) {
        mMotdText = text;
        mMotdTime = time;
        mMotdUrl = url;
    }

    /** Checks the pair against the accounts; returns a new session id, or null if refused. */
    public String login(String name, String password) {
        String expected = name == null || name.isEmpty() ? null : mAccounts.getProperty(name + ".password");
        if (expected == null || !expected.equals(password)) {
            return null;
        }
        String session = UUID.randomUUID().toString();
        mSessions.put(session, name);
        return session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><peldato>");
        int httpStatus = 200;
        if (path.equals("login")) {
            String session = login(query.get("name"), query.get("password"));
            if (session == null) {
                xml.append("<status code=\"" + LOGIN_REFUSED + "\">Wrong account or password</status>");
            } else {
                xml.append("<status code=\"" + LOGIN_OK + "\">OK</status>");
                xml.append("<login user=\"").append(escape(query.get("name"))).append("\" session=\"").append(session).append("\"/>");
                appendMotd(xml);
            }
        } else if (path.equals("motd")) {
            appendMotd(xml);
        } else if (path.equals("gallerylist")) {
            String account = mSessions.get(String.valueOf(query.get("session")));
            if (account == null) {
                httpStatus = 403;
                xml.append("<status code=\"403\">Unknown session</status>");
            } else {
                xml.append("<galleries>");
                for (Map.Entry<String, String> gallery : galleries(account).entrySet()) {
                    xml.append("<gallery id=\"").append(escape(gallery.getKey())).append("\" name=\"").append(escape(gallery.getValue())).append("\"/>");
                }
                xml.append("</galleries>");
            }
        } else if (path.equals("upload") && exchange.getRequestMethod().equals("POST")) {
            upload(exchange, xml);
        } else {
            httpStatus = 404;
        }
        byte[] body = xml.append("</peldato>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(httpStatus, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the multipart form (session, img0, gallery) and stores the picture. */
    private void upload(HttpExchange exchange, StringBuilder xml) throws IOException {
        String boundary = MediaType.get(exchange.getRequestHeaders().getFirst("Content-Type")).parameter("boundary");
        Map<String, String> fields = new HashMap<>();
        String oldName = null;
        File received = File.createTempFile("upload", null);
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = dispositionParameter(disposition, "name");
                if ("img0".equals(name)) {
                    oldName = dispositionParameter(disposition, "filename");
                    Files.write(received.toPath(), part.body().readByteArray());
                } else {
                    fields.put(name, part.body().readUtf8());
                }
            }
        }
        try {
            String account = mSessions.get(String.valueOf(fields.get("session")));
            String gallery = fields.get("gallery");
            String type = imageType(received);
            if (account == null) {
                xml.append("<status code=\"401\">Session expired</status>");
            } else if (gallery != null && !galleries(account).containsKey(gallery)) {
                xml.append("<status code=\"404\">Unknown gallery</status>");
            } else if (oldName == null || type == null) {
                xml.append("<status code=\"415\">No picture received</status>");
            } else {
                File folder = new File(mUploadDir, account + File.separator + (gallery == null ? "none" : gallery));
                folder.mkdirs();
                String newName = UUID.randomUUID() + "." + type;
                File stored = new File(folder, newName);
                Files.copy(received.toPath(), stored.toPath());
                BufferedImage image = ImageIO.read(stored);
                xml.append("<status code=\"200\">OK</status><images><image newname=\"").append(newName)
                        .append("\" oldname=\"").append(escape(oldName))
                        .append("\" res=\"").append(image.getWidth()).append("x").append(image.getHeight())
                        .append("\" type=\"").append(type).append("\"/></images>");
            }
        } finally {
            received.delete();
        }
    }

    private void appendMotd(StringBuilder xml) {
        String text = mMotdText;
        if (text != null) {
            xml.append("<motd text=\"").append(escape(text)).append("\" time=\"").append(mMotdTime)
                    .append("\" url=\"").append(escape(mMotdUrl == null ? "" : mMotdUrl)).append("\"/>");
        }
    }

    /** The account's galleries, id to name, in the order of the accounts file. */
    private Map<String, String> galleries(String account) {
        Map<String, String> galleries = new LinkedHashMap<>();
        for (String entry : mAccounts.getProperty(account + ".galleries", "").split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                galleries.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
            }
        }
        return galleries;
    }

    /** The format name of a decodable picture (jpeg, png, ...), or null. */
    private static String imageType(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            return readers.hasNext() ? readers.next().getFormatName().toLowerCase() : null;
        }
    }

    private static String dispositionParameter(String disposition, String parameter) {
        if (disposition == null) {
            return null;
        }
        for (String piece : disposition.split(";")) {
            String[] pair = piece.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(parameter)) {
                return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
