// Stand-in for the vendor runtime's own certificate class. The JDK's
// certificate factory never makes one, so it is left abstract.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate {

    // the decoded extension of that type, or null
    public abstract Object getExtension(ObjectIdentifier oid);
}
