/*
 * Part of the stand-in for the target database's front end: one client connection of the relay.
 *
 * Each client gets its own MariaDB connection, so CONNECTION_ID() and KILL QUERY refer to the
 * same session. Packets from MariaDB are copied to the client byte for byte; the only change is
 * the SSL and compression capability bits cleared in the server greeting, so the traffic stays
 * readable. Packets from the client are copied too, except COM_QUERY commands that Rewriter
 * changes.
 */
package stubs.relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClientSession {

    private static final int MAX_PAYLOAD = 0xFFFFFF;

    private static final int CLIENT_CONNECT_WITH_DB = 0x00000008;
    private static final int CLIENT_COMPRESS = 0x00000020;
    private static final int CLIENT_SSL = 0x00000800;
    private static final int CLIENT_SECURE_CONNECTION = 0x00008000;
    private static final int CLIENT_PLUGIN_AUTH_LENENC_DATA = 0x00200000;

    private static final int COM_INIT_DB = 0x02;
    private static final int COM_QUERY = 0x03;

    private static final Pattern USE_DB = Pattern.compile(
            "^\\s*USE\\s+(`(?:[^`]|``)+`|[\\w$]+)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOAD_LOCAL = Pattern.compile(
            "^\\s*(?:/\\*.*?\\*/\\s*)*LOAD\\s+(?:DATA|XML)\\s+(?:LOW_PRIORITY\\s+|CONCURRENT\\s+)?LOCAL\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Relay relay;
    private final Socket client;
    private Socket backend;

    /** Current database of the client, tracked from the handshake, COM_INIT_DB and USE. */
    private volatile String database;

    ClientSession(Relay relay, Socket client) {
        this.relay = relay;
        this.client = client;
    }

    void run() {
        try {
            backend = new Socket(relay.backendHost, relay.backendPort);
        } catch (IOException e) {
            Relay.log("cannot reach MariaDB at " + relay.backendHost + ":" + relay.backendPort + ": " + e);
            closeQuietly(client);
            return;
        }
        try {
            client.setTcpNoDelay(true);
            backend.setTcpNoDelay(true);
            InputStream fromClient = new BufferedInputStream(client.getInputStream(), 65536);
            OutputStream toClient = client.getOutputStream();
            InputStream fromBackend = backend.getInputStream();
            OutputStream toBackend = new BufferedOutputStream(backend.getOutputStream(), 65536);

            // Server greeting: clear SSL and compression in the lower capability bytes.
            Packet greeting = Packet.read(fromBackend);
            clearGreetingCapabilities(greeting.payload);
            greeting.write(toClient);
            toClient.flush();

            // Start copying the backend to the client; the rest of authentication (auth switch,
            // OK or error) flows through it, and client auth packets never carry sequence id 0.
            Thread down = new Thread(() -> copy(fromBackend, toClient), Thread.currentThread().getName() + "-down");
            down.setDaemon(true);
            down.start();

            Packet response = Packet.read(fromClient);
            database = handshakeDatabase(response.payload);
            response.write(toBackend);
            toBackend.flush();

            relayCommands(fromClient, toBackend);
        } catch (IOException ignored) {
            // client or backend went away
        } finally {
            closeQuietly(client);
            closeQuietly(backend);
        }
    }

    /**
     * Copies client packets to the backend. A packet with sequence id 0 starts a command; other
     * packets (authentication data, LOAD DATA LOCAL file contents, continuation packets of a
     * multi-packet command) pass as they are.
     */
    private void relayCommands(InputStream in, OutputStream out) throws IOException {
        boolean inContinuation = false;
        boolean loadLocalSent = false;
        boolean inFile = false;
        while (true) {
            Packet p = Packet.read(in);
            if (inFile) {
                // File contents end with an empty packet; sequence ids may wrap to 0 inside.
                p.write(out);
                inFile = p.payload.length != 0;
            } else if (inContinuation) {
                p.write(out);
                inContinuation = p.payload.length == MAX_PAYLOAD;
            } else if (p.seq != 0) {
                p.write(out);
                if (loadLocalSent && p.seq == 2) {
                    // First file packet after the server asked for the local file.
                    inFile = p.payload.length != 0;
                }
                loadLocalSent = false;
            } else {
                loadLocalSent = false;
                int command = p.payload.length > 0 ? p.payload[0] & 0xFF : -1;
                if (command == COM_QUERY) {
                    byte[] payload = p.payload;
                    if (payload.length == MAX_PAYLOAD) {
                        payload = readRest(in, payload);
                    }
                    String sql = new String(payload, 1, payload.length - 1, StandardCharsets.ISO_8859_1);
                    String rewritten = relay.rewriter.rewrite(sql, database);
                    if (rewritten != null) {
                        Relay.log("rewrote: " + shorten(sql) + "\n    into: " + shorten(rewritten));
                        sql = rewritten;
                        byte[] text = rewritten.getBytes(StandardCharsets.ISO_8859_1);
                        payload = new byte[text.length + 1];
                        payload[0] = COM_QUERY;
                        System.arraycopy(text, 0, payload, 1, text.length);
                    }
                    Packet.writePayload(out, 0, payload);
                    trackUse(sql);
                    loadLocalSent = LOAD_LOCAL.matcher(sql).find();
                } else {
                    if (command == COM_INIT_DB) {
                        database = utf8(p.payload, 1, p.payload.length - 1);
                    }
                    p.write(out);
                    inContinuation = p.payload.length == MAX_PAYLOAD;
                }
            }
            if (in.available() == 0) {
                out.flush();
            }
        }
    }

    private static byte[] readRest(InputStream in, byte[] first) throws IOException {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream(first.length * 2);
        all.write(first);
        Packet p;
        do {
            p = Packet.read(in);
            all.write(p.payload);
        } while (p.payload.length == MAX_PAYLOAD);
        return all.toByteArray();
    }

    private void trackUse(String sql) {
        Matcher m = USE_DB.matcher(sql);
        if (m.matches()) {
            String name = m.group(1);
            if (name.startsWith("`")) {
                name = name.substring(1, name.length() - 1).replace("``", "`");
            }
            database = utf8(name.getBytes(StandardCharsets.ISO_8859_1), 0, name.length());
        }
    }

    private void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[65536];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // connection closed
        } finally {
            closeQuietly(client);
            closeQuietly(backend);
        }
    }

    /** Protocol 10 greeting: version string, 4-byte id, 8 bytes of scramble, filler, capabilities. */
    private static void clearGreetingCapabilities(byte[] g) {
        if (g.length == 0 || g[0] != 10) {
            return;
        }
        int i = 1;
        while (i < g.length && g[i] != 0) {
            i++;
        }
        int capsAt = i + 1 + 4 + 8 + 1;
        if (capsAt + 1 < g.length) {
            int low = (g[capsAt] & 0xFF) | (g[capsAt + 1] & 0xFF) << 8;
            low &= ~(CLIENT_SSL | CLIENT_COMPRESS);
            g[capsAt] = (byte) low;
            g[capsAt + 1] = (byte) (low >> 8);
        }
    }

    /** Reads the database name from a protocol 41 handshake response, or null. */
    private static String handshakeDatabase(byte[] r) {
        if (r.length < 32) {
            return null;
        }
        int caps = (r[0] & 0xFF) | (r[1] & 0xFF) << 8 | (r[2] & 0xFF) << 16 | (r[3] & 0xFF) << 24;
        if ((caps & CLIENT_CONNECT_WITH_DB) == 0) {
            return null;
        }
        int i = 32;
        while (i < r.length && r[i] != 0) {
            i++;
        }
        i++;
        if (i >= r.length) {
            return null;
        }
        long authLen;
        if ((caps & CLIENT_PLUGIN_AUTH_LENENC_DATA) != 0) {
            int first = r[i] & 0xFF;
            if (first < 0xFB) {
                authLen = first;
                i += 1;
            } else if (first == 0xFC) {
                authLen = (r[i + 1] & 0xFF) | (r[i + 2] & 0xFF) << 8;
                i += 3;
            } else if (first == 0xFD) {
                authLen = (r[i + 1] & 0xFF) | (r[i + 2] & 0xFF) << 8 | (r[i + 3] & 0xFF) << 16;
                i += 4;
            } else {
                return null;
            }
        } else if ((caps & CLIENT_SECURE_CONNECTION) != 0) {
            authLen = r[i] & 0xFF;
            i += 1;
        } else {
            int start = i;
            while (i < r.length && r[i] != 0) {
                i++;
            }
            authLen = i - start + 1;
            i = start;
        }
        i += (int) authLen;
        int start = i;
        while (i < r.length && r[i] != 0) {
            i++;
        }
        return i > start ? utf8(r, start, i - start) : null;
    }

    private static String utf8(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    private static String shorten(String s) {
        String one = s.replaceAll("\\s+", " ").trim();
        return one.length() > 300 ? one.substring(0, 300) + "..." : one;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** One MySQL packet: 3-byte length, 1-byte sequence id, payload. */
    static final class Packet {
        final int seq;
        final byte[] payload;

        Packet(int seq, byte[] payload) {
            this.seq = seq;
            this.payload = payload;
        }

        static Packet read(InputStream in) throws IOException {
            byte[] header = readFully(in, 4);
            int len = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
            return new Packet(header[3] & 0xFF, readFully(in, len));
        }

        void write(OutputStream out) throws IOException {
            writeHeader(out, payload.length, seq);
            out.write(payload);
        }

        /** Writes a payload of any size, split the way the protocol splits it. */
        static void writePayload(OutputStream out, int seq, byte[] payload) throws IOException {
            int off = 0;
            while (true) {
                int len = Math.min(MAX_PAYLOAD, payload.length - off);
                writeHeader(out, len, seq);
                out.write(payload, off, len);
                off += len;
                seq = (seq + 1) & 0xFF;
                if (len < MAX_PAYLOAD) {
                    return;
                }
            }
        }

        private static void writeHeader(OutputStream out, int len, int seq) throws IOException {
            out.write(len & 0xFF);
            out.write((len >> 8) & 0xFF);
            out.write((len >> 16) & 0xFF);
            out.write(seq);
        }

        private static byte[] readFully(InputStream in, int len) throws IOException {
            byte[] b = new byte[len];
            int off = 0;
            while (off < len) {
                int n = in.read(b, off, len - off);
                if (n < 0) {
                    throw new EOFException();
                }
                off += n;
            }
            return b;
        }
    }
}
