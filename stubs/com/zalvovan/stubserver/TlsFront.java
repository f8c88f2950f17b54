/*
 * STAND-IN: part of the stand-in server (see StubServer): its public port speaks both plain HTTP
 * and HTTPS, because SessionNetwork asks for the GMC2 "security" values over https on the port of
 * the configured (http) gmc2Url. Each connection is looked at once: one that opens with a TLS
 * handshake (first byte 0x16) goes to an internal TLS port, which answers with this machine's
 * own certificate; every connection then reaches the plain server. The certificate (for
 * 127.0.0.1 and localhost) is made once with the JDK's keytool and kept in java.io.tmpdir;
 * trustInThisProcess() makes this process's HTTPS clients trust it besides the JDK's own
 * authorities, as a developer trusts a local test certificate.
 */
package com.zalvovan.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TlsFront {
    private static final String PASSWORD = "stubserver";
    private static final String ALIAS = "stubserver";
    private static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "zalvovan-stubserver-tls.p12");
    private static final int TLS_HANDSHAKE = 0x16;

    /** The public port, and the internal TLS port that hands decrypted connections on. */
    private final ServerSocket front;
    private final ServerSocket tls;
    private final String host;
    private final int innerPort;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-server-front");
        thread.setDaemon(true);
        return thread;
    });

    private TlsFront(ServerSocket front, ServerSocket tls, String host, int innerPort) {
        this.front = front;
        this.tls = tls;
        this.host = host;
        this.innerPort = innerPort;
    }

    /**
     * Listens on host:port (0: a free port; BindException when taken) and hands connections to
     * host:innerPort.
     */
    static TlsFront open(String host, int port, int innerPort) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        ServerSocket tls = serverContext().getServerSocketFactory().createServerSocket(0, 50, address);
        ServerSocket front;
        try {
            front = new ServerSocket(port, 50, address);
        } catch (IOException e) {
            tls.close();
            throw e;
        }
        TlsFront tlsFront = new TlsFront(front, tls, host, innerPort);
        tlsFront.pool.execute(() -> tlsFront.acceptLoop(front, true));
        tlsFront.pool.execute(() -> tlsFront.acceptLoop(tls, false));
        return tlsFront;
    }

    int getPort() {
        return front.getLocalPort();
    }

    void close() {
        for (ServerSocket socket : new ServerSocket[]{front, tls}) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        pool.shutdownNow();
    }

    private void acceptLoop(ServerSocket server, boolean sniff) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                pool.execute(() -> handOn(client, sniff));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A front connection goes, byte for byte, to the TLS port when it opens with a TLS handshake
     * and to the plain server otherwise; a TLS connection goes, decrypted, to the plain server.
     */
    private void handOn(Socket client, boolean sniff) {
        try {
            int first = -1;
            if (sniff) {
                first = client.getInputStream().read();
                if (first < 0) {
                    return;
                }
            }
            try (Socket next = new Socket(host, first == TLS_HANDSHAKE ? tls.getLocalPort() : innerPort)) {
                if (first >= 0) {
                    next.getOutputStream().write(first);
                }
                pool.execute(() -> copy(next, client));
                copy(client, next);
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    /** Copies from one socket to the other until the first ends, then ends the other's output. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            try {
                if (to instanceof SSLSocket) {
                    to.close();
                } else {
                    to.shutdownOutput();
                }
            } catch (IOException | UnsupportedOperationException ignored) {
                // closed
            }
        }
    }

    /** This process's certificate and key, read (and first made) once. */
    private static KeyStore keyStore;

    private static synchronized KeyStore keyStore() throws IOException {
        if (keyStore != null) {
            return keyStore;
        }
        if (!KEY_STORE.isFile()) {
            File made = File.createTempFile("zalvovan-stubserver-tls", ".p12");
            made.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                    "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            try {
                if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    throw new IOException("keytool failed: " + new String(process.getInputStream().readAllBytes()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            Files.move(made.toPath(), KEY_STORE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            keyStore = store;
            return store;
        } catch (Exception e) {
            throw new IOException("cannot read " + KEY_STORE, e);
        }
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", provider());
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The JSSE provider for the TLS contexts. Robolectric's sandbox puts Conscrypt first, and then
     * the JDK's own SunJSSE cannot start (its table of EC groups asks Conscrypt for curves it
     * lacks), so TLS goes through Conscrypt there; elsewhere through SunJSSE.
     */
    private static String provider() {
        return Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE";
    }

    /**
     * HTTPS clients of this process (HttpsURLConnection) trust this certificate, and whatever the
     * JDK's own authorities vouch for.
     */
    static synchronized void trustInThisProcess() throws IOException {
        try {
            final X509Certificate own = (X509Certificate) keyStore().getCertificate(ALIAS);
            X509TrustManager ownOrSystem = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("client certificates are not used");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain.length > 0 && chain[0].equals(own)) {
                        return;
                    }
                    try {
                        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        system.init((KeyStore) null);
                        ((X509TrustManager) system.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new CertificateException(e);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{own};
                }
            };
            SSLContext context = SSLContext.getInstance("TLS", provider());
            context.init(null, new TrustManager[]{ownOrSystem}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
