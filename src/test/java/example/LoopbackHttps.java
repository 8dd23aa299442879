/*
 * Starts an HTTPS server on a free loopback port with a certificate keytool makes for this run,
 * and installs an SSL context that trusts that certificate as HttpsURLConnection's default. serve
 * adds a path that returns fixed bytes and gives its URL; close stops the server.
 */
package example;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1 with a self-signed certificate that this run makes and trusts.
 */
public class LoopbackHttps implements AutoCloseable {
    private final HttpsServer server;

    public LoopbackHttps() throws Exception {
        char[] password = "loopback".toCharArray();
        File keyStoreFile = File.createTempFile("loopback", ".p12");
        // createTempFile leaves an empty file, which keytool would not accept as a keystore;
        // deleting it lets keytool create the store at that path.
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "loopback", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", "loopback").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust store, so the self-signed certificate is the one
        // trusted.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Made the default for this JVM, so HttpsURLConnection clients that keep the default
        // factory accept this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system pick a free port; serve reads the real one back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
    }

    /** Serves the bytes at the path and gives its URL. */
    public String serve(String path, byte[] body) {
        // Each path can be served only once, since createContext refuses a path that already has a
        // context. A zero-length body is sent chunked, as 0 means an unknown length to
        // sendResponseHeaders.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // stop(0) returns at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
