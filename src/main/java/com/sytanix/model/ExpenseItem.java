/*
 * Represents one expense line as a single object that maps to an ORMLite table row, to a Jackson
 * JSON object and to an Android Parcel. The same fields are listed in several places: as annotated
 * columns and properties, in writeToParcel and the Parcel constructor, and in isDeeplyEqual and
 * copyFrom, so a new field has to be added to each of them. Column-name constants let query code
 * name columns without string literals. A new item starts with its id set to UNDEFINED_RECEIPT_ID,
 * and setExpenseType(ExpenseType) fills several type fields from one ExpenseType at once.
 */
package com.sytanix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytanix.json.NullAmountSerializer;
import com.sytanix.util.NullSafeComparator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ExpenseItem implements Parcelable, Cloneable {

    /**
     * SytanixLoader builds its query filters from these column names, so a rename here carries
     * over to those queries.
     */
    public static final String DB_FIELD_EXPENSE_TYPE_CODE = "expenseTypeCode";

    public static final String DB_FIELD_EXPENSE_TYPE = "expenseType";

    public static final String DB_FIELD_NAME_EXPENSE_ID = "expenseId";

    public static final String DB_FIELD_VENDOR = "vendor";

    /**
     * Value the no-argument constructor puts in id; it stays there until setId, copyFrom, a parcel
     * or deserialization replaces it.
     */
    public static final int UNDEFINED_RECEIPT_ID = -1;

    /**
     * Primary key, stored in the backendId column and read from the JSON property "id", so two
     * items with the same id map to the same row.
     */
    @DatabaseField(columnName = "backendId", id = true)
    @JsonProperty("id")
    private long id;

    /**
     * Stored under the column named by DB_FIELD_NAME_EXPENSE_ID so queries can refer to it through
     * that constant.
     */
    @DatabaseField(columnName = DB_FIELD_NAME_EXPENSE_ID)
    @JsonProperty("expenseId")
    private long expenseId;

    @DatabaseField(columnName = DB_FIELD_VENDOR)
    @JsonProperty("vendor")
    private String vendor;

    @DatabaseField
    @JsonProperty("location")
    private String location;

    @DatabaseField
    @JsonProperty("categoryCode")
    private int categoryCode;

    @DatabaseField
    @JsonProperty("categoryString")
    private String categoryString;

    @DatabaseField
    @JsonProperty("categoryReadableString")
    private String categoryReadableString;

    @DatabaseField(columnName = DB_FIELD_EXPENSE_TYPE)
    @JsonProperty("expenseType")
    private String expenseType;

    @DatabaseField(columnName = DB_FIELD_EXPENSE_TYPE_CODE)
    @JsonProperty("expenseTypeCode")
    private String expenseTypeCode;

    @DatabaseField
    @JsonProperty("spendCategory")
    private String spendCategory;

    @DatabaseField
    @JsonProperty("spendCategoryCode")
    private String spendCategoryCode;

    @DatabaseField
    @JsonProperty("currency")
    private String currencyCode;

    /**
     * Boxed Double so a missing amount stays null rather than becoming 0.0; a null is written to
     * JSON by NullAmountSerializer instead of Jackson's default null handling.
     */
    @DatabaseField
    @JsonProperty("amount")
    @JsonSerialize(nullsUsing = NullAmountSerializer.class)
    private Double amount;

    @DatabaseField
    @JsonProperty("date")
    private String date;

    /**
     * ORMLite stores only the Location's id in this column; foreignAutoCreate inserts the Location
     * when its id is not yet set, and foreignAutoRefresh loads its fields whenever this item is
     * read.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @JsonProperty("locationObject")
    private Location locationObject;

    public ExpenseItem() {
    	// Replaces Java's default 0 so a fresh item is marked with UNDEFINED_RECEIPT_ID.
    	id = UNDEFINED_RECEIPT_ID;
    }

    /**
     * Shallow copy through Object.clone: primitives and the String and Double references are
     * copied, but the Location object is shared with the original. Because the class implements
     * Cloneable, super.clone succeeds, and the catch turns the checked exception into an unchecked
     * one.
     */
    @Override
    public ExpenseItem clone() throws CloneNotSupportedException {
        try {
            return (ExpenseItem) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Getters and setters
     */

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(long expenseId) {
        this.expenseId = expenseId;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @JsonIgnore
    public int getCategoryCode() {
        return categoryCode;
    }

    @JsonIgnore
    public void setCategoryCode(int categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getCategoryString() {
        return categoryString;
    }

    public void setCategoryString(String categoryString) {
        this.categoryString = categoryString;
    }

    public String getCategoryReadableString() {
        return categoryReadableString;
    }

    public void setCategoryReadableString(String categoryReadableString) {
        this.categoryReadableString = categoryReadableString;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    /**
     * Both categoryString and spendCategoryCode receive the type's spend category, expenseType
     * gets its name and expenseTypeCode its key, while spendCategory, categoryCode and
     * categoryReadableString keep their values. A null argument leaves every field unchanged.
     * Hidden from JSON so Jackson does not see a second setter for the expenseType property.
     */
    @JsonIgnore
    public void setExpenseType(ExpenseType expenseType) {
        if (expenseType != null) {
            setCategoryString(expenseType.getSpendCategory());
            setExpenseType(expenseType.getName());
            setExpenseTypeCode(expenseType.getKey());
            setSpendCategoryCode(expenseType.getSpendCategory());
        }
    }

    public String getExpenseTypeCode() {
        return expenseTypeCode;
    }

    public void setExpenseTypeCode(String expenseTypeCode) {
        this.expenseTypeCode = expenseTypeCode;
    }

    public String getSpendCategory() {
        return spendCategory;
    }

    public void setSpendCategory(String spendCategory) {
        this.spendCategory = spendCategory;
    }

    public String getSpendCategoryCode() {
        return spendCategoryCode;
    }

    public void setSpendCategoryCode(String spendCategoryCode) {
        this.spendCategoryCode = spendCategoryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Location getLocationObject() {
        return locationObject;
    }

    public void setLocationObject(Location locationObject) {
        this.locationObject = locationObject;
    }

    /*
     * Parcelable implementation
     */

    public static final Creator<ExpenseItem> CREATOR = new Creator<ExpenseItem>() {

        @Override
        public ExpenseItem createFromParcel(Parcel source) {
            return new ExpenseItem(source);
        }

        @Override
        public ExpenseItem[] newArray(int size) {
            return new ExpenseItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back in exactly the same
     * order and types; reordering one side shifts every later value. locationObject is not
     * written, so an item rebuilt from a parcel has a null locationObject.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(expenseId);
        dest.writeString(vendor);
        dest.writeString(location);
        dest.writeInt(categoryCode);
        dest.writeString(categoryString);
        dest.writeString(categoryReadableString);
        dest.writeString(expenseType);
        dest.writeString(expenseTypeCode);
        dest.writeString(spendCategory);
        dest.writeString(spendCategoryCode);
        dest.writeString(currencyCode);
        // writeValue records the value's type along with it, so a null amount survives the round
        // trip; writeDouble could not represent null.
        dest.writeValue(amount);
        dest.writeString(date);
    }

    private ExpenseItem(Parcel source) {
        id = source.readLong();
        expenseId = source.readLong();
        vendor = source.readString();
        location = source.readString();
        categoryCode = source.readInt();
        categoryString = source.readString();
        categoryReadableString = source.readString();
        expenseType = source.readString();
        expenseTypeCode = source.readString();
        spendCategory = source.readString();
        spendCategoryCode = source.readString();
        currencyCode = source.readString();
        // Reads the typed value written by writeValue; the result is either a Double or null.
        amount = (Double) source.readValue(Double.class.getClassLoader());
        date = source.readString();
    }

    /**
     * Field-by-field equality that includes the primary key id: primitives compare with ==, and
     * every other field must give 0 from NullSafeComparator. A null argument gives false. Two
     * items that differ only in amount, for example 12.5 against 12.0, are not equal.
     */
    public boolean isDeeplyEqual(ExpenseItem expenseItem) {
        return
                expenseItem != null
                        && id == expenseItem.id
                        && expenseId == expenseItem.expenseId
                        && NullSafeComparator.compare(vendor, expenseItem.vendor) == 0
                        && NullSafeComparator.compare(location, expenseItem.location) == 0
                        && categoryCode == expenseItem.categoryCode
                        && NullSafeComparator.compare(categoryString, expenseItem.categoryString) == 0
                        && NullSafeComparator.compare(categoryReadableString, expenseItem.categoryReadableString) == 0
                        && NullSafeComparator.compare(expenseType, expenseItem.expenseType) == 0
                        && NullSafeComparator.compare(expenseTypeCode, expenseItem.expenseTypeCode) == 0
                        && NullSafeComparator.compare(spendCategory, expenseItem.spendCategory) == 0
                        && NullSafeComparator.compare(spendCategoryCode, expenseItem.spendCategoryCode) == 0
                        && NullSafeComparator.compare(currencyCode, expenseItem.currencyCode) == 0
                        && NullSafeComparator.compare(amount, expenseItem.amount) == 0
                        && NullSafeComparator.compare(date, expenseItem.date) == 0
                        && NullSafeComparator.compare(locationObject, expenseItem.locationObject) == 0;
    }

    /**
     * Copies every persisted field, including id, into this instance; the locationObject reference
     * is shared, not duplicated. A null argument changes nothing.
     */
    public void copyFrom(ExpenseItem expenseItem) {
        if (expenseItem != null) {
            id = expenseItem.id;
            expenseId = expenseItem.expenseId;
            vendor = expenseItem.vendor;
            location = expenseItem.location;
            categoryCode = expenseItem.categoryCode;
            categoryString = expenseItem.categoryString;
            categoryReadableString = expenseItem.categoryReadableString;
            expenseType = expenseItem.expenseType;
            expenseTypeCode = expenseItem.expenseTypeCode;
            spendCategory = expenseItem.spendCategory;
            spendCategoryCode = expenseItem.spendCategoryCode;
            currencyCode = expenseItem.currencyCode;
            amount = expenseItem.amount;
            date = expenseItem.date;
            locationObject = expenseItem.locationObject;
        }
    }
}
