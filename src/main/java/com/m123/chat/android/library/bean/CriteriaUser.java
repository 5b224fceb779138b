/*
 * Holds the filters of a user search with defaults of 40 results, ages 18 to 99, connected users
 * only, 0 for both distances and -1 for sex and the three Integer type fields. Setters store
 * values as given, with no range or consistency checks. toString flattens every field into one
 * line.
 */
package com.m123.chat.android.library.bean;

public class CriteriaUser {

    /** Maximum number of results to return. */
    private int max = 40;
    /** sex of the user, -1 matches all */
    private int sex = -1;
    /** The User Service Type */
    private Integer serviceType = -1;
    /** The User Dating Sex */
    private Integer datingSex = -1;
    /** The User Dating Type */
    private Integer datingType = -1;
    
    /** The minimum age criteria */
    private int ageMin = 18;
    /** The maximum age criteria */
    private int ageMax = 99;
    /** Indicates if the user must have a picture. */
    private boolean onlyUsersWithPicture = false;
    /** Indicates if the user must have albums */
    private boolean onlyWithAlbums = false;
    /** The nickname criteria */
    private String nickname = null;
    /** The keyword criteria */
    private String keyword = null;
    /** User country criteria */
    private String countryISO3 = null;
    /** User department criteria */
    private String department = null;
    /** Indicate to search user only connected */
    private boolean onlyConnected = true;
    /** Min distance from user */
    private int distanceMin = 0;
    /** Max distance from user */
    private int distanceMax = 0;

    public int getMax() {
        return this.max;
    }

    /**
     * Stored without bounds checking, so 0 or a negative count is kept as is.
     */
    public void setMax(final int max) {
        this.max = max;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setKeyword(final String keyword) {
        this.keyword = keyword;
    }

    public int getAgeMin() {
        return this.ageMin;
    }

    /**
     * Not checked against ageMax: setting ageMin to 50 while ageMax stays 30 is accepted, and both
     * values are kept.
     */
    public void setAgeMin(final int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return this.ageMax;
    }

    public void setAgeMax(final int ageMax) {
        this.ageMax = ageMax;
    }

    public int getSex() {
        return this.sex;
    }

    public void setSex(final int sex) {
        this.sex = sex;
    }

    public boolean isOnlyUsersWithPicture() {
        return this.onlyUsersWithPicture;
    }

    public void setOnlyUsersWithPicture(final boolean onlyUsersWithPicture) {
        this.onlyUsersWithPicture = onlyUsersWithPicture;
    }

    public boolean isOnlyConnected() {
        return this.onlyConnected;
    }

    /**
     * A new instance has this set to true, so a search that should also include users who are not
     * connected must call this with false.
     */
    public void setOnlyConnected(final boolean onlyConnected) {
        this.onlyConnected = onlyConnected;
    }

    public String getDepartment() {
        return this.department;
    }

    public void setDepartment(final String department) {
        this.department = department;
    }

    public boolean isOnlyWithAlbums() {
        return this.onlyWithAlbums;
    }

    public void setOnlyWithAlbums(final boolean onlyWithAlbums) {
        this.onlyWithAlbums = onlyWithAlbums;
    }

    /**
     * Unlike sex, serviceType, datingSex and datingType are boxed Integer values. A null passed to
     * setServiceType or setDatingType is kept, and the getter then returns null, so unboxing it
     * into an int throws NullPointerException.
     */
    public Integer getServiceType() {
        return this.serviceType;
    }

    public void setServiceType(final Integer serviceType) {
        this.serviceType = serviceType;
    }

    public Integer getDatingSex() {
        return this.datingSex;
    }

    public Integer getDatingType() {
        return this.datingType;
    }

    public void setDatingType(final Integer datingType) {
        this.datingType = datingType;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public int getDistanceMin() {
        return this.distanceMin;
    }

    /**
     * Both distances default to 0 and neither setter checks the other, so a minimum above the
     * maximum is stored unchanged.
     */
    public void setDistanceMin(final int distanceMin) {
        this.distanceMin = distanceMin;
    }

    public int getDistanceMax() {
        return this.distanceMax;
    }

    public void setDistanceMax(final int distanceMax) {
        this.distanceMax = distanceMax;
    }

    public String getCountryISO3() {
        return countryISO3;
    }

    /**
     * The code is stored exactly as passed, with no case change or length check, and null restores
     * the default of null.
     */
    public void setCountryISO3(String countryISO3) {
        this.countryISO3 = countryISO3;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order. Separators mix ", " and ",", and null values print
        // as the word null, so anything splitting this line must handle both separators.
        return "max=" + this.max +
                ", sex=" + this.sex +
                ",serviceType=" + this.serviceType +
                ",datingSex=" + this.datingSex +
                ",datingType=" + this.datingType +
                ", ageMin=" + this.ageMin +
                ", ageMax=" + this.ageMax +
                ", onlyUsersWithPicture=" + this.onlyUsersWithPicture +
                ", onlyWithAlbums=" + this.onlyWithAlbums +
                ", nickname=" + this.nickname +
                ", keyword=" + this.keyword +
                ", countryISO3=" + this.countryISO3 +
                ", department=" + this.department +
                ", onlyConnected=" + this.onlyConnected +
                ", distanceMin=" + this.distanceMin +
                ", distanceMax=" + this.distanceMax;
    }

}
