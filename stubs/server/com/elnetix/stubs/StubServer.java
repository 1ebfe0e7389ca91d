/*
 * Stand-in for the app's outside services (NetEase / QQ / Kugou / Bilibili / Kuwo music APIs and
 * their stream and cover hosts, the remote config + update APK host, Baidu speech, script-source
 * hosts). One loopback server that the app's JVM uses as its HTTP and HTTPS proxy: a plain proxy
 * request is answered by its host and path (Services), a CONNECT is answered by ending TLS here with
 * a certificate for the served hosts (made with keytool at first start under target/stub-tls, not
 * committed) and reading the HTTP request inside the tunnel. Answers come from stubs/catalog.json.
 *
 * Start: java -cp target/test-classes com.elnetix.stubs.StubServer [port]  (prints the JVM settings)
 * In-process: StubServer.useAsProxy() starts it once and sets those settings in this JVM.
 */
package com.elnetix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
    private StubServer() {}

    /** What vop.baidu.com "recognises" in any non-silent audio (settable; -Dstub.asr.phrase). */
    public static volatile String asrPhrase = System.getProperty("stub.asr.phrase", "晚风信笺");

    static final String PASS = "changeit";
    /** Hosts the TLS certificate names (every https host the callers or the answers use). */
    static final String[] HOSTS = {
            "music.163.com", "*.music.126.net", "y.qq.com", "c.y.qq.com", "u.y.qq.com", "y.gtimg.cn",
            "*.kugou.com", "api.kfjie.me", "api.bilibili.com", "www.bilibili.com", "*.bilivideo.com",
            "*.hdslb.com", "*.kuwo.cn", "remote-config.example", "aip.baidubce.com", "vop.baidu.com",
            "scripts.example" };

    private static ServerSocket server;
    private static SSLContext tls;
    private static File trustStore;
    private static File root;
    static Catalog catalog;
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-conn");
        t.setDaemon(true);
        return t;
    });

    /** Starts the server once (port from -Dstub.port, else any free one); returns its port. */
    public static synchronized int start() {
        if (server != null) return server.getLocalPort();
        try {
            root = findRoot();
            catalog = Catalog.load(new File(root, "stubs/catalog.json"));
            tls = serverTls(new File(root, "target/stub-tls"));
            final ServerSocket ss = new ServerSocket(Integer.getInteger("stub.port", 0), 64,
                    InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        POOL.execute(() -> serve(s));
                    } catch (IOException e) {
                        if (ss.isClosed()) return;
                    }
                }
            }, "stub-server");
            t.setDaemon(true);
            t.start();
            server = ss;
            return ss.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public static Catalog catalog() { start(); return catalog; }

    public static File trustStore() { start(); return trustStore; }

    static File root() { return root; }

    /** The settings that point a JVM at the server, as name → value. */
    public static Map<String, String> settings() {
        String p = String.valueOf(start());
        Map<String, String> m = new LinkedHashMap<>();
        m.put("http.proxyHost", "127.0.0.1");
        m.put("http.proxyPort", p);
        m.put("https.proxyHost", "127.0.0.1");
        m.put("https.proxyPort", p);
        m.put("http.nonProxyHosts", "localhost|127.*|[::1]");
        m.put("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        m.put("javax.net.ssl.trustStorePassword", PASS);
        m.put("javax.net.ssl.trustStoreType", "PKCS12");
        return m;
    }

    /**
     * Starts the server and points this JVM at it: the settings() as system properties, plus the
     * default SSLContext / HttpsURLConnection factory rebuilt from the trust store in case the JVM
     * made its default one before the trustStore property was set.
     */
    public static synchronized int useAsProxy() {
        // Robolectric's Conscrypt provider (its default ConscryptMode ON) makes the JDK's own TLS
        // classes fail to initialise for the rest of the JVM, so the proxy's HTTPS would never work.
        if (java.security.Security.getProvider("Conscrypt") != null) {
            throw new IllegalStateException("run with Robolectric conscryptMode=OFF (robolectric.properties,"
                    + " @ConscryptMode(OFF) or -Drobolectric.conscryptMode=OFF): Conscrypt breaks the JDK's TLS");
        }
        int p = start();
        for (Map.Entry<String, String> e : settings().entrySet()) System.setProperty(e.getKey(), e.getValue());
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(load(trustStore));
            SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
            c.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(c);
            HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("trust store: " + e, e);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("stub.port", args.length > 0 ? args[0] : System.getProperty("stub.port", "8899"));
        int p = start();
        System.out.println("stub server on 127.0.0.1:" + p + " (catalogue " + new File(root, "stubs/catalog.json") + ")");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : settings().entrySet()) sb.append(" -D").append(e.getKey()).append('=').append(e.getValue());
        System.out.println("app JVM settings:" + sb);
        Thread.currentThread().join();
    }

    // ---------- connections ----------

    /** One request per connection (answers say Connection: close); CONNECT opens a TLS tunnel. */
    private static void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            String head = readHead(sock.getInputStream());
            if (head == null) return;
            String[] rl = head.split("\r\n", 2)[0].split(" ");
            if ("CONNECT".equals(rl[0])) {
                String host = rl[1].replaceFirst(":\\d+$", "");
                sock.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                sock.getOutputStream().flush();
                try (SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(sock, null, sock.getPort(), true)) {
                    t.setUseClientMode(false);
                    String inner = readHead(t.getInputStream());
                    if (inner != null) exchange(inner, host, t.getInputStream(), t.getOutputStream());
                }
                return;
            }
            exchange(head, null, sock.getInputStream(), sock.getOutputStream());
        } catch (Exception ignored) {
            // the client went away or the handshake failed; nothing to answer
        }
    }

    /** Request line + headers up to the blank line, read byte by byte (no read-ahead before TLS). */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, last = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a || (last & 0xffff) == 0x0a0a) break;
        }
        String s = b.toString("UTF-8").trim();
        return s.length() == 0 ? null : s;
    }

    private static void exchange(String head, String tunnelHost, InputStream in, OutputStream out) throws IOException {
        Req r = new Req();
        String[] lines = head.split("\r?\n");
        String[] rl = lines[0].split(" ");
        r.method = rl[0];
        String target = rl.length > 1 ? rl[1] : "/";
        for (int i = 1; i < lines.length; i++) {
            int k = lines[i].indexOf(':');
            if (k > 0) r.headers.put(lines[i].substring(0, k).trim().toLowerCase(Locale.ROOT), lines[i].substring(k + 1).trim());
        }
        String host = tunnelHost;
        int sch = target.indexOf("://");
        if (sch > 0 && sch < 6) {
            String rest = target.substring(sch + 3);
            int sl = rest.indexOf('/');
            host = sl < 0 ? rest : rest.substring(0, sl);
            target = sl < 0 ? "/" : rest.substring(sl);
        } else if (host == null) {
            host = r.header("host");
        }
        r.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.query = q < 0 ? "" : target.substring(q + 1);
        for (String kv : r.query.split("&")) {
            if (kv.length() == 0) continue;
            int e = kv.indexOf('=');
            r.params.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
        }
        String cl = r.header("content-length");
        if (cl != null) r.body = in.readNBytes(Integer.parseInt(cl.trim()));
        Resp p;
        try {
            p = Services.handle(r);
        } catch (Exception e) {
            p = Resp.text(500, "text/plain", "stub error: " + e);
        }
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(p.code).append(' ').append(reason(p.code)).append("\r\n");
        if (p.type != null) h.append("Content-Type: ").append(p.type).append("\r\n");
        for (Map.Entry<String, String> e : p.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        h.append("Content-Length: ").append(p.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(r.method)) out.write(p.body);
        out.flush();
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String reason(int c) {
        switch (c) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            default: return "Status";
        }
    }

    /** One parsed request; header names are lower-case, params URL-decoded. */
    static final class Req {
        String method, host, path, query;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String n) { return headers.get(n); }
        String param(String n) { String v = params.get(n); return v == null ? "" : v; }
        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class Resp {
        int code;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        static Resp text(int code, String type, String s) {
            return new Resp(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------- TLS ----------

    private static File findRoot() {
        String r = System.getProperty("stub.root");
        if (r != null) return new File(r).getAbsoluteFile();
        File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File f = d; f != null; f = f.getParentFile()) if (new File(f, "stubs/catalog.json").isFile()) return f;
        throw new IllegalStateException("stubs/catalog.json not found above " + d + " (set -Dstub.root)");
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore k = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(f)) { k.load(in, PASS.toCharArray()); }
        return k;
    }

    /** Key pair + certificate for HOSTS, made once by keytool; the trust store holds the certificate. */
    private static SSLContext serverTls(File dir) throws Exception {
        String san = "dns:" + String.join(",dns:", HOSTS);
        String tag = Integer.toHexString(san.hashCode());
        File ks = new File(dir, "stub-" + tag + ".p12");
        trustStore = new File(dir, "trust-" + tag + ".p12");
        if (!ks.isFile() || !trustStore.isFile()) {
            dir.mkdirs();
            File tmp = new File(dir, "gen-" + System.nanoTime() + ".p12");
            Process pr = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Elnetix stub services", "-ext", "SAN=" + san,
                    "-keystore", tmp.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                    .redirectErrorStream(true).start();
            String log = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (pr.waitFor() != 0) throw new IOException("keytool failed: " + log);
            KeyStore t = KeyStore.getInstance("PKCS12", "SUN");
            t.load(null, null);
            t.setCertificateEntry("stub", load(tmp).getCertificate("stub"));
            File tmp2 = new File(dir, "gen-" + System.nanoTime() + ".trust");
            try (OutputStream o = new FileOutputStream(tmp2)) { t.store(o, PASS.toCharArray()); }
            Files.move(tmp2.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(tmp.toPath(), ks.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(load(ks), PASS.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }
}
