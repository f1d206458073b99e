package com.ibm.jsse2.util;

/**
 * Implemented by keys that know their own size.
 */
public interface KeySizeProvider {

    int getKeySize();
}
