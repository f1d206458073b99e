// The README example: validates a chain against trusted certificates, checks a
// host name and prints the end certificate's key size.
// Usage: ChainCheck trusted.pem chain.pem hostname
import com.ibm.jsse2.util.CertChainValidator;
import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.KeyUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class ChainCheck {

    static Collection<? extends Certificate> read(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    public static void main(String[] args) throws Exception {
        Collection<? extends Certificate> trusted = read(args[0]);
        X509Certificate[] chain = read(args[1]).toArray(new X509Certificate[0]);
        try {
            // the empty usage: the usage names the validator knows are hidden strings, empty here
            X509Certificate[] path = new CertChainValidator("", trusted).validate(chain, null, null);
            for (X509Certificate cert : path)
                System.out.println("chain: " + cert.getSubjectX500Principal());
            HostnameChecker.getInstance(HostnameChecker.TYPE_TLS).verify(args[2], path[0]);
            System.out.println("host name matches: " + args[2]);
            System.out.println("key size: " + KeyUtil.getKeySize(path[0].getPublicKey()));
        } catch (CertificateException e) {
            System.out.println("refused: " + e);
        }
    }
}
