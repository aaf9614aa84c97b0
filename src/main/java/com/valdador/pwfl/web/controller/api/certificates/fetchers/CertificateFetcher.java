/*
 * Opens a plain TCP socket with one timeout for both connect and reads, optionally runs the SMTP
 * STARTTLS exchange on it, then layers TLS over that same socket and returns the chain from the
 * handshake. Any I/O or security failure, including a timeout or a server closing early, surfaces
 * as CertificateSourceException. A fetcher keeps host, port and mode, and each call opens a new
 * connection.
 */
package com.valdador.pwfl.web.controller.api.certificates.fetchers;

import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the certificate chain a server presents, trusting any. With startTls it first talks
 * SMTP (greeting, EHLO, STARTTLS) and shakes hands on the same socket.
 */
public class CertificateFetcher {
    private static final TrustManager TRUST_ANY = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private final String host;
    private final int port;
    private final boolean startTls;

    public CertificateFetcher(String host, int port, boolean startTls) {
        this.host = host;
        this.port = port;
        this.startTls = startTls;
    }

    /**
     * The returned array holds the server's own certificate first, followed by the rest of the
     * chain it sent.
     */
    public Certificate[] tryFetch(int timeoutMillis) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            if (startTls) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // Order follows SMTP: the server greets with 220, EHLO must be answered by 250,
                // and STARTTLS by 220 before TLS may begin on the socket.
                expect(in, "220");
                send(out, "EHLO localhost");
                expect(in, "250");
                send(out, "STARTTLS");
                expect(in, "220");
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { TRUST_ANY }, null);
            // Wraps the connected socket rather than opening a new one; autoClose true makes
            // closing the TLS socket close the plain one as well.
            try (SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true)) {
                ssl.startHandshake();
                return ssl.getSession().getPeerCertificates();
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateSourceException("Cannot fetch certificates from " + host + ":" + port, e);
        }
    }

    private static void send(OutputStream out, String command) throws IOException {
        out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Reads one SMTP reply, unbuffered (TLS follows on the stream), and checks its code. */
    private static void expect(InputStream in, String code) throws IOException {
        String line;
        do {
            StringBuilder sb = new StringBuilder();
            // Reads byte by byte up to LF; trim afterwards drops the CR and surrounding spaces.
            for (int c = in.read(); c != '\n'; c = in.read()) {
                // read returns -1 at end of stream; without this check the loop would never reach
                // LF and would spin forever.
                if (c < 0) {
                    throw new EOFException("SMTP server closed the connection");
                }
                sb.append((char) c);
            }
            line = sb.toString().trim();
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(code)) {
            throw new IOException("Unexpected SMTP reply: " + line);
        }
    }
}
