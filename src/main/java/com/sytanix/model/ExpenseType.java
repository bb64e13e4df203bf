/*
 * Holds one expense type as a row of the expense_types table, with key as primary key, and as a
 * JSON object with key, name and spendCategory. It is Serializable with a fixed serialVersionUID,
 * so its Java-serialized form stays readable while the fields stay compatible.
 */
package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "expense_types")
public class ExpenseType implements Serializable {

    @JsonIgnore
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "key", id = true)
    @JsonProperty("key")
    private String key;

    @DatabaseField(columnName = "name")
    @JsonProperty("name")
    private String name;

    @DatabaseField(columnName = "spend_category")
    @JsonProperty("spendCategory")
    private String spendCategory;

    @DatabaseField(columnName = "parent_category")
    @JsonIgnore
    private String parentCategory;

    /**
     * Getters and Setters
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpendCategory() {
        return spendCategory;
    }

    public void setSpendCategory(String spendCategory) {
        this.spendCategory = spendCategory;
    }

    @JsonIgnore
    public String getParentCategory() {
        return parentCategory;
    }

    @JsonIgnore
    public void setParentCategory(String parentCategory) {
        this.parentCategory = parentCategory;
    }

}
