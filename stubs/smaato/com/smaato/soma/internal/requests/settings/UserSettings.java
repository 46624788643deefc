/*
 * Stand-in for the Smaato SDK's UserSettings, which no registry serves: a plain holder of the
 * targeting values that PrineRelSDKSettings sets, with getters for the caller that reads them.
 */
package com.smaato.soma.internal.requests.settings;

public class UserSettings {

    public enum Gender {
        UNSET, MALE, FEMALE
    }

    private double latitude;
    private double longitude;
    private int age;
    private Gender userGender = Gender.UNSET;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }

    public void setUserGender(Gender userGender) {
        this.userGender = userGender;
    }

    public Gender getUserGender() {
        return userGender;
    }
}
