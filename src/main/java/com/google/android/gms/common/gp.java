/*
 * Subclass of cl that passes its constructor bytes to cl and overrides b() to return h.a output.
 */
package com.google.android.gms.common;

final class gp extends cl {
    gp(byte[] bs) {
        super(bs);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
