/*
 * Subclass of cl that passes its bytes to the superclass and overrides b() to return h.a("").
 */
package com.google.android.gms.common;

final class m
  extends cl
{
  m(byte[] bytes)
  {
    super(bytes);
  }
  
  @Override
  protected byte[] b()
  {
    return h.a("");
  }
}
