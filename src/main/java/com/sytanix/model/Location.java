/*
 * A place that is read from JSON and also stored in a local ORMLite table. JSON "id" is stored as
 * backendId, while a separate generated rowId owns the "id" column. getLabel builds the text to
 * show, and equality covers the backend id and the string fields but ignores the row and the usage
 * timestamp.
 */
package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sytanix.util.NullSafeComparator;

import java.io.Serializable;

import roboguice.util.Strings;

@DatabaseTable
public class Location implements Serializable, Comparable<Location> {

    @JsonIgnore
    private static final long serialVersionUID = 1L;

    @JsonProperty(value = "id")
    @DatabaseField(columnName = "backendId")
    private int id;

    @JsonProperty(value = "city")
    @DatabaseField
    private String city;

    @JsonProperty(value = "subdivisionCode")
    @DatabaseField
    private String subdivisionCode;

    @JsonProperty(value = "subdivisionName")
    @DatabaseField
    private String subdivisionName;

    @JsonProperty(value = "countryCode")
    @DatabaseField
    private String countryCode;

    @JsonProperty(value = "countryName")
    @DatabaseField
    private String countryName;

    @JsonProperty(value = "countrySubCode")
    @DatabaseField
    private String countrySubCode;

    @JsonProperty(value = "currencyCode")
    @DatabaseField
    private String currencyCode;

    @JsonProperty(value = "displayName")
    @DatabaseField
    private String displayName;

    @JsonIgnore
    @DatabaseField(columnName = "id", generatedId = true)
    private int rowId;

    /**
     * Set by the display-name constructor, and isValid rejects it. The no-argument constructor
     * leaves id at 0, which still counts as valid.
     */
    @JsonIgnore
    public final static int INVALID_ID = -1;

    /**
     * Column names for queries. ORMLite names a column after its field when no columnName is
     * given, so these must match the field names.
     */
    @JsonIgnore
    public final static String DB_FIELD_USAGE_TIMESTAMP = "usageTimestamp";
    @JsonIgnore
    public final static String DB_FIELD_DISPLAY_NAME    = "displayName";

    @JsonIgnore
    @DatabaseField
    private long usageTimestamp;

    /**
     * ORMLite and Jackson build instances through this no-argument constructor before filling
     * fields.
     */
    public Location() {
    }

    /**
     * For a location typed as free text: it is marked invalid and has no other parts, so getLabel
     * returns the given name.
     */
    public Location(final String displayName) {
        this.id = INVALID_ID;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSubdivisionCode() {
        return subdivisionCode;
    }

    public void setSubdivisionCode(String subdivisionCode) {
        this.subdivisionCode = subdivisionCode;
    }

    public String getSubdivisionName() {
        return subdivisionName;
    }

    public void setSubdivisionName(String subdivisionName) {
        this.subdivisionName = subdivisionName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountrySubCode() {
        return countrySubCode;
    }

    public void setCountrySubCode(String countrySubCode) {
        this.countrySubCode = countrySubCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public long getUsageTimestamp() {
        return usageTimestamp;
    }

    public void setUsageTimestamp(long usageTimestamp) {
        this.usageTimestamp = usageTimestamp;
    }

    /**
     * Kept out of JSON so the computed label is not written as a property.
     */
    @JsonIgnore
    public String getLabel() {
        String label = getDisplayName();
        // A display name wins when it is set. Otherwise city, subdivision name and country name
        // are joined with ", ", leaving empty parts out: "Paris", "Île-de-France" and "France" give
        // "Paris, Île-de-France, France", "Paris", null and "France" give "Paris, France", and all
        // null gives "".
        if (Strings.isEmpty(label)) {
            label = (getCity() != null ? getCity() : "");
            if (!Strings.isEmpty(label) && !Strings.isEmpty(getSubdivisionName())) label += ", ";
            label += (getSubdivisionName() != null ? getSubdivisionName() : "");
            if (!Strings.isEmpty(label) && !Strings.isEmpty(getCountryName())) label += ", ";
            label += (getCountryName() != null ? getCountryName() : "");
        }
        return label;
    }

    @JsonIgnore
    public boolean isValid() {
        return (getId() != INVALID_ID);
    }

    @Override
    public int compareTo(Location compared) {
        // Not an ordering: 0 when the backend id and every string field match, otherwise 1 in both
        // directions. rowId and usageTimestamp are ignored. Two null string fields match; a null
        // and a non-null one do not.
        return (id == compared.id &&
                NullSafeComparator.compare(displayName, compared.displayName) == 0 &&
                NullSafeComparator.compare(city, compared.city) == 0 &&
                NullSafeComparator.compare(subdivisionCode, compared.subdivisionCode) == 0 &&
                NullSafeComparator.compare(subdivisionName, compared.subdivisionName) == 0 &&
                NullSafeComparator.compare(countryCode, compared.countryCode) == 0 &&
                NullSafeComparator.compare(countryName, compared.countryName) == 0 &&
                NullSafeComparator.compare(countrySubCode, compared.countrySubCode) == 0 &&
                NullSafeComparator.compare(currencyCode, compared.currencyCode) == 0) ? 0 : 1;
    }

    @Override
    public boolean equals(Object object) {
        // Null or a non-Location object gives false through the instanceof check.
        return ((object instanceof Location) && (compareTo((Location)object) == 0));
    }

    @Override
    public int hashCode() {
        // Equal locations share their backend id, so it serves as their hash.
        return id;
    }

}
