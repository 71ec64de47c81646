/*
 * Static table holding two h entries: a gr and a gs, each built from h.a output.
 */
package com.google.android.gms.common;

final class gq {

    static final h[] a = new h[]{new gr(h.a("")), new gs(h.a(""))};

}
