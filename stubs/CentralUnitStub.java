// CentralUnitStub: a stand-in for the home-automation central unit (the hardware device), for
// trying and testing the program's Ethernet (plain or encrypted "uSSL") and serial paths without
// the device. It answers the protocol as the program's client code implements it
// (communication.Communication, EthPortCommunication, CommPortCommunication, gui.SwitchWidget,
// resources.*, misc.JCrypto). Self-contained: JDK only, none of the program's classes.
//
// Run:  java stubs/CentralUnitStub.java [--host 127.0.0.1] [--port 1024] [--password 1024]
//                                       [--serial] [--charset Cp1250] [id=value ...]
// Prints "listening on host:port" once it listens (--port 0 picks a free port), then serves
// clients one after another until killed. Log lines go to stderr, prefixed "[stub]".
// Serial mode: link a pseudo-terminal to it, e.g.
//   socat pty,raw,echo=0,link=/tmp/ttyS80 tcp:127.0.0.1:PORT

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

public class CentralUnitStub {
    static String host = "127.0.0.1", password = "1024";
    static int port = 1024;
    static boolean serial = false;
    static Charset cs = Charset.forName("Cp1250");          // Cp1251 when the client runs in Russian
    static final Map<String, String> states = new LinkedHashMap<>(); // id -> state text, kept across clients

