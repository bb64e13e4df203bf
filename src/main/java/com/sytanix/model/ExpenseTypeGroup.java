package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group (parent category) of expense types. Not a table: the types carry the group name
 * as their parent category.
 */
public class ExpenseTypeGroup {

    @JsonProperty("name")
    private String name;

    @JsonProperty("types")
    private List<ExpenseType> types = new ArrayList<ExpenseType>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null; a group sent without types has none.
     */
    public List<ExpenseType> getTypes() {
        if (types == null) {
            types = new ArrayList<ExpenseType>();
        }
        return types;
    }

    public void addType(ExpenseType type) {
        getTypes().add(type);
    }
}
