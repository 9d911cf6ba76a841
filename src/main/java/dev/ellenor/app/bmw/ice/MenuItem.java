/*
 * An Ice class value with no fields: each write and read handles one empty slice that carries only
 * the Slice type id, so instances can still be sent by reference inside sequences.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.SliceTypeId;

@SliceTypeId("::ConnectedRide::MenuItem")
public class MenuItem extends com.zeroc.Ice.Value {
  public MenuItem clone() {
    return (MenuItem) super.clone();
  }

  public static String ice_staticId() {
    return "::ConnectedRide::MenuItem";
  }

  public String ice_id() {
    return ice_staticId();
  }

  protected void _iceWriteImpl(com.zeroc.Ice.OutputStream ostr_) {
    ostr_.startSlice(ice_staticId(), -1, true);
    ostr_.endSlice();
  }

  protected void _iceReadImpl(com.zeroc.Ice.InputStream istr_) {
    istr_.startSlice();
    istr_.endSlice();
  }

  public MenuItem() {
  }

  private static final long serialVersionUID = 744078020273073597L;
}
