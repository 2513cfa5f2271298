// Stands in for the chat service's real TLS certificate: a self-signed "localhost" certificate made
// in memory at start (no keytool), which the stand-in HTTPS server uses and which trust() makes
// the JVM's default HttpsURLConnection trust. The project's https URLs stay as they are.
package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalTls {
    private static SSLContext server, client;

    /** Server side context (built once per JVM). */
    public static synchronized SSLContext server() throws Exception {
        if (server != null) return server;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        byte[] alg = tlv(0x30, hex("06092a864886f70d01010b"), hex("0500")); // sha256WithRSAEncryption
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, hex("0603550403"), tlv(0x0c, "localhost".getBytes(StandardCharsets.US_ASCII)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The certificate is issued to and by localhost. It is valid from one day before start to
        // 365 days after.
        byte[] validity = tlv(0x30, tlv(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                tlv(0x17, utc.format(new Date(now + 365 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] san = tlv(0xa3, tlv(0x30, tlv(0x30, hex("0603551d11"), tlv(0x04, tlv(0x30,
                tlv(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)), tlv(0x87, hex("7f000001")))))));
        byte[] tbs = tlv(0x30, hex("a003020102"), tlv(0x02, hex(String.format("01%016x", now))), alg, name, validity, name,
                kp.getPublic().getEncoded(), san);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] der = tlv(0x30, tbs, alg, tlv(0x03, new byte[1], sig.sign()));
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        char[] pw = "local".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("localhost", kp.getPrivate(), pw, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("localhost", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        return server;
    }

    /** Makes HttpsURLConnection (the code's HttpRequest, the image loader) trust the local certificate. */
    public static void trust() throws Exception {
        server();
        // Unlike a certificate for the chat service's real host, this one is set as the JVM-wide
        // default for later HttpsURLConnections, and its trust store holds only this certificate.
        // Those connections to any other https host then fail verification.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] p : parts) content.writeBytes(p);
        int n = content.size();
        out.write(tag);
        if (n >= 256) out.write(0x82);
        else if (n >= 128) out.write(0x81);
        if (n >= 256) out.write(n >> 8);
        out.write(n);
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 == 1) s = "0" + s;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
