// Stand-in for the vendor runtime's PKCS#11 key: a key held on a device.
// No device is rebuilt here; a device key would extend this class.
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    // frees the key on its device
    public abstract void rm();
}
