/*
 * Static table holding two h entries: a gu and a gv, each built from h.a output.
 */
package com.google.android.gms.common;

final class gt {

    static final h[] a = new h[]{new gu(h.a("")), new gv(h.a(""))};

}
