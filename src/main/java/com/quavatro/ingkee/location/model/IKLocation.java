/*
 * A plain data holder with public fields; address fields start as empty strings rather than null
 * until a lookup fills them.
 */
package com.quavatro.ingkee.location.model;

/**
 * A location fix with its address. A new one stands for "no fix": latitude and longitude "200",
 * outside the valid range, which LocationManagerProxy checks for.
 */
public class IKLocation {
    public long locationTime;
    /**
     * Coordinates are kept as text, so callers compare or parse strings.
     */
    public String latitude = "200";
    public String longitude = "200";
    public String country = "";
    public String province = "";
    public String city = "";
    public String cityCode = "";
    public String adCode = "";
    public String originCountry = "";
    public String district = "";
}
