/*
 * STAND-IN: part of the stand-in server (see StubServer): its public port speaks both plain HTTP
 * and HTTPS, because SessionNetwork asks for the GMC2 "security" values over https on the port of
 * the configured (http) gmc2Url. Each connection is looked at once: a TLS handshake (first byte
 * 0x16) is answered with this machine's own certificate, then every connection is handed on to
 * the plain server. The certificate (for 127.0.0.1 and localhost) is made once with the JDK's
 * keytool and kept in java.io.tmpdir; trustInThisProcess() makes this process's HTTPS clients
 * trust it besides the JDK's own authorities, as a developer trusts a local test certificate.
 */
package com.zalvovan.stubserver;

import java.io.ByteArrayInputStream;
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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    private static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "zalvovan-stubserver-tls.p12");
    private static final int TLS_HANDSHAKE = 0x16;

    private final ServerSocket serverSocket;
    private final String host;
    private final int innerPort;
    private final SSLContext serverContext;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-server-front");
        thread.setDaemon(true);
        return thread;
    });

    private TlsFront(ServerSocket serverSocket, String host, int innerPort, SSLContext serverContext) {
        this.serverSocket = serverSocket;
        this.host = host;
        this.innerPort = innerPort;
        this.serverContext = serverContext;
    }

    /** Listens on host:port (BindException when taken) and hands connections to host:innerPort. */
    static TlsFront open(String host, int port, int innerPort) throws IOException {
        SSLContext context = serverContext();
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
        TlsFront front = new TlsFront(socket, host, innerPort, context);
        front.pool.execute(front::acceptLoop);
        return front;
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                pool.execute(() -> handOn(client));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handOn(Socket client) {
        try (Socket inner = new Socket(host, innerPort)) {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            Socket outer = client;
            OutputStream toInner = inner.getOutputStream();
            if (first == TLS_HANDSHAKE) {
                SSLSocket tls = (SSLSocket) serverContext.getSocketFactory()
                        .createSocket(client, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                tls.setUseClientMode(false);
                outer = tls;
            } else {
                toInner.write(first);
            }
            Socket from = outer;
            pool.execute(() -> copy(inner, from));
            copy(from, inner);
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

    private static synchronized KeyStore keyStore() throws IOException {
        if (!KEY_STORE.isFile()) {
            File made = File.createTempFile("zalvovan-stubserver-tls", ".p12");
            made.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver",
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
            return store;
        } catch (Exception e) {
            throw new IOException("cannot read " + KEY_STORE, e);
        }
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** HTTPS clients of this process (HttpsURLConnection) trust this certificate too. */
    static synchronized void trustInThisProcess() throws IOException {
        try {
            TrustManagerFactory own = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            own.init(keyStore());
            TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            system.init((KeyStore) null);
            final List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
            for (TrustManager manager : own.getTrustManagers()) {
                managers.add((X509TrustManager) manager);
            }
            for (TrustManager manager : system.getTrustManagers()) {
                managers.add((X509TrustManager) manager);
            }
            X509TrustManager either = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("client certificates are not used");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    CertificateException last = null;
                    for (X509TrustManager manager : managers) {
                        try {
                            manager.checkServerTrusted(chain, authType);
                            return;
                        } catch (CertificateException e) {
                            last = e;
                        }
                    }
                    throw last != null ? last : new CertificateException("no trust manager");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    List<X509Certificate> issuers = new ArrayList<X509Certificate>();
                    for (X509TrustManager manager : managers) {
                        issuers.addAll(Arrays.asList(manager.getAcceptedIssuers()));
                    }
                    return issuers.toArray(new X509Certificate[0]);
                }
            };
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, new TrustManager[]{either}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
