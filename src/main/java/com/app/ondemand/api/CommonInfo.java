package com.app.ondemand.api;

/**
 * Fields shared by the sign-up form data and the account data from the server.
 */
public class CommonInfo {
    public String error;
    public String authToken;
    /**
     * birthYear and zipCode are ints, so an unset one reads as 0.
     */
    public int birthYear;
    public String email;
    public String gender;
    public String phoneNumber;
    public int zipCode;
}
