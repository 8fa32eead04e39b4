/*
 * A plain mutable bean for one store. Every field is set through its setter after construction,
 * and nothing here validates or derives a value, so the distance is only stored as it is given.
 */
package no.talrimex.faktura.data;

/**
 * A store from the stores list, with its distance from the user's location once it is known.
 */
public class TelenorRetailer {

    /**
     * The two kinds of store; storeType stays null until setStoreType is called.
     */
    public enum StoreType {
        TELENOR_STORE, UNKNOW_STORE
    }

    /**
     * This is a primitive long, so an unset id reads as 0 rather than null.
     */
    private long telenorStoreId;
    private String name;
    private StoreType storeType;
    private String county;
    private String postCode;
    private String city;
    private String address;
    /**
     * Latitude and longitude are plain doubles that start at 0.0 until set, and no range is
     * enforced.
     */
    private double latitude;
    private double longitude;
    private String emailAddress;
    /**
     * Contact details and opening hours are kept as free text, so no format is checked.
     */
    private String phoneNumber;
    private String openingHours;
    /**
     * Starts at 0.0 until setDistanceInMetres is called, so an unset distance reads the same as
     * zero metres.
     */
    private double distanceInMetres;

    public long getTelenorStoreId() {
        return telenorStoreId;
    }

    public void setTelenorStoreId(long telenorStoreId) {
        this.telenorStoreId = telenorStoreId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public double getDistanceInMetres() {
        return distanceInMetres;
    }

    public void setDistanceInMetres(double distanceInMetres) {
        this.distanceInMetres = distanceInMetres;
    }
}
