/*
 * Holds one fare row as a value that is filled once by the constructor and never changed
 * afterwards; of its thirteen fields, only name, contact, brand, model and licence plate have
 * getters.
 */
package com.alletec.eurotaxi;

/**
 * One fare from the local fares table as the trip screen lists it: driver, places, coordinates,
 * options and car.
 */
public class FareList {

    private String name;
    private String contact;
    private String pickupPlace;
    private String dropoffPlace;
    /**
     * Coordinates are stored as given, with no check of range and no special meaning for 0.
     */
    private double pickupLatitude;
    private double pickupLongitude;
    private double dropoffLatitude;
    private double dropoffLongitude;
    private String obs;
    private String payment;
    private String brand;
    private String model;
    private String licencePlate;

    /**
     * Callers passing arguments by position must keep the coordinate order: pickup latitude,
     * pickup longitude, drop-off latitude, drop-off longitude.
     */
    public FareList(String name, String contact, String pickupPlace, String dropoffPlace,
                    double pickupLatitude, double pickupLongitude, double dropoffLatitude, double dropoffLongitude,
                    String obs, String payment, String brand, String model, String licencePlate) {
        this.name = name;
        this.contact = contact;
        this.pickupPlace = pickupPlace;
        this.dropoffPlace = dropoffPlace;
        this.pickupLatitude = pickupLatitude;
        this.pickupLongitude = pickupLongitude;
        this.dropoffLatitude = dropoffLatitude;
        this.dropoffLongitude = dropoffLongitude;
        this.obs = obs;
        this.payment = payment;
        this.brand = brand;
        this.model = model;
        this.licencePlate = licencePlate;
    }

    public String getName() {
        return name;
    }

    public String getContact() {
        return contact;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getLicencePlate() {
        return licencePlate;
    }
}
