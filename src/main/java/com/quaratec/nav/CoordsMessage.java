/*
 * Holds a longitude/latitude pair as floats and writes it to a NativeTransferStream, longitude
 * first and then latitude. The getters widen to double, and the setters return this so calls can
 * be chained.
 */
package com.quaratec.nav;

public final class CoordsMessage implements NativeSerializedMessage {
    private float lon;
    private float lat;

    public CoordsMessage(float longitude, float latitude) {
        lon = longitude;
        lat = latitude;
    }

    public double getLon() {return lon;}
    public CoordsMessage setLon(float v) {lon = v; return this;}
    public double getLat() {return lat;}
    public CoordsMessage setLat(float v) {lat = v; return this;}

    public void Serialize(NativeTransferStream data) {
        data.pushFloat(lon);
        data.pushFloat(lat);
    }
}
