package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One of the account's email addresses, from the server's "emailAddresses" list. The server's id
 * is kept as the row id when it sends one; otherwise the database assigns one.
 */
@DatabaseTable
public class EmailAddress {

    @JsonProperty("id")
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @JsonProperty("address")
    @DatabaseField
    private String address;

    @JsonProperty("primary")
    @DatabaseField(columnName = "isPrimary")
    private boolean primary;

    public String getAddress() {
        return address;
    }

    public boolean isPrimary() {
        return primary;
    }
}
