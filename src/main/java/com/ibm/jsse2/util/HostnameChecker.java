package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalFormatter;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * This class does hostname checking. Either a single name, or a
 * collection of names (e.g. the Subject Alternative Names extension)
 * may be verified against a hostname.
 */
public class HostnameChecker {

    /*
     * constants for subject alt names of type DNS and IP
     */
    private static final int ALTNAME_DNS = 2;
    private static final int ALTNAME_IP  = 7;

    /*
     * Hostname checking type
     */
    public static final byte TYPE_TLS     = 1;
    public static final byte TYPE_LDAP     = 2;

    /*
     * the checking type
     */
    private final byte checkingType;
    
    private static final HostnameChecker TLS =
                                                     new HostnameChecker(TYPE_TLS);

    private static final HostnameChecker LDAP =
                                                     new HostnameChecker(TYPE_LDAP);

    /**
     * Return a HostnameChecker of the given type.
     */
    public static HostnameChecker getInstance(byte checkingType) {
        if (checkingType == TYPE_TLS) {
            return TLS;
        } else if (checkingType == TYPE_LDAP) {
            return LDAP;
        } else {
            throw new IllegalArgumentException(messages[4] + checkingType);
        }
    }

    private HostnameChecker(byte checkingType) {
        this.checkingType = checkingType;
    }

    /**
     * Perform hostname verification given a X509Certificate (typically
     * the server's) and the hostname.
     */
    public void verify(String hostname, X509Certificate cert)
        throws CertificateException {
        if (isIpLiteral(hostname)) {
            // IP literals are matched against the IP address subject alt names
            matchIpAddress(hostname, cert);
        } else {
            matchDnsName(hostname, cert);
        }
    }

    /**
     * Check if given name matches (ignore case) the name of the
     * given principal. Return true if matches.
     */
    public static boolean matchesPrincipal(String name, Principal principal) {

        return name.equalsIgnoreCase(getPrincipalName(principal));
    }

    /**
     * Return the name of some Principal.
     */
    public static String getPrincipalName(Principal principal) {

        return PrincipalFormatter.format(principal);
    }

    /**
     * Return true if the name is an IPv4 or IPv6 literal address.
     */
    private static boolean isIpLiteral(String name) {
        return IPAddressUtil.isIPv4LiteralAddress(name) ||
               IPAddressUtil.isIPv6LiteralAddress(name);
    }

    /**
     * Check if name matches one of the certificate IP addresses.
     */
    private static
    void matchIpAddress(String ipAddress, X509Certificate certificate)
        throws CertificateException
    {
        // get subjectAltNames, may be null
        Collection<List<?>> altSubjects =
            certificate.getSubjectAlternativeNames();

        // if subjectAltNames missing must be a match fail
        if (altSubjects == null) {
            throw new CertificateException(messages[6]);
        }

        for (List<?> next : altSubjects) {
            Integer altNameType = (Integer)next.get(0);
            if (altNameType.intValue() == ALTNAME_IP) {
                String altName = (String)next.get(1);
                if (ipAddress.equalsIgnoreCase(altName)) {
                    return;
                }
            }
        }

        throw new CertificateException(messages[5] + ipAddress +
                                       messages[2]);
    }

    /**
     * Check if name matches certificate name or one of the
     * certificate subject names.
     */
    private void matchDnsName(String hostname, X509Certificate certificate)
        throws CertificateException
    {
        // check if hostname matches with a subjectAltName
        Collection<List<?>> subjAltNames =
                certificate.getSubjectAlternativeNames();
        boolean hasDns = false;
        if (subjAltNames != null) {
            for (List<?> next : subjAltNames) {
                Integer subjAltNameType = (Integer)next.get(0);
                if (subjAltNameType.intValue() == ALTNAME_DNS) {
                    hasDns = true;
                    String dnsAltName = (String)next.get(1);
                    if (matchName(hostname, dnsAltName)) {
                        return;
                    }
                }
            }

            // if a DNS SubjectAltName is present do not use common name
            if (hasDns) {
                throw new CertificateException(messages[0] + hostname +
                                                            messages[3]);
            }
        }

        // otherwise check if hostname matches commonName
        X500Name x500Name = getSubjectX500Name(certificate);
        DerValue derValue = x500Name.findMostSpecificAttribute
            (X500Name.commonName_oid);
        if (derValue != null) {
            try {
                String cname = derValue.getAsString();
                if (matchName(hostname, cname)) {
                    return;
                }
            } catch (IOException e) {
                // ignore
            }
        }
        String msg = messages[1] + hostname + messages[2];
        throw new CertificateException(msg);
    }


