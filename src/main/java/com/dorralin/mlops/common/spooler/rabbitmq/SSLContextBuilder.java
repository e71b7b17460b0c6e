package com.dorralin.mlops.common.spooler.rabbitmq;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an SSLContext from PEM files: a CA certificate to trust, and a client certificate with its
 * PKCS#8 private key.
 */
public class SSLContextBuilder {
    private static final char[] KEY_PASSWORD = new char[0];

    public static SSLContext buildContextFromCertificates(String id, String caCertificatePath, String certificatePath,
                                                          String keyfilePath, String tlsVersion)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            try (InputStream caInput = Files.newInputStream(Paths.get(caCertificatePath))) {
                trustStore.setCertificateEntry(id + "-ca", certificateFactory.generateCertificate(caInput));
            }

            Certificate[] chain;
            try (InputStream certificateInput = Files.newInputStream(Paths.get(certificatePath))) {
                chain = certificateFactory.generateCertificates(certificateInput).toArray(new Certificate[0]);
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry(id, readPrivateKey(keyfilePath, chain[0].getPublicKey().getAlgorithm()), KEY_PASSWORD, chain);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, KEY_PASSWORD);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            SSLContext sslContext = SSLContext.getInstance(tlsVersion);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to load certificates: " + e.getMessage(), e);
        }
    }

    private static PrivateKey readPrivateKey(String keyfilePath, String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        String pem = new String(Files.readAllBytes(Paths.get(keyfilePath)));
        String base64 = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
