/*
 * Carries one navigation maneuver as an Ice class value. It holds an index among a total, a type,
 * road and exit texts, a distance, a linked position status and a guiding step. _iceWriteImpl and
 * _iceReadImpl handle the same fields in the same order inside a single slice tagged with the
 * Slice type id, so any change to one must be mirrored in the other.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.SliceTypeId;

@SliceTypeId("::ConnectedRide::ManeuverData")
public class ManeuverData extends com.zeroc.Ice.Value {
  public ManeuverData clone() {
    return (ManeuverData) super.clone();
  }

  public static String ice_staticId() {
    return "::ConnectedRide::ManeuverData";
  }

  public String ice_id() {
    return ice_staticId();
  }

  protected void _iceWriteImpl(com.zeroc.Ice.OutputStream ostr_) {
    // -1 means no compact type id, and true marks this as the last slice because no base-class
    // slice follows.
    ostr_.startSlice(ice_staticId(), -1, true);
    ostr_.writeInt(this.totalNumberOfManeuvers);
    ostr_.writeInt(this.maneuverIndex);
    dev.ellenor.app.bmw.ice.ManeuverType.ice_write(ostr_, this.type);
    ostr_.writeString(this.nextRoadName);
    ostr_.writeString(this.nextRoadLabel);
    ostr_.writeString(this.exitNumber);
    ostr_.writeString(this.exitText);
    ostr_.writeInt(this.nearDistance);
    // positionStatus is written as a class reference, not inline. On the wire nearDistance comes
    // before it, even though the fields are declared in a different order.
    ostr_.writeValue(this.positionStatus);
    dev.ellenor.app.bmw.ice.GuidingStep.ice_write(ostr_, this.guidingStep);
    ostr_.endSlice();
  }

  protected void _iceReadImpl(com.zeroc.Ice.InputStream istr_) {
    istr_.startSlice();
    this.totalNumberOfManeuvers = istr_.readInt();
    this.maneuverIndex = istr_.readInt();
    this.type = dev.ellenor.app.bmw.ice.ManeuverType.ice_read(istr_);
    this.nextRoadName = istr_.readString();
    this.nextRoadLabel = istr_.readString();
    this.exitNumber = istr_.readString();
    this.exitText = istr_.readString();
    this.nearDistance = istr_.readInt();
    // The reference is assigned through a callback because the referenced instance may only be
    // complete later in the stream.
    istr_.readValue(v -> this.positionStatus = v, PositionStatus.class);
    this.guidingStep = dev.ellenor.app.bmw.ice.GuidingStep.ice_read(istr_);
    istr_.endSlice();
  }

  public ManeuverData(int totalNumberOfManeuvers, int maneuverIndex, dev.ellenor.app.bmw.ice.ManeuverType type, String nextRoadName, String nextRoadLabel, String exitNumber, String exitText, int nearDistance, dev.ellenor.app.bmw.ice.PositionStatus positionStatus, dev.ellenor.app.bmw.ice.GuidingStep guidingStep) {
    this.totalNumberOfManeuvers = totalNumberOfManeuvers;
    this.maneuverIndex = maneuverIndex;
    this.type = type;
    this.nextRoadName = nextRoadName;
    this.nextRoadLabel = nextRoadLabel;
    this.exitNumber = exitNumber;
    this.exitText = exitText;
    this.nearDistance = nearDistance;
    this.positionStatus = positionStatus;
    this.guidingStep = guidingStep;
  }

  public ManeuverData() {
    this.type = dev.ellenor.app.bmw.ice.ManeuverType.Undefined;
    // Strings start empty and the integers at 0, while positionStatus stays null.
    this.nextRoadName = "";
    this.nextRoadLabel = "";
    this.exitNumber = "";
    this.exitText = "";
    this.guidingStep = dev.ellenor.app.bmw.ice.GuidingStep.LifesignPhase;
  }

  public int totalNumberOfManeuvers;

  public int maneuverIndex;

  public dev.ellenor.app.bmw.ice.ManeuverType type;

  public String nextRoadName;

  public String nextRoadLabel;

  public String exitNumber;

  public String exitText;

  public dev.ellenor.app.bmw.ice.PositionStatus positionStatus;

  public dev.ellenor.app.bmw.ice.GuidingStep guidingStep;

  public int nearDistance;

  private static final long serialVersionUID = -3447634256944860344L;
}
