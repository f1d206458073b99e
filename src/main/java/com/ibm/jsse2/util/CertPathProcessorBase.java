package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * The base of the certificate path validators.
 */
public abstract class CertPathProcessorBase {

    static final X509Certificate[] emptyCertArray = new X509Certificate[0];

    // the usage the path is checked for
    final String usageType;

    // the date the path is checked at; null means now
    Date validityDate;

    // type names the processor's algorithm; variant is the usage
    CertPathProcessorBase(String type, String variant) {
        usageType = variant;
    }

    abstract X509Certificate[] validatePath(X509Certificate[] chain,
            Collection otherCerts, Object parameter) throws CertificateException;

    public abstract Collection getCertificates();

    // validates a chain, completing it from the trusted certificates
    public X509Certificate[] validate(X509Certificate[] chain, Collection otherCerts, Object parameter)
            throws CertificateException {
        return validatePath(chain, otherCerts, parameter);
    }

    public void setValidityDate(Date date) {
        validityDate = date;
    }
}
