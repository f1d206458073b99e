/*
 * Builds the X.509 certificates the tests use, with BouncyCastle, from EC keys and SHA256withECDSA
 * signatures. cert is the general builder: issuer, subject, validity relative to now, basic
 * constraints, key usage and alternative names all come from its parameters. ca and leaf fix the
 * validity window and the extensions for the usual cases. Each certificate gets the next value of
 * a static serial counter.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the certificates of the tests.
 */
final class TestCerts {

    /**
     * One day in milliseconds. The long literal keeps the product from overflowing int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Marker values for the ca parameter. Any other value is taken as a path length.
     */
    static final int NOT_CA = -1, CA = Integer.MAX_VALUE;

    /**
     * Counts up for the life of the test JVM, so certificates made in one run never share a serial
     * number.
     */
    static long serial;

    static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        // All keys are 256-bit EC keys, which is what the ECDSA signer in sign needs.
        kpg.initialize(256);
        return kpg.generateKeyPair();
    }

    /**
     * Valid from now + from to now + to (milliseconds); ca is NOT_CA, CA or a
     * path length; keyUsage 0 leaves the extension out.
     */
    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
            long from, long to, int ca, int keyUsage, GeneralName... altNames) throws Exception {
        long now = System.currentTimeMillis();
        // Both validity dates are taken from the same now, so their distance is exactly to - from.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(++serial), new Date(now + from), new Date(now + to), new X500Name(subject), key);
        if (ca != NOT_CA)
            b.addExtension(Extension.basicConstraints, true, ca == CA ? new BasicConstraints(true) : new BasicConstraints(ca));
        if (keyUsage != 0)
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (altNames.length > 0)
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames));
        return sign(b, signer);
    }

    static X509Certificate sign(JcaX509v3CertificateBuilder b, PrivateKey signer) throws Exception {
        // The signer must be an EC private key, because the algorithm is fixed.
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    // a CA certificate valid from 30 days ago for a year
    static X509Certificate ca(String subject, PublicKey key, String issuer, PrivateKey signer, int ca)
            throws Exception {
        // The window runs from 30 days ago to 365 days from now, so about 395 days in all.
        return cert(subject, key, issuer, signer, -30 * DAY, 365 * DAY, ca, 0);
    }

    // an end certificate valid from 30 days ago for a year
    static X509Certificate leaf(String subject, PublicKey key, String issuer, PrivateKey signer,
            GeneralName... altNames) throws Exception {
        return cert(subject, key, issuer, signer, -30 * DAY, 365 * DAY, NOT_CA, 0, altNames);
    }
}
