/*
 * Tests CertChainValidator on a three-certificate chain (root, intermediate and end certificate),
 * all signed with fresh EC keys. Each refusal check expects ChainValidationException naming the
 * exact certificate at fault. Other cases check that a request with no chain, or with an unknown
 * usage, fails with a plain CertificateException instead. Further tests move the validity date and
 * read the Netscape certificate type extension.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.CA;
import static com.ibm.jsse2.util.TestCerts.DAY;
import static com.ibm.jsse2.util.TestCerts.NOT_CA;
import static com.ibm.jsse2.util.TestCerts.ca;
import static com.ibm.jsse2.util.TestCerts.cert;
import static com.ibm.jsse2.util.TestCerts.leaf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    /**
     * Made once for the class, so all tests share these keys and certificates.
     */
    static KeyPair rootKeys, interKeys, leafKeys;
    static X509Certificate root, inter, leaf;

    @BeforeAll
    static void makeCerts() throws Exception {
        rootKeys = TestCerts.keys();
        interKeys = TestCerts.keys();
        leafKeys = TestCerts.keys();
        // Self-signed. Inter is signed with root's key and leaf with inter's key, and the issuer
        // names match the signers' subjects.
        root = ca("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), CA);
        inter = ca("CN=Inter", interKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), CA);
        leaf = leaf("CN=Leaf", leafKeys.getPublic(), "CN=Inter", interKeys.getPrivate());
    }

    /**
     * Uses the same empty usage as the command-line example.
     */
    static CertChainValidator trusting(X509Certificate trusted) {
        return new CertChainValidator("", Collections.singleton(trusted));
    }

    /**
     * Signed with inter's key, so only the issuer name and the validity window, both in
     * milliseconds from now, vary between callers.
     */
    static X509Certificate leafFrom(String issuer, long from, long to) throws Exception {
        return cert("CN=Leaf", leafKeys.getPublic(), issuer, interKeys.getPrivate(), from, to, NOT_CA, 0);
    }

    static void assertRefused(X509Certificate offending, CertChainValidator validator, X509Certificate... chain) {
        ChainValidationException e = assertThrows(ChainValidationException.class,
                () -> validator.validate(chain, null, null));
        // assertSame requires the same instance as the one in the chain, not just an equal
        // certificate.
        assertSame(offending, e.getCertificate());
    }

    @Test
    void completesChainWithTrustedRoot() throws Exception {
        // The root is missing from the chain, so the result is expected to have the trusted root
        // appended.
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                trusting(root).validate(new X509Certificate[] { leaf, inter }, null, null));
        X509Certificate[] full = { leaf, inter, root };
        // A chain that already ends in the trusted root is expected to come back as the same
        // array.
        assertSame(full, trusting(root).validate(full, null, null));
    }

    @Test
    void refusesBadCertificates() throws Exception {
        // Valid from 10 days ago until a day ago.
        X509Certificate expired = leafFrom("CN=Inter", -10 * DAY, -DAY);
        assertRefused(expired, trusting(root), expired, inter);
        // Not valid until tomorrow.
        X509Certificate future = leafFrom("CN=Inter", DAY, 10 * DAY);
        assertRefused(future, trusting(root), future, inter);
        // Signed by inter's key, but the issuer name matches nothing in the chain.
        X509Certificate otherIssuer = leafFrom("CN=Other", -DAY, DAY);
        assertRefused(otherIssuer, trusting(root), otherIssuer, inter);
        // Has the right issuer name but is signed with the leaf's own key, so inter's key cannot
        // verify it.
        X509Certificate forged = leaf("CN=Leaf", leafKeys.getPublic(), "CN=Inter", leafKeys.getPrivate());
        assertRefused(forged, trusting(root), forged, inter);
    }

    @Test
    void refusesBadIssuers() throws Exception {
        // NOT_CA leaves out basic constraints, so the intermediate does not say it is a CA.
        X509Certificate notCa = ca("CN=Inter", interKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), NOT_CA);
        assertRefused(notCa, trusting(root), leaf, notCa);
        // Marked as a CA, but its key usage allows only digital signatures, not certificate
        // signing.
        X509Certificate noCertSign = cert("CN=Inter", interKeys.getPublic(), "CN=Root", rootKeys.getPrivate(),
                -DAY, DAY, CA, KeyUsage.digitalSignature);
        assertRefused(noCertSign, trusting(root), leaf, noCertSign);
        // A path length of 0 allows no CA below the root, but inter is one, so the root itself is
        // refused.
        X509Certificate shortRoot = ca("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), 0);
        assertRefused(shortRoot, trusting(shortRoot), leaf, inter);
    }

    @Test
    void refusesUntrustedAndMalformedRequests() throws Exception {
        KeyPair otherKeys = TestCerts.keys();
        X509Certificate otherRoot = ca("CN=Other", otherKeys.getPublic(), "CN=Other", otherKeys.getPrivate(), CA);
        // The chain never reaches the one trusted certificate.
        assertThrows(ChainValidationException.class,
                () -> trusting(otherRoot).validate(new X509Certificate[] { leaf, inter }, null, null));

        CertificateException e = assertThrows(CertificateException.class,
                () -> trusting(root).validate(new X509Certificate[0], null, null));
        // Comparing classes exactly rules out ChainValidationException or any other subclass.
        assertEquals(CertificateException.class, e.getClass());
        // A usage other than the empty one is expected to fail this way for an otherwise good
        // chain.
        e = assertThrows(CertificateException.class, () -> new CertChainValidator("tls-server",
                Collections.singleton(root)).validate(new X509Certificate[] { leaf, inter }, null, null));
        assertEquals(CertificateException.class, e.getClass());
    }

    @Test
    void validityDateMovesTheCheck() throws Exception {
        // Expired an hour ago.
        X509Certificate expiredToday = leafFrom("CN=Inter", -10 * DAY, -3600 * 1000);
        CertChainValidator validator = trusting(root);
        assertRefused(expiredToday, validator, expiredToday, inter);
        // Five days ago falls inside the window from 10 days ago to an hour ago, so the same chain
        // now passes.
        validator.setValidityDate(new Date(System.currentTimeMillis() - 5 * DAY));
        validator.validate(new X509Certificate[] { expiredToday, inter }, null, null);
    }

    @Test
    void readsNetscapeCertType() throws Exception {
        // Both validity dates are now. Only the extension matters here, since hasCertType is
        // called without validating the chain.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Inter"), BigInteger.ONE,
                new Date(), new Date(), new X500Name("CN=Leaf"), leafKeys.getPublic());
        b.addExtension(MiscObjectIdentifiers.netscapeCertType, false, new NetscapeCertType(NetscapeCertType.sslClient));
        X509Certificate clientOnly = TestCerts.sign(b, interKeys.getPrivate());
        // The extension lists only SSL client.
        assertFalse(CertChainValidator.hasCertType(clientOnly, "ssl_server"));
        assertTrue(CertChainValidator.hasCertType(clientOnly, "ssl_client"));
        // A certificate without the extension is expected to count as an SSL server.
        assertTrue(CertChainValidator.hasCertType(leaf, "ssl_server"));
    }
}
