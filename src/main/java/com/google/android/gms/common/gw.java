/*
 * Static table holding two h entries: a gx and a gy, each built from h.a output.
 */
package com.google.android.gms.common;

final class gw {

    static final h[] a = new h[]{new gx(h.a("")), new gy(h.a(""))};

}