    /*
     * Returns the subject name in an X509 certificate as an X500Name.
     */
    public static X500Name getSubjectX500Name(X509Certificate cert)
        throws CertificateParsingException {
        try {
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name) {
                return (X500Name)subjectDN;
            } else {
                X500Principal subjectX500 = cert.getSubjectX500Principal();
                return new X500Name(subjectX500.getEncoded());
            }
        } catch (IOException e) {
            throw (CertificateParsingException)new CertificateParsingException().initCause(e);
        }
    }


    /**
     * Match the name using either the TLS rules or the LDAP rules.
     */
    private boolean matchName(String hostname, String template) {
        if (checkingType == TYPE_TLS) {
            return matchTokens(hostname, template);
        } else if (checkingType == TYPE_LDAP) {
            return matchLdapWildcard(hostname, template);
        }
        return false;
    }

    /**
     * Determine if the hostname matches the name specified
     * in a server certificate. Both are split into tokens and
     * each token pair is matched with matchWildcardPattern.
     * Used during TLS handshake.
     */
    private static boolean matchTokens(String hostname, String template) {

        StringTokenizer hostnameST, templateST;
        String hostnameSubstring, templateSubstring;
        String hostnameLC = hostname.toLowerCase();
        String templateLC = template.toLowerCase();

        hostnameST = new StringTokenizer(hostnameLC, ".");
        templateST = new StringTokenizer(templateLC, ".");

        if (hostnameST.countTokens() != templateST.countTokens()) {
            return false;
        }
        while (hostnameST.hasMoreTokens()) {
            hostnameSubstring = hostnameST.nextToken();
            templateSubstring = templateST.nextToken();
            if (!matchWildcardPattern(hostnameSubstring, templateSubstring)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Match the name using the LDAP rules: the first name component
     * is matched with matchWildcardPattern, the rest must be equal.
     */
    private static boolean matchLdapWildcard(String hostname, String template) {
        String hostnameLC = hostname.toLowerCase();
        String templateLC = template.toLowerCase();

        int templateDotIndex = templateLC.indexOf(".");
        int hostnameDotIndex = hostnameLC.indexOf(".");
        if (templateDotIndex == -1) {
            templateDotIndex = templateLC.length();
        }
        if (hostnameDotIndex == -1) {
            hostnameDotIndex = hostnameLC.length();
        }
        boolean match = matchWildcardPattern
            (hostnameLC.substring(0, hostnameDotIndex), templateLC.substring(0, templateDotIndex));
        if (match) {
            String templateSubstring = templateLC.substring(templateDotIndex);
            String hostnameSubstring = hostnameLC.substring(hostnameDotIndex);
            return templateSubstring.equals(hostnameSubstring);
        } else {
            return false;
        }
    }

    /**
     * Handle a wildcard pattern in hostname or template.
     * Return true if matched, false if not.
     */
    private static boolean matchWildcardPattern(String hostname, String template) {
        int starIndex = template.indexOf("*");
        if (starIndex == -1) {
            return hostname.equals(template);
        }
        boolean first = true;
        while (starIndex != -1) {
            String substring = template.substring(0, starIndex);
            template = template.substring(starIndex + 1);
            int prefixStartIndex = hostname.indexOf(substring) ;
            // if first substring must be at beginning of hostname
            if (prefixStartIndex == -1
                || (first && prefixStartIndex != 0)) {
                return false;
            }
            first = false;
            hostname = hostname.substring(prefixStartIndex + substring.length());
            starIndex = template.indexOf("*");
        }
        // the rest of the template must end the hostname
        return hostname.endsWith(template);
    }

    private static final String[] messages;
    static {
        String[] strings = new String[7];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        messages = strings;
    }

    // Decodes an obfuscated message string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
