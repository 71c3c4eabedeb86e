package com.calretia.rootin.utility;

/**
 * Box around the suburban network the app serves (CR, WR, HR, TH and DN-PL lines), from Dahanu
 * Road in the north-west and Kasara in the north-east down to Khopoli, Panvel and Churchgate/CSMT.
 * A location fix outside it counts as outside the city.
 */
public class CityBounds {

    public static Double minLatitude = 18.70;
    public static Double maxLatitude = 20.10;
    public static Double minLongitude = 72.60;
    public static Double maxLongitude = 73.60;
}
