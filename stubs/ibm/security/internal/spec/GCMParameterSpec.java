// Stand-in for the vendor runtime's GCM parameters: the JDK's GCM parameters
// (tag length and nonce) that also carry the additional authenticated data.
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tagBits, byte[] iv) {
        super(tagBits, iv);
    }

    public void setAAD(byte[] src, int offset, int len) {
        aad = Arrays.copyOfRange(src, offset, offset + len);
    }
}
