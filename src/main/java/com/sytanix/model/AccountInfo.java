package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * The signed-in account's settings, as the server sends them under "account" and as the one row
 * of the local table keeps them. The expense type groups are not a column: the types are stored in
 * their own table and regrouped on load.
 */
@DatabaseTable
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountInfo {

    @JsonProperty("displayName")
    @DatabaseField
    private String displayName;

    @DatabaseField
    private boolean autoCTE;

    /**
     * Null when the server sent no setting.
     */
    @JsonProperty("amexPushSetting")
    @DatabaseField
    private PushSetting amexPushSetting;

    @JsonProperty("receiptStatusPushSetting")
    @DatabaseField
    private PushSetting receiptStatusPushSetting;

    /**
     * 0 means all notifications.
     */
    @JsonProperty("pushNotificationMode")
    @DatabaseField
    private int pushNotificationMode;

    @JsonProperty("apiVersionIdentifier")
    @DatabaseField(columnName = "api_version_identifier")
    private String apiVersionIdentifier;

    @JsonProperty("expenseTypeGroups")
    private List<ExpenseTypeGroup> expenseTypeGroups;

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The accessors carry the JSON name themselves: the name Jackson would derive from them is
     * "autocte".
     */
    @JsonProperty("autoCTE")
    public boolean isAutoCTE() {
        return autoCTE;
    }

    @JsonProperty("autoCTE")
    public void setAutoCTE(boolean autoCTE) {
        this.autoCTE = autoCTE;
    }

    public PushSetting getAmexPushSetting() {
        return amexPushSetting;
    }

    public void setAmexPushSetting(PushSetting amexPushSetting) {
        this.amexPushSetting = amexPushSetting;
    }

    public PushSetting getReceiptStatusPushSetting() {
        return receiptStatusPushSetting;
    }

    public void setReceiptStatusPushSetting(PushSetting receiptStatusPushSetting) {
        this.receiptStatusPushSetting = receiptStatusPushSetting;
    }

    public int getPushNotificationMode() {
        return pushNotificationMode;
    }

    public void setPushNotificationMode(int pushNotificationMode) {
        this.pushNotificationMode = pushNotificationMode;
    }

    public List<ExpenseTypeGroup> getExpenseTypeGroups() {
        return expenseTypeGroups;
    }

    public void setExpenseTypeGroups(List<ExpenseTypeGroup> expenseTypeGroups) {
        this.expenseTypeGroups = expenseTypeGroups;
    }

    public boolean hasExpenseTypeGroups() {
        return expenseTypeGroups != null && !expenseTypeGroups.isEmpty();
    }

    /**
     * True when either kind of push notification is switched on.
     */
    @JsonIgnore
    public boolean isPushEnabled() {
        return (receiptStatusPushSetting != null && receiptStatusPushSetting.toBoolean())
                || (amexPushSetting != null && amexPushSetting.toBoolean());
    }

    /**
     * Gives every expense type its group's name as parent category. The category is not part of
     * the JSON, and the types are regrouped by it when read back from the database.
     */
    public void populate() {
        if (expenseTypeGroups == null) {
            return;
        }
        for (ExpenseTypeGroup group : expenseTypeGroups) {
            for (ExpenseType type : group.getTypes()) {
                type.setParentCategory(group.getName());
            }
        }
    }
}