    static final Pattern PREFIX = Pattern.compile("^@[0-9]*:");
    static final Pattern QUERY = Pattern.compile("system C '(.*)' ?\\?\\s*");
    static final Pattern ACTION = Pattern.compile("system C '(.*)' (.*)");
    static final Pattern RGBW_ARG = Pattern.compile("([0-9]+) 0");
    static final Pattern INT = Pattern.compile("-?[0-9]{1,10}");

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--host": host = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--password": password = args[++i]; break;
                case "--charset": cs = Charset.forName(args[++i]); break;
                case "--serial": serial = true; break;
                default:
                    int eq = a.indexOf('=');
                    if (a.startsWith("--") || eq <= 0) {
                        System.err.println("usage: java stubs/CentralUnitStub.java [--host H] [--port P] "
                                + "[--password PW] [--serial] [--charset CS] [id=value ...]");
                        System.exit(2);
                    }
                    states.put(a.substring(0, eq), a.substring(eq + 1));
            }
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        System.out.println("listening on " + host + ":" + server.getLocalPort());
        System.out.flush();
        log("mode " + (serial ? "serial" : "ethernet") + ", states " + states);
        while (true) {
            try (Socket s = server.accept()) {
                log("client connected from " + s.getRemoteSocketAddress());
                new Session(s).run();
                log("client closed the connection");
            } catch (IOException e) {
                log("session ended: " + e);
            }
        }
    }

    static void log(String s) { System.err.println("[stub] " + s); }

    /** One client connection: handshake (Ethernet only), then the command loop. */
    static class Session {
        enum St { HELLO, RSA, KEY, LOGIN, READY }
        final Socket sock; final InputStream in; final OutputStream out;
        final Deque<String> queue = new ArrayDeque<>();     // replies handed out by "get"
        final byte[] md5 = Crypto.md5(password.getBytes()); // the client hashes String.getBytes()
        byte[] pending = new byte[0];
        byte[] rc4Key = null;                                // set once uSSL is negotiated
        Crypto.Rsa rsa;
        St st;

        Session(Socket s) throws IOException {
            sock = s; in = s.getInputStream(); out = s.getOutputStream();
            s.setTcpNoDelay(true);
        }

        void run() throws IOException {
            st = serial ? St.READY : St.HELLO;
            if (!serial) send("Central unit stand-in", false);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                byte[] p = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(buf, 0, p, pending.length, n);
                pending = p;
                process();
            }
        }

        /** Consumes as many whole messages from pending as the current state allows. */
        void process() throws IOException {
            while (pending.length > 0) {
                if (st == St.KEY) {                     // 32-byte RSA ciphertext + "\n\0"
                    if (pending.length < 34) return;
                    byte[] c = take(34);
                    rc4Key = rsa.decrypt(Arrays.copyOf(c, 32));
                    log("<- [RSA ciphertext, 34 bytes] -> RC4 key " + hex(rc4Key));
                    send("Password", false);            // sent in clear, then RC4 from here on
                    st = St.LOGIN;
                } else if (st == St.LOGIN || (st == St.READY && !serial && isLoginCopy())) {
                    if (pending.length < 18) return;    // 16 MD5 bytes + "\n\0", by length
                    login(take(18));
                } else if (st == St.READY && rc4Key != null) {
                    command(takeEncrypted());
                } else {
                    String m = takeText(!serial);      // serial: wait for the terminator
                    if (m == null) return;
                    if (m.isEmpty()) continue;
                    if (st == St.READY) command(m); else handshake(m);
                }
            }
        }

        void handshake(String m) throws IOException {
            log("<- " + m);
            if (st == St.HELLO && m.equals("uSSL")) { send("uSSL OK", false); st = St.RSA; }
            else if (st == St.HELLO && m.equals("plain")) { send("NO uSSL", false); st = St.LOGIN; }
            else if (st == St.RSA && m.equals("RSA_REQ")) {
                if (rsa == null) rsa = new Crypto.Rsa();
                byte[] f = new byte[68];
                f[0] = 0x13; f[1] = 0x37; f[66] = 0x13; f[67] = 0x37;
                System.arraycopy(Crypto.be32(rsa.n), 0, f, 2, 32);
                System.arraycopy(Crypto.be32(Crypto.Rsa.E), 0, f, 34, 32);
                write(f);
                log("-> [RSA frame, 68 bytes] n=" + rsa.n.toString(16) + " e=65537");
            } else if (st == St.RSA && m.equals("RSA_OK")) st = St.KEY;
            else send("UNKNOWN", false);
        }

        void login(byte[] msg) throws IOException {
            byte[] h = Arrays.copyOf(msg, 16);
            if (rc4Key != null) Crypto.rc4(rc4Key, h, 16);  // only the 16 hash bytes are RC4'd
            boolean ok = Arrays.equals(h, md5) && msg[16] == '\n' && msg[17] == 0;
            log("<- [login, 18 bytes] md5=" + hex(h));
            send(ok ? "LOGIN OK" : "LOGIN FAILED", rc4Key != null);
            if (ok) st = St.READY;                          // after a failure the client may retry
        }

        /** A repeated login (AuthorizeConnection may send it twice) after LOGIN OK. */
        boolean isLoginCopy() {
            if (pending.length < 18 || pending[16] != '\n' || pending[17] != 0) return false;
            byte[] h = Arrays.copyOf(pending, 16);
            if (rc4Key != null) Crypto.rc4(rc4Key, h, 16);
            return Arrays.equals(h, md5);
        }

        void command(String m) throws IOException {
            log("<- " + m);
            String body = PREFIX.matcher(m).replaceFirst("");
            Matcher q;
            if (body.equals("ping")) {
                send("~00000000:pong", rc4Key != null);
            } else if (body.equals("get")) {
                send(queue.isEmpty() ? "EMPTY" : queue.poll(), rc4Key != null); // <= 10 chars: "no state"
            } else if ((q = QUERY.matcher(body)).matches()) {
                String id = q.group(1), v = states.get(id);
                queue.add(v == null ? "Nieznany obiekt" : "~00000000:" + id + " " + v);
                log("   queued: " + queue.peekLast());
                ack();
            } else if ((q = ACTION.matcher(body)).matches()) {
                String id = q.group(1), arg = q.group(2).trim();
                if (!arg.isEmpty() && !arg.equals("---")) {   // "---": the client knew no state yet
                    states.put(id, toState(arg, states.get(id)));
                    log("   state " + id + " = " + states.get(id));
                }
                ack();
            } else if (body.equals("system L") || body.startsWith("system L ")) {
                ack();
            } else if (!serial) {
                send(body.startsWith("...") ? "BYE" : "UNKNOWN", rc4Key != null); // harmless
            }
        }

        /** Serial mode never reads CMD OK (only SwitchWidget.readOK with type 1 does). */
        void ack() throws IOException { if (!serial) send("CMD OK", rc4Key != null); }

        /**
         * Maps an action argument to the state text a later query returns, i.e. what the client's
         * update(String) parsers expect: most arguments are stored as they are (Output/Blind
         * "1"/"0"/"2", Dimmer and AnalogOutput packed numbers); the exceptions are below.
         */
        static String toState(String arg, String prev) {
            Matcher m = RGBW_ARG.matcher(arg);
            if (m.matches()) {             // RGBW "1 0" on, "0 0" off, "<packed> 0" colour
                long n = Long.parseLong(m.group(1));
                long p = prev != null && INT.matcher(prev).matches() ? Long.parseLong(prev) : 0x3F3F3F;
                if (n == 1) return "" + ((p | 0x404040) & 0x7FFFFFFFL);
                if (n == 0) return "" + (p & ~0x40404040L & 0x7FFFFFFFL);
                return "" + ((n >> 8) & 0x7FFFFFFFL);     // the client sends colour << 8 | op 7
            }
            if (arg.matches(".*\\s.*")) return arg.split("\\s+")[0]; // Partition "1  <code>" -> "1"
            if (INT.matcher(arg).matches()) {
                long n = Long.parseLong(arg);
                if (n > 0xFFFF || (n & 0xFF) == 0xFF) {   // Thermostat: (temp*10) << 8 | mode
                    int p = prev != null && INT.matcher(prev).matches() ? (int) Long.parseLong(prev) : 0;
                    int mode = (int) (n & 0xFF);
                    short t = (short) ((n >> 8) & 0xFFFF);
                    int temp = t == 0x7FFF ? (short) (p >> 16) : t;   // 0x7FFF: keep temperature
                    int act = mode == 0xFF ? (p >> 8) & 0xFF : (mode == 0 ? 0 : 1);
                    int on = mode == 0xFF ? p & 0xFF : (mode == 0 ? 0 : 1);
                    return "" + ((temp << 16) | (act << 8) | on); // reply: temp<<16 | active<<8 | on
                }
            }
            return arg;
        }

        /** Plain text: up to the first 0 or newline; an unterminated rest only if tail is true. */
        String takeText(boolean tail) {
            int i = 0;
            while (i < pending.length && pending[i] != 0 && pending[i] != '\n') i++;
            if (i == pending.length && !tail) return null;
            String s = new String(pending, 0, i, cs).replaceAll("\r+$", "");
            int end = Math.min(i + 1, pending.length);
            // "plain\n\0": a newline right before a 0 is one terminator; not after RSA_OK, whose
            // "\n" is directly followed by the ciphertext (which may start with a 0 byte).
            if (end < pending.length && pending[i] == '\n' && pending[end] == 0 && !s.equals("RSA_OK")) end++;
            take(end);
            return s;
        }

        /** uSSL: each message is RC4'd from a fresh key schedule, its 0 terminator included. */
        String takeEncrypted() {
            byte[] d = pending.clone();
            Crypto.rc4(rc4Key, d, d.length);
            int i = 0;
            while (i < d.length && d[i] != 0) i++;
            take(Math.min(i + 1, d.length));
            return new String(d, 0, i, cs).replaceAll("[\r\n]+$", "");
        }

        byte[] take(int n) {
            byte[] r = Arrays.copyOf(pending, n);
            pending = Arrays.copyOfRange(pending, n, pending.length);
            return r;
        }

        /** One reply = one write: text + 0, the whole of it RC4'd when encrypted (as the client does). */
        void send(String text, boolean encrypt) throws IOException {
            byte[] t = text.getBytes(cs);
            byte[] b = Arrays.copyOf(t, t.length + 1);
            if (encrypt) Crypto.rc4(rc4Key, b, b.length);
            write(b);
            log("-> " + text + (encrypt ? "  [rc4]" : ""));
        }

        void write(byte[] b) throws IOException { out.write(b); out.flush(); }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** RC4, MD5 and textbook RSA as misc.JCrypto in the program uses them. */
    static class Crypto {
        static void rc4(byte[] key, byte[] data, int len) {  // fresh key schedule on every call
            int[] s = new int[256];
            for (int i = 0; i < 256; i++) s[i] = i;
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
                int t = s[i]; s[i] = s[j]; s[j] = t;
            }
            for (int n = 0, i = 0, j = 0; n < len; n++) {
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                int t = s[i]; s[i] = s[j]; s[j] = t;
                data[n] ^= s[(s[i] + s[j]) & 0xff];
            }
        }

        static byte[] md5(byte[] in) {
            try { return MessageDigest.getInstance("MD5").digest(in); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }

        /** Big-endian, left-padded to 32 bytes. */
        static byte[] be32(BigInteger v) {
            byte[] b = v.toByteArray(), r = new byte[32];
            int n = Math.min(b.length, 32);
            System.arraycopy(b, b.length - n, r, 32 - n, n);
            return r;
        }

        /** A fresh 256-bit key pair: two 128-bit probable primes, e = 65537. */
        static class Rsa {
            static final BigInteger E = BigInteger.valueOf(65537);
            final BigInteger n, d;

            Rsa() {
                SecureRandom rnd = new SecureRandom();
                BigInteger p, q, phi;
                do {
                    p = BigInteger.probablePrime(128, rnd);
                    q = BigInteger.probablePrime(128, rnd);
                    phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
                } while (p.equals(q) || p.multiply(q).bitLength() != 256 || !E.gcd(phi).equals(BigInteger.ONE));
                n = p.multiply(q);
                d = E.modInverse(phi);
            }

            byte[] decrypt(byte[] c) { return be32(new BigInteger(1, c).modPow(d, n)); }
        }
    }
}
