/*
 * Carries one fare's details for a current-fares list: driver name and contact, pickup and dropoff
 * places and coordinates, vehicle data, request and reservation dates, and several state strings.
 * Every field is set once in the constructor and is only read back through getters, so an instance
 * never changes after it is built.
 */
package com.alletec.eurotaxi;

public class CurrentFaresList {
	
	private String driverName;
	private String driverContact;
	private String pickupPlace;
	private String dropoffPlace;
	/**
	 * Coordinates are held as doubles, while DBAdapter's currentfares table stores them as text
	 * columns, so values read from a cursor must be parsed before they reach the constructor.
	 */
	private double pickupLatitude;
	private double pickupLongitude;
	private double dropoffLatitude;
	private double dropoffLongitude;	
	/**
	 * The state strings are kept exactly as given; nothing here checks or interprets their values.
	 */
	private String fareState;
	private String brand;
	private String model;
	private String licencePlate;
	
	private String dateRequest;
	private String dateReservation;
	
	private String reservationState;
	private String driverState;
	/**
	 * Held as a string rather than a boolean, matching the text column isreservation, so callers
	 * compare its text.
	 */
	private String isReservation;
	

	/**
	 * Arguments are positional and easy to mix up: each coordinate pair is latitude then
	 * longitude, as in the fields and getters. Dates and states stay as the strings stored in the
	 * table.
	 */
	public CurrentFaresList(String driverName, String driverContact, String pickupPlace, String dropoffPlace, double pickupLatitude, double pickupLongitude, double dropoffLatitude, double dropoffLongitude, String brand, String model, String licencePlate, String ignored, String dateRequest, String dateReservation,  String fareState, String driverState, String reservationState, String isReservation) {
		
		this.driverName = driverName;
		this.driverContact = driverContact;
		this.pickupPlace = pickupPlace;
		this.dropoffPlace = dropoffPlace;
		this.pickupLatitude = pickupLatitude;
		this.pickupLongitude = pickupLongitude;
		this.dropoffLatitude = dropoffLatitude;
		this.dropoffLongitude = dropoffLongitude;		
		this.brand = brand;
		this.model = model;
		this.licencePlate = licencePlate;		
		this.dateRequest = dateRequest;
		this.dateReservation = dateReservation;		
		// The states are passed after the two dates, in a different order from the field
		// declarations above.
		this.fareState = fareState;
		this.driverState = driverState;
		this.reservationState = reservationState;
		this.isReservation = isReservation;
	} 

	public String getDriverName() {
        return driverName;
    }
	
	public String getDriverContact() {
        return driverContact;
    }
	
    public String getPickupPlace() {
        return pickupPlace;
    }

    public String getDropoffPlace() {
        return dropoffPlace;
    }
    
    public double getPickupLatitude() {
        return pickupLatitude;
    }
    
    public double getPickupLongitude() {
        return pickupLongitude;
    }

    public double getDropoffLatitude() {
        return dropoffLatitude;
    }
    
    public double getDropoffLongitude() {
        return dropoffLongitude;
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
	
	/**
	 * Dates come back as the unparsed strings stored in the table; any formatting or comparison is
	 * up to the caller.
	 */
	public String getDateRequest() {
        return dateRequest;
    }
	
	public String getDateReservation() {
        return dateReservation;
    }  

	public String getFareState() {
        return fareState;
    }
	
	public String getDriverState() {
        return driverState;
    }
	
	public String getReservationState() {
        return reservationState;
    }
	
	public String getIsReservation() {
        return isReservation;
    }
}
