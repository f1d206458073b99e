/*
 * Carries an error-type object and the certificate at fault alongside the message. The validator
 * throws it with one of the static type constants so that callers can read them back through
 * getErrorType and getCertificate.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * An exception thrown by {@link CertChainValidator} when
 * unable to validate a certificate chain.
 */
public class ChainValidationException extends CertificateException {

    /**
     * Constructors taking only a type cast it to String for the message, and decrypt returns
     * interned Strings, so these constants work as both type and text.
     */
    public static final Object noChain = decrypt("");
    public static final Object unspecified = decrypt("");
    public static final Object invalidExtension = decrypt("");
    public static final Object expired = decrypt("");
    public static final Object notYetValid = decrypt("");
    public static final Object signatureInvalid = decrypt("");
    public static final Object nameMismatch = decrypt("");
    
    private Object errorType;
    private X509Certificate certificate;
    private static final long serialVersionUID = -2752173582448460967L;

    /**
     * The message-only constructors leave errorType and certificate null.
     */
    public ChainValidationException(String message) {
        super(message);
    }
    
    public ChainValidationException(String message, Throwable e) {
        super(message);
        this.initCause(e);
    }
    
    /**
     * Delegates with a null certificate, so the type also becomes the message.
     */
    public ChainValidationException(Object errorType) {
        this(errorType, null);
    }
    
    public ChainValidationException(Object errorType, X509Certificate cert) {
        // The type object itself becomes the message, so it must be a String or null, otherwise
        // the cast throws ClassCastException.
        super((String)errorType);
        this.errorType = errorType;
        this.certificate = cert;
    }
    
    public ChainValidationException(Object errorType, X509Certificate cert, Throwable cause) {
        this(errorType, cert);
        this.initCause(cause);
    }
    
    /**
     * Here the explicit message is used as the text, and the type is stored separately.
     */
    public ChainValidationException(String message, Object errorType, X509Certificate cert) {
        super(message);
        this.errorType = errorType;
        this.certificate = cert;
    }
    
    public ChainValidationException(String message, Object errorType, X509Certificate cert, Throwable cause) {
        this(message, errorType, cert);
        this.initCause(cause);
    }
    
    /**
     * @return the errorType
     */
    
    public Object getErrorType() {
        return errorType;
    }
    
    /**
     * @return the certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Decodes a string stored in masked form: every character is XORed with
     * a repeating five-value key.
     */
    private static String decrypt(String enc) {
        char[] buf = enc.toCharArray();
        for (int k = 0; k < buf.length; k++) {
            int b;
            switch (k % 5) {
            case 0:
                b = 8;
                break;
            case 1:
                b = 77;
                break;
            case 2:
                b = 39;
                break;
            case 3:
                b = 87;
                break;
            default:
                b = 103;
                break;
            }
            buf[k] = (char) (buf[k] ^ b);
        }
        // intern returns the pooled instance, so each constant is the same object as any other
        // interned string with equal text.
        return new String(buf).intern();
    }
}
