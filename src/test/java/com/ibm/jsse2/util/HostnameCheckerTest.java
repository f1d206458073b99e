/*
 * Tests the TLS and LDAP host name rules of HostnameChecker on certificates made with chosen
 * subjects and subject alternative names. The cases cover case-insensitive matching, wildcard
 * reach, IP addresses, and the rule that the common name counts only when no DNS alternative name
 * exists. The principal name helpers are also checked.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

class HostnameCheckerTest {

    /**
     * One instance of each type is shared by all tests.
     */
    static final HostnameChecker tls = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
    static final HostnameChecker ldap = HostnameChecker.getInstance(HostnameChecker.TYPE_LDAP);

    static X509Certificate cert(String subject, GeneralName... altNames) throws Exception {
        KeyPair kp = TestCerts.keys();
        // Issued under its own key, so each call gives a certificate with a fresh key pair.
        return TestCerts.leaf(subject, kp.getPublic(), "CN=Test CA", kp.getPrivate(), altNames);
    }

    static GeneralName dns(String name) {
        return new GeneralName(GeneralName.dNSName, name);
    }

    @Test
    void tlsRules() throws Exception {
        // Matching ignores case.
        tls.verify("WWW.example.com", cert("CN=Test", dns("www.example.com")));

        X509Certificate wildcard = cert("CN=Test", dns("*.example.com"));
        tls.verify("www.example.com", wildcard);
        // The TLS wildcard covers exactly one label, so two labels in its place fail.
        assertThrows(CertificateException.class, () -> tls.verify("a.b.example.com", wildcard));
        // The wildcard needs a label to stand for, so the bare domain fails.
        assertThrows(CertificateException.class, () -> tls.verify("example.com", wildcard));
        assertThrows(CertificateException.class, () -> tls.verify("www.example.org", wildcard));
    }

    @Test
    void ldapRules() throws Exception {
        // A wildcard in part of a label, which the LDAP rules are expected to accept.
        X509Certificate wildcard = cert("CN=Test", dns("w*.example.com"));
        ldap.verify("www.example.com", wildcard);
        // Even in part of a label, the wildcard does not cross a dot.
        assertThrows(CertificateException.class, () -> ldap.verify("www.a.example.com", wildcard));
        // The fixed letter before the wildcard still has to match.
        assertThrows(CertificateException.class, () -> ldap.verify("mail.example.com", wildcard));
    }

    @Test
    void ipAddresses() throws Exception {
        X509Certificate cert = cert("CN=Test", dns("www.example.com"),
                new GeneralName(GeneralName.iPAddress, "192.0.2.1"),
                new GeneralName(GeneralName.iPAddress, "2001:db8::1"));
        tls.verify("192.0.2.1", cert);
        // The full IPv6 form matches the compressed address in the certificate, so addresses are
        // compared by value, not as text.
        tls.verify("2001:db8:0:0:0:0:0:1", cert);
        assertThrows(CertificateException.class, () -> tls.verify("192.0.2.2", cert));
        // A common name holding the address is not enough. IP hosts must match an IP alternative
        // name.
        assertThrows(CertificateException.class, () -> tls.verify("192.0.2.1", cert("CN=192.0.2.1")));
    }

    @Test
    void commonNameOnlyWithoutDnsAltName() throws Exception {
        // With no DNS alternative name, the common name is used even when it is not the first
        // attribute.
        tls.verify("www.example.com", cert("O=Test, CN=www.example.com"));
        // Any DNS alternative name stops the common name from being consulted, so www does not
        // match.
        assertThrows(CertificateException.class,
                () -> tls.verify("www.example.com", cert("CN=www.example.com", dns("mail.example.com"))));
    }

    @Test
    void unknownType() {
        // 3 is not one of the known type values.
        assertThrows(IllegalArgumentException.class, () -> HostnameChecker.getInstance((byte) 3));
    }

    @Test
    void principals() {
        X500Principal principal = new X500Principal("CN=Host");
        assertEquals("CN=Host", HostnameChecker.getPrincipalName(principal));
        // Distinguished names compare without regard to case.
        assertTrue(HostnameChecker.matchesPrincipal("cn=host", principal));
        assertFalse(HostnameChecker.matchesPrincipal("cn=other", principal));
    }
}
