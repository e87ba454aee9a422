// Stand-in for the game's server (stubs/, see README): a small HTTP server on 127.0.0.1 serving a
// folder of game versions, each a folder game<version without dots>/ with its version.json.
// It answers the version check from the newest version there, serves that version's zip (a
// game<...>.zip file in the folder, else one built from the version's folder), its files for the
// CDN address, and records the version checks and error reports it gets. It reads the request line
// itself: the app sends raw JSON in the query, which stricter servers refuse.
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer implements Closeable {
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([0-9.]+)\"");

    /** The folder of game versions. */
    public volatile File versions;
    /** What the version check answers as update and hot_update. */
    public volatile int update = 1;
    public volatile int hotUpdate = 1;
    /** Bytes of a zip sent before it stops sending: then it closes (or, with zipStall, holds) the connection; -1 sends all. */
    public volatile long zipCut = -1;
    public volatile boolean zipStall;
    /** When set, the version check answers this text instead. */
    public volatile String checkReply;
    /** The req JSON of each version check, and of each error report. */
    public final List<String> checks = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket socket;
    private final String base;

    public GameServer(File versions, int port) throws IOException {
        this.versions = versions;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        base = "http://127.0.0.1:" + socket.getLocalPort();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** The newest version in the folder, as "1.0.1", or null. */
    public String newestVersion() throws IOException {
        String newest = null;
        File[] folders = versions.listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File json = new File(folder, "version.json");
            if (!json.isFile()) {
                continue;
            }
            Matcher m = VERSION.matcher(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
            if (m.find() && (newest == null || compare(m.group(1), newest) > 0)) {
                newest = m.group(1);
            }
        }
        return newest;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void handle(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String line = readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers: not needed
            }
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            OutputStream out = s.getOutputStream();
            if (path.endsWith("/checkVersion.php")) {
                checks.add(req(query));
                if (checkReply != null) {
                    send(out, 200, checkReply);
                    return;
                }
                String version = newestVersion();
                String zip = "game" + version.replace(".", "") + ".zip";
                send(out, 200, "{\"code\":0,\"data\":{\"version\":\"" + version + "\",\"appresUrl\":\"" + base + "/zip/" + zip
                        + "\",\"zipname\":\"" + zip + "\",\"cdn_url\":\"" + base + "/cdn/\",\"update\":" + update
                        + ",\"hot_update\":" + hotUpdate + "}}");
            } else if (path.endsWith("/downloaderror.php")) {
                errors.add(req(query));
                send(out, 200, "{\"code\":0}");
            } else if (path.startsWith("/zip/") && path.endsWith(".zip")) {
                sendZip(s, out, path.substring(5));
            } else if (path.startsWith("/cdn/") && !path.contains("..") && new File(versions, path.substring(5)).isFile()) {
                send(out, 200, Files.readAllBytes(new File(versions, path.substring(5)).toPath()));
            } else {
                send(out, 404, "{\"code\":404}");
            }
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String req(String query) throws IOException {
        int start = query.indexOf("req=") + 4;
        int end = query.lastIndexOf("&demo=");
        String req = query.substring(start, end < start ? query.length() : end);
        return req.contains("%") ? URLDecoder.decode(req, "UTF-8") : req;
    }

    private void sendZip(Socket s, OutputStream out, String name) throws IOException, InterruptedException {
        File ready = new File(versions, name);
        File folder = new File(versions, name.substring(0, name.length() - 4));
        if (!ready.isFile() && !folder.isDirectory()) {
            send(out, 404, "{\"code\":404}");
            return;
        }
        byte[] zip = ready.isFile() ? Files.readAllBytes(ready.toPath()) : zip(folder);
        sendHead(out, 200, zip.length);
        int length = zipCut < 0 ? zip.length : (int) Math.min(zipCut, zip.length);
        out.write(zip, 0, length);
        out.flush();
        if (length < zip.length && zipStall) {
            // hold the connection until the client closes it
            s.setSoTimeout(60000);
            while (s.getInputStream().read() != -1) {
                Thread.sleep(10);
            }
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void send(OutputStream out, int status, String json) throws IOException {
        send(out, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int status, byte[] body) throws IOException {
        sendHead(out, status, body.length);
        out.write(body);
    }

    private static void sendHead(OutputStream out, int status, long length) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** One line of the request, read as UTF-8 bytes up to CRLF. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}
