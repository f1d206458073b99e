/*
 * Checks X.509 certificate chains against a fixed set of trusted certificates, using the PKIX
 * CertPathValidator to validate a chain or the PKIX CertPathBuilder to build one. Both
 * constructors fill trustedCerts and params, then initialize indexes the trusted certificates by
 * subject and creates the CertificateFactory. validatePath(chain, otherCerts, authType) picks one
 * route: a trusted cert found inside the chain, a trusted issuer of the last cert, the chain's own
 * last cert as the only anchor in single-anchor mode, or building a new path. Every route that
 * validates or builds works on a clone of params, so these routes leave the template unchanged.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class TrustAnchorChainBuilder extends CertPathProcessorBase {

    /**
     * Table of thirteen strings filled by the static block; it supplies the algorithm and provider
     * arguments to the getInstance calls and the exception message prefixes.
     */
    private static final String[] STRINGS;

    private static final boolean enabled = true;

    // trusted certs set for fast lookups
    private final Set trustedCerts;

    // parameters object used by CertPathBuilder, with trust anchors filled in
    private final PKIXBuilderParameters params;

    // length of the last chain passed to the validator
    private int lastPathLength = -1;

    // collection trustedCerts, mapped by subject
    // Map(X500Principal -> X509Certificate)
    private Map certsBySubject;

    // CertificateFactory used to create CertPaths
    private CertificateFactory certFactory;

    // boolean indicating whether we operate in single anchor mode
    private boolean singleAnchorMode = false;

    /**
     * Every element must be an X509Certificate, or the cast throws ClassCastException; each one
     * becomes a TrustAnchor with no name constraints, and an empty collection makes
     * PKIXBuilderParameters throw, which is rethrown as a RuntimeException.
     */
    public TrustAnchorChainBuilder(String name, Collection collection) {
        super(STRINGS[6], name);
        // A Set is kept by reference, so later caller changes show in getCertificates and in the
        // contains check, but not in params or certsBySubject, which are built only once.
        if (collection instanceof Set) {
            trustedCerts = (Set) collection;
        } else {
            trustedCerts = new HashSet(collection);
        }
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            X509Certificate cert = (X509Certificate) iter.next();
            TrustAnchor anchor = new TrustAnchor(cert, null);
            anchors.add(anchor);
        }
        try {
            params = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(STRINGS[7] + e.toString(), e);
        }
        disableRevocation(name);

        initialize();
    }

    /**
     * The given params object is kept as is, not cloned, so later caller changes to it affect
     * validation; anchors that carry only a name and key have no certificate and are left out of
     * trustedCerts and certsBySubject, though they stay in params.
     */
    public TrustAnchorChainBuilder(String name, PKIXBuilderParameters params) {
        super(STRINGS[6], name);
        trustedCerts = new HashSet();
        for (Iterator iter = params.getTrustAnchors().iterator(); iter.hasNext();) {
            TrustAnchor anchor = (TrustAnchor) iter.next();
            X509Certificate root = anchor.getTrustedCert();
            if (root != null) {
                trustedCerts.add(root);
            }
        }
        this.params = params;

        initialize();
    }

    // method contains common initialization code for the two ctors
    private void initialize() {
        // If two trusted certs share a subject, the one iterated later replaces the earlier, so
        // lookups by subject find only one certificate per name.
        certsBySubject = new HashMap();
        for (Iterator iter = trustedCerts.iterator(); iter.hasNext();) {
            X509Certificate cert = (X509Certificate) iter.next();
            certsBySubject.put(cert.getSubjectX500Principal(), cert);
        }

        try {
            // The factory is created once here; a missing type or provider becomes an unchecked
            // RuntimeException, so construction fails.
            certFactory = CertificateFactory.getInstance(STRINGS[3], STRINGS[2]);
        } catch (CertificateException e) {
            throw new RuntimeException(STRINGS[1], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[0], e);
        }

        // usageType is inherited; matching it against STRINGS[4] decides whether validatePath
        // takes the single-anchor branch.
        singleAnchorMode = usageType.equals(STRINGS[4]);
    }

    @Override
    public Collection getCertificates() {
        return trustedCerts;
    }

    // return lastPathLength
    public int getLastPathLength() {
        // Stays -1 until the validator has been reached once; the leaf-is-trusted shortcut and
        // buildPath do not update it.
        return lastPathLength;
    }

    private void disableRevocation(String s) {
        params.setRevocationEnabled(false);
    }

    public PKIXBuilderParameters getParams() {
        return params;
    }

    @Override
    X509Certificate[] validatePath(X509Certificate[] chain, Collection otherCerts,
            Object authType) throws CertificateException {

        // Null and empty chains are rejected before any index is read, because chain[0] and
        // chain[chain.length - 1] are used below.
        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(STRINGS[8]);
        }

        int trustedCertIndex = -1;
        // Finds the lowest index holding a trusted cert; contains relies on X509Certificate
        // equality, which compares encoded forms.
        loop: for (int i = 0; i < chain.length; i++) {
            if (trustedCerts.contains(chain[i])) {
                trustedCertIndex = i;
                break loop;
            }
        }

        // check if we found a trusted cert in the certificate chain
        if (trustedCertIndex != -1) {
            // A trusted leaf is returned alone, with no validation and no change to
            // lastPathLength.
            if (trustedCertIndex == 0) {
                // special case where trusted cert is first cert in chain
                return new X509Certificate[] { chain[0] };
            }

            // Trusted cert is not first cert in chain. Truncate and validate
            // chain.
            X509Certificate[] certs = new X509Certificate[trustedCertIndex];
            // Keeps only the certificates before the trusted one, since that cert is already a
            // trust anchor in params; for [leaf, intA, root] with root trusted at index 2, [leaf,
            // intA] is validated and the result is [leaf, intA, anchorCert].
            System.arraycopy(chain, 0, certs, 0, trustedCertIndex);
            return validateChain(certs);
        }

        // at this point, we know that the end certificate in the chain is
        // untrusted

        X509Certificate lastCert = chain[chain.length - 1];

        X500Principal lastIssuer = lastCert.getIssuerX500Principal();
        X500Principal lastSubject = lastCert.getSubjectX500Principal();
        // Applies only when some trusted cert has the last cert's issuer as its subject and the
        // last cert is not self-issued.
        if (certsBySubject.containsKey(lastIssuer) && !lastIssuer.equals(lastSubject)) {
            // certsBySubject holds one cert per subject, so this is the only candidate tried for
            // the issuer.
            X509Certificate rootCA = (X509Certificate) certsBySubject.get(lastIssuer);

            // if the trusted issuer did not sign the last cert, continue below
            if (isSignedBy(rootCA, lastCert)) {
                return validateChain(chain);
            }
        }

        // In this mode the chain's last certificate becomes the only anchor for the rest; for a
        // chain of three, the first two are validated against the third, and a one-element chain
        // goes straight to the exception.
        if (singleAnchorMode) {
            if (chain.length > 1) {
                X509Certificate[] certs = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, certs, 0, certs.length);
                PKIXBuilderParameters params = (PKIXBuilderParameters) this.params.clone();
                try {
                    params
                            .setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1],
                                    null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(certs, params);
            }
            throw new ChainValidationException(ChainValidationException.noChain);
        }

        // CA is not trusted
        return buildPath(chain, otherCerts);
    }

    /**
     * In single-anchor mode the signature is verified with the CA's public key, and any exception
     * means false; otherwise true is returned with no check, so a subject match alone sends the
     * chain to validateChain, where the PKIX validator checks it.
     */
    private boolean isSignedBy(X509Certificate cacert, X509Certificate cert) {
        if (singleAnchorMode) {
            try {
                cert.verify(cacert.getPublicKey());
                return true;
            } catch (Exception e) {
            }
            return false;
        }
        return true;
    }

    /**
     * A PKIX CertPath does not contain its anchor, so the anchor's certificate is appended; a
     * two-cert path yields a three-element array, and an anchor given only by name and key throws.
     */
    private static X509Certificate[] toChainArray(CertPath path, TrustAnchor anchor)
            throws CertificateException {
        List certList = path.getCertificates();
        X509Certificate[] certs = new X509Certificate[certList.size() + 1];
        certList.toArray(certs);
        X509Certificate trustedCert = anchor.getTrustedCert();
        if (trustedCert == null) {
            throw new ChainValidationException(STRINGS[5]);
        }
        certs[certs.length - 1] = trustedCert;
        return certs;
    }

    private void applyDate(PKIXBuilderParameters p) {
        // validityDate is inherited; when it is null, the parameters keep their default of the
        // current time.
        if (validityDate != null) {
            p.setDate(validityDate);
        }
    }

    // front end of builder.validate, used to verify certificate chains
    // specified as arrays
    private X509Certificate[] validateChain(X509Certificate[] chain) throws CertificateException {
        // use an independent copy of the template params
        PKIXBuilderParameters p = (PKIXBuilderParameters) params.clone();
        // Cloning keeps applyDate and any other per-call change out of the shared template.
        return validatePath(chain, p);
    }

    private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters p)
            throws CertificateException {
        try {
            applyDate(p);

            // A new validator instance is fetched on each call.
            CertPathValidator validator = CertPathValidator.getInstance(STRINGS[6], STRINGS[9]);

            CertPath path = certFactory.generateCertPath(Arrays.asList(chain));

            // Set before validate runs, so it records the length even when validation then fails.
            lastPathLength = chain.length;

            CertPathValidatorResult validatorResult = validator.validate(path, p);
            PKIXCertPathValidatorResult pkixResult = (PKIXCertPathValidatorResult) validatorResult;
            TrustAnchor anchor = pkixResult.getTrustAnchor();

            return toChainArray(path, anchor);
        } catch (GeneralSecurityException e) {
            // Every GeneralSecurityException, including a failed getInstance or generateCertPath,
            // is rethrown as ChainValidationException with the cause kept.
            throw new ChainValidationException(STRINGS[12] + e.toString(), e);
        }
    }

    // front end of builder.build(), used to build path;
    private X509Certificate[] buildPath(X509Certificate[] chain, Collection otherCerts)
            throws CertificateException {
        // Works on a clone so the target constraint and the added store stay out of the shared
        // params.
        try {
            PKIXBuilderParameters p = (PKIXBuilderParameters) params.clone();
            applyDate(p);

            X509CertSelector selector = new X509CertSelector();
            // Requires the built path to end at exactly the chain's first certificate.
            selector.setCertificate(chain[0]);
            p.setTargetCertConstraints(selector);

            // The candidate pool is the whole chain plus otherCerts, with null otherCerts allowed;
            // the builder may choose intermediates from either.
            Collection certs = new ArrayList();
            certs.addAll(Arrays.asList(chain));
            if (otherCerts != null) {
                certs.addAll(otherCerts);
            }

            CertStoreParameters csp = new CollectionCertStoreParameters(certs);
            CertStore store = CertStore.getInstance(STRINGS[11], csp, STRINGS[9]);
            p.addCertStore(store);

            CertPathBuilder builder = CertPathBuilder.getInstance(STRINGS[6], STRINGS[9]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(p);

            // The result array runs from the leaf to the anchor's certificate, in the same form as
            // the validator route returns.
            return toChainArray(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException(STRINGS[10] + e.toString(), e);
        }
    }

    // XOR-decodes the string table
    static {
        String[] s = new String[13];
        String obf;
        int hash = -1;
        char[] data;
        char obf_byte;
        int i;

        // The loop makes thirteen passes as hash goes from -1 to 11, and each character is XORed
        // with a key chosen by its position modulo 5.
        for (String s1 = ""; hash != 12; s1 = "") {
            data = s1.toCharArray();
            for (i = 0; i < data.length;) {
                switch (i % 5) {
                case 0:
                    obf_byte = 40;
                    break;
                case 1:
                    obf_byte = 105;
                    break;
                case 2:
                    obf_byte = 87;
                    break;
                case 3:
                    obf_byte = 63;
                    break;
                default:
                    obf_byte = 38;
                }
                data[i++] ^= obf_byte;
            }
            obf = new String(data).intern();

            // The first pass (hash -1) hits default and fills s[0]; each later pass n fills s[n +
            // 1], so each of the thirteen slots is written exactly once.
            switch (hash) {
            case 0:
                s[1] = obf;
                break;
            case 1:
                s[2] = obf;
                break;
            case 2:
                s[3] = obf;
                break;
            case 3:
                s[4] = obf;
                break;
            case 4:
                s[5] = obf;
                break;
            case 5:
                s[6] = obf;
                break;
            case 6:
                s[7] = obf;
                break;
            case 7:
                s[8] = obf;
                break;
            case 8:
                s[9] = obf;
                break;
            case 9:
                s[10] = obf;
                break;
            case 10:
                s[11] = obf;
                break;
            case 11:
                s[12] = obf;
                break;
            default:
                s[0] = obf;
            }
            hash++;
        }
        STRINGS = s;
    }
}
