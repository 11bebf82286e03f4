/*
 * Stand-in for the band's media host, which can't be had here. It serves the playlist's remote tracks
 * (/audio/<name>.wav from stubs/media), an endless live stream (/live: a generated 8 kHz 8-bit mono tone
 * paced at real time) and that stream's SHOUTCAST v1 status (/7.html) computed from its own state.
 * /html answers an HTML page; anything else is 404. Listens on localhost, port 8765 (system property
 * mediahost.port). Standalone: java stubs/java/mediahost/MediaHost.java [port]
 */
package mediahost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class MediaHost {
    static final int SAMPLE_RATE = 8000;           // 8-bit mono: one byte a sample
    static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String[] TITLES = { "Laguun Guband - Ridge Song", "Laguun Guband - Harbour Lights", "Laguun Guband - Low Tide" };
    static final int[] TONES = { 440, 330, 392 };

    private static ServerSocket server;
    private static int current, peak;
    private static final Set<String> unique = new HashSet<String>();

    public static synchronized void start(int port) {
        if (server != null) return;
        final ServerSocket ss;
        try {
            ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return;   // already served: each Robolectric sandbox of a test run loads its own copy of this class
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = ss;
        daemon(new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        daemon(new Runnable() { public void run() { serve(ss, s); } });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    public static synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException e) { }
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mediahost.port", 8765));
        System.out.println("MediaHost listening on localhost:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "MediaHost");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(ServerSocket ss, Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String h = request[0]; h != null && !h.isEmpty(); h = in.readLine()) { }   // skip the headers
            String path = request.length > 1 ? request[1] : "";
            File f = new File("stubs/media", path.substring(Math.min(7, path.length())));
            OutputStream out = s.getOutputStream();
            if (path.matches("/audio/[\\w-]+\\.wav") && f.isFile()) {
                byte[] data = new byte[(int) f.length()];
                FileInputStream fin = new FileInputStream(f);
                try { for (int n = 0; n < data.length; ) n += fin.read(data, n, data.length - n); } finally { fin.close(); }
                respond(out, "200 OK", "audio/wav", data);
            } else if (path.equals("/live")) {
                live(ss, s, out);
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/html")) {
                respond(out, "200 OK", "text/html", "<html><body><h1>Laguun Guband</h1><p>Not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static synchronized String status() {
        return current + "," + (server != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + unique.size() + ","
                + BITRATE + "," + TITLES[titleIndex()];
    }

    private static int titleIndex() {
        return (int) (System.currentTimeMillis() / 60000 % TITLES.length);
    }

    /** Plays a tone per title at real time until the client leaves or the host stops. */
    private static void live(ServerSocket ss, Socket s, OutputStream out) throws IOException {
        synchronized (MediaHost.class) {
            current++;
            peak = Math.max(peak, current);
            unique.add(s.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + BITRATE + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader(0x7FFFF000));
            long started = System.currentTimeMillis(), sent = 0;
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            while (!ss.isClosed()) {
                int tone = TONES[titleIndex()];
                for (int i = 0; i < chunk.length; i++, sent++) {
                    chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * tone * sent / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                long wait = started + sent * 1000 / SAMPLE_RATE - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            // ends the stream
        } finally {
            synchronized (MediaHost.class) {
                current--;
            }
        }
    }

    private static byte[] wavHeader(int dataSize) {
        byte[] h = "RIFF....WAVEfmt ....,,..,,,,,,,,....data....".getBytes(StandardCharsets.ISO_8859_1);
        putInt(h, 4, 36 + dataSize);
        putInt(h, 16, 16);
        putInt(h, 20, 1 | 1 << 16);                // PCM, mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE);                // byte rate
        putInt(h, 32, 1 | 8 << 16);                // block align 1, 8 bits a sample
        putInt(h, 40, dataSize);
        return h;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
