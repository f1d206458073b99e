/*
 * Validates an X.509 chain against a fixed collection of local certificates, which the constructor
 * indexes by subject name. validatePath first calls buildChain, which either returns the input
 * unchanged when any entry equals a local certificate, or appends one currently valid local issuer
 * whose key verifies the last input certificate. It then walks the chain from the end toward index
 * 0, checking each entry's dates, its issuer name and its signature against the next entry, and
 * running the extension checks on every entry except index 0. The extension checks share the
 * certificate's critical-extension set, and each removes the OIDs it handles.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * This class implements an X509 certificate chain validator. It checks that the
 * list of certificates is correctly ordered; it also checks the signatures of
 * the certificates.
 */
public final class CertChainValidator extends CertPathProcessorBase {

	// OIDs of certificate extensions
	static final String basicConstraintsOid = decryptString("");
    static final String extKeyUsageOid = decryptString("");
    static final String keyUsageOid = decryptString("");
    static final String caUsageOid = decryptString("");
    static final ObjectIdentifier netscapeCertTypeOid = NetscapeCertTypeExtension.NetscapeCertType_Id;

	static final String policyConstraintsOid = decryptString("");

    /**
     * Slots of this table are read by fixed index in the methods below, so its order must not
     * change.
     */
    private static final String[] messages = decryptStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
    });

    private static final String sslServerUsage = decryptString("");
	private static final String sslClientUsage = decryptString("");

    private static final Debug debug = Debug.getInstance(decryptString(""));

    @Override
    X509Certificate[] validatePath(X509Certificate[] certs,
			Collection trustedCerts, Object securitySpecificData)
			throws CertificateException {

		if ((certs == null) || (certs.length == 0))
			throw new CertificateException(messages[10]);

		// When the base class holds a validityDate it replaces the current time, so one date is
		// used for every validity check here and for choosing an issuer in buildChain.
		Date validationDate = (validityDate != null) ? validityDate : new Date();
		X509Certificate[] chain = buildChain(certs, validationDate);

		// For a three-entry chain, i runs 1 then 0: entry 1 is checked against issuer 2, and entry
		// 0 against issuer 1. The last entry has no issuer in the chain and is handled after the
		// loop. checkExtensions receives i, which counts the entries below this one toward index
		// 0.
		for (int i = chain.length - 2; i >= 0; i--) {
            X509Certificate issuerCert = chain[i + 1];
            X509Certificate cert = chain[i];

            // check certificate is not expired or not yet valid
    		try {
                cert.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.expired, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.notYetValid, cert);
            }

            // check subject's name matches issuer's name
            if (!cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal()))
                throw new ChainValidationException(ChainValidationException.nameMismatch, cert);

            // check signature
            try {
                cert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.signatureInvalid, cert, e);
            }

            // don't check extensions on trusted cert
            if (i != 0) {
                checkExtensions(cert, i);
            }
        }

        // The last entry is skipped by the loop because nothing follows it. Its dates are checked
        // here, and its extensions only when the chain has more than one entry and it is version
        // 3.
        int ndx = chain.length - 1;
        X509Certificate cert = chain[ndx];
        // check expiry date of trusted cert
        try {
            cert.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.expired, cert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.notYetValid, cert);
        }

        // check extensions of last (root) cert (only for v3 certs)
        // don't check extensions on trusted cert
        if (ndx != 0) {
            if (cert.getVersion() == 3) {
                checkExtensions(cert, chain.length - 1);
            }
        }

        return chain;
	}

    /**
     * Check the extensions on the given certificate. These include validating
     * the basic constraints, key usage, extended key usage and Netscape cert
     * type extensions.
     */
    private void checkExtensions(X509Certificate cert, int distFromRoot) throws CertificateException {
        // The same set is passed to each check in this order, and each check removes the OIDs it
        // handles. getCriticalExtensionOIDs returns null when the certificate has no extensions,
        // so the empty set is used instead and the checks can call remove without a null test.
        Set criticalSet = cert.getCriticalExtensionOIDs();
        if (criticalSet == null)  // no extensions on cert - all OK
            criticalSet = Collections.EMPTY_SET;
        checkBasicConstraints(cert, criticalSet, distFromRoot);
        checkKeyUsage(cert, criticalSet);
        checkExtendedKeyUsage(cert, criticalSet);
    }

    /**
     * Check if the proposed application is valid.
     * 
     * @throws CertificateException
     */
    private void checkExtendedKeyUsage(X509Certificate cert, Set criticalSet) throws CertificateException {
        // usageType is matched against fixed message slots. One value needs no check, two values
        // require the server Netscape cert type bit, two others require the client bit, and any
        // other value raises CertificateException with the value appended.
        if (usageType.equals(messages[7])) {
            // nothing to do
        } else if (usageType.equals(messages[6]) || usageType.equals(messages[5])) {
            if (hasCertType(cert, sslServerUsage) == false) {
                throw new ChainValidationException(messages[4], ChainValidationException.invalidExtension, cert);
            }
            // Removing the extended key usage OID marks it as handled in the shared critical set.
            criticalSet.remove(extKeyUsageOid);
        } else if (usageType.equals(messages[3]) || usageType.equals(messages[2])) {
            if (hasCertType(cert, sslClientUsage) == false) {
                throw new ChainValidationException(messages[1], ChainValidationException.invalidExtension, cert);
            }       
            criticalSet.remove(extKeyUsageOid);
        } else {
            throw new CertificateException(messages[0] + usageType);
        }
    }

    /**
     * Returns whether the Netscape cert type extension of the certificate
     * allows the given usage. A missing extension allows every usage.
     */
    static boolean hasCertType(X509Certificate cert, String usage) {
        // For an X509CertImpl the parsed extension is read directly. Otherwise the raw extension
        // value is an OCTET STRING wrapping a DER BIT STRING, which is unwrapped and rebuilt as a
        // NetscapeCertTypeExtension before the named bit is read.
        try {
            NetscapeCertTypeExtension certType = null;
            if (cert instanceof X509CertImpl) {
                X509CertImpl certImpl = (X509CertImpl)cert;
                certType = (NetscapeCertTypeExtension) certImpl.getExtension(netscapeCertTypeOid);
                // absent extension imposes no restriction
                if (certType == null)
                    return true;

            } else {
                byte[] extUsageBytes = cert.getExtensionValue(netscapeCertTypeOid.toString());
                if (extUsageBytes == null) {
                    return true;
                }
                DerInputStream extensionIn = new DerInputStream(extUsageBytes);
                byte[] value = extensionIn.getOctetString();
                DerValue derNetscapeValue = new DerValue(value);

                byte[] bytes = derNetscapeValue.getUnalignedBitString().toByteArray();
                certType = new NetscapeCertTypeExtension(bytes);
            }
            // check what we care about only (could have other bits set in theory)
            return ((Boolean)certType.get(usage)).booleanValue();
        } catch (IOException e) {
        }
        // Reached only when parsing threw IOException, so a malformed extension denies the usage.
        return false;
    }
    
    private void checkBasicConstraints(X509Certificate cert, Set criticalSet, int distFromRoot) throws CertificateException {
        criticalSet.remove(basicConstraintsOid);
        // getBasicConstraints returns -1 for a certificate that is not a CA, and otherwise its
        // path length constraint, which is Integer.MAX_VALUE when unlimited.
        int pathLen = cert.getBasicConstraints();

        // check if cert is CA
        if (pathLen < 0) {
            throw new ChainValidationException(messages[9], ChainValidationException.invalidExtension, cert);
        }
        // At index 3 with pathLen 1, 3 - 1 = 2 > 1, so it throws. At index 2, 1 > 1 is false and
        // the certificate passes.
        if (distFromRoot - 1 > pathLen) {
            throw new ChainValidationException(messages[8], ChainValidationException.invalidExtension, cert);
        }
    }
    
    private void checkKeyUsage(X509Certificate cert, Set criticalSet) throws CertificateException {
        criticalSet.remove(keyUsageOid);
        // The policy constraints OID is also cleared from the shared set here, though its value is
        // not read.
        criticalSet.remove(policyConstraintsOid);
        boolean keyUsage[] = cert.getKeyUsage();
        if (keyUsage != null) {
            // getKeyUsage returns null when the extension is absent, and then no restriction
            // applies. Otherwise bit 5 must be set, and an array shorter than 6 counts as unset.
            if (keyUsage.length < 6 || !keyUsage[5] /* keyCertSign bit */)
                throw new ChainValidationException(messages[11], ChainValidationException.invalidExtension, cert);
        }
    }

    @Override
    public Collection getCertificates() {
		// Returns the collection given to the constructor directly.
		return certificates;
	}

	/**
	 * Build a certificate chain, using certs from the local certs collection
	 * where needed.
	 */
	private X509Certificate[] buildChain(X509Certificate[] inputChain, Date validationDate) throws CertificateException {
		// A chain that already contains a trusted cert is used unchanged.
		List chain = new ArrayList(inputChain.length);
		// If any input entry equals a local certificate, the input array itself is returned and
		// the list below is never built.
		for (int i = 0; i < inputChain.length; i++) {
			X509Certificate trustCert = findMatchingCert(inputChain[i]);
			if (trustCert != null) {
				if (debug != null && Debug.isOn(messages[14])) {
					System.out.println(messages[12]);
					System.out.println(trustCert);
				}
				return inputChain;
			}
		}
		for (int i = 0; i < inputChain.length; i++) {
			chain.add(inputChain[i]);
			if (debug != null && Debug.isOn(messages[14])) {
				System.out.println(messages[17] + inputChain[i].toString());
			}
		}
		// Only the last input certificate is extended. A self-issued last certificate, whose
		// subject equals its issuer, gets no issuer lookup and ends in noChain.
		X509Certificate cert = inputChain[inputChain.length - 1];

        X500Principal subject = cert.getSubjectX500Principal();
        X500Principal issuer = cert.getIssuerX500Principal();

        if (!subject.equals(issuer)) {

            List issuerCerts = (List) certsBySubject.get(issuer);
            if (issuerCerts != null) {
                Iterator iter = issuerCerts.iterator();
                // Candidates are tried in the order they were added. The first that is valid at
                // validationDate and whose key verifies cert is appended and the chain returned;
                // for example, if the first candidate is expired it is logged and skipped, and a
                // verifying second one gives a chain one longer than the input.
                while (iter.hasNext()) {
                    X509Certificate issuerCert = (X509Certificate) iter.next();
                    try {
                        issuerCert.checkValidity(validationDate);
                        cert.verify(issuerCert.getPublicKey());
                        chain.add(issuerCert);
                        if (debug != null && Debug.isOn(messages[14])) {
                            System.out.println(messages[12]);
                            System.out.println(issuerCert);
                        }
                        return (X509Certificate[])chain.toArray(emptyCertArray);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(messages[14])) {
                            System.out.println(messages[16]);
                            System.out.println(issuerCert);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(messages[14])) {
                            System.out.println(messages[15]);
                            System.out.println(issuerCert);
                        }
                    } catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(messages[14])) {
                            System.out.println(messages[13]);
                            System.out.println(issuerCert);
                        }
                    }

                }
            }
        }

        if (debug != null && Debug.isOn(messages[14])) {
            System.out.println(messages[18]);
        }
        // Reached when no local certificate has the issuer's name, or none of them passed both
        // checks.
        throw new ChainValidationException(ChainValidationException.noChain);
    }

	/**
	 * Returns the given certificate if the local collection contains an equal
	 * certificate. If there is no match returns null
	 * 
	 * @param inputCert
	 *            The certificate providing the search parameters.
	 */
	private X509Certificate findMatchingCert(X509Certificate inputCert) {

		X500Principal subject = inputCert.getSubjectX500Principal();

		// The subject lookup narrows the search to certificates with the same name, and equals
		// then compares each whole certificate.
		List certs = (List) certsBySubject.get(subject);
		if (certs == null) {
			return null;
		}
		for (Iterator it = certs.iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();
			if (cert.equals(inputCert)) {
				return inputCert;
			}
		}
		return null;
	}

	/**
	 * Maps each X500Principal to the list of local certificates with that subject. It is built
	 * once in the constructor and only read afterwards, by buildChain and findMatchingCert.
	 */
	private Map certsBySubject;

	private Collection certificates;

	public CertChainValidator(String name, Collection certs) {
		super(messages[19], name);
		certificates = certs;
		certsBySubject = new HashMap();
		// Every element must be an X509Certificate or the cast fails. Duplicates and certificates
		// sharing a subject are kept as separate list entries.
		Iterator iter = certificates.iterator();
        while (iter.hasNext()) {
            X509Certificate cert = (X509Certificate) iter.next();
            X500Principal subject = cert.getSubjectX500Principal();
            List subjectCerts = (List) certsBySubject.get(subject);
            if (subjectCerts == null) {
                subjectCerts = new ArrayList(2);
                certsBySubject.put(subject, subjectCerts);
            }
            subjectCerts.add(cert);
        }
    }

    /**
     * Decodes every string of the given array.
     */
    private static String[] decryptStrings(String[] encStrings) {
        // The result keeps the input's length and order, so indexes into messages match positions
        // in the source array.
        String[] result = new String[encStrings.length];

        for (int i = 0, len = encStrings.length; i < len; ++i) {
            result[i] = decryptString(encStrings[i]);
        }
        return result;

    }

    /**
     * Decodes a string stored in masked form: a single character is first
     * masked with 0x1f, then every character is XORed with a repeating
     * five-value key.
     */
    private static String decryptString(String enc) {
        char[] buf = enc.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 0x1f;
        }
        for (int k = 0; k < buf.length; k++) {
            int b;
            switch (k % 5) {
            case 0:
                b = 119;
                break;

            case 1:
                b = 41;
                break;

            case 2:
                b = 4;
                break;

            case 3:
                b = 72;
                break;

            default:
                b = 31;
                break;
            }
            buf[k] = (char) (buf[k] ^ b);
        }
        return (new String(buf)).intern();
    }
}
