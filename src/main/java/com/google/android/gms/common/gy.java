/*
 * Subclass of cl that forwards its constructor bytes to cl and overrides b() to return h.a output.
 */
package com.google.android.gms.common;

final class gy extends cl {

    gy(byte[] bs) {
        super(bs);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }

}
