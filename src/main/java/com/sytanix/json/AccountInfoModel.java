/*
 * JSON model of an account reply, holding the account details and a list of email addresses on top
 * of the shared error fields. Null fields are left out when it is serialized. mergeAccountInfo
 * replaces the account while keeping the old expense type groups when the new account brings none,
 * and populate passes on to the account's own populate.
 */
package com.sytanix.json;

import com.sytanix.model.AccountInfo;
import com.sytanix.model.EmailAddress;
import com.sytanix.model.ErrorResponse;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountInfoModel extends ErrorResponse {

  @JsonProperty("account")
  private AccountInfo accountInfo;

  @JsonProperty("emailAddresses")
  private List<EmailAddress> emailAddresses;

  public AccountInfo getAccountInfo() {
    return accountInfo;
  }

  public void setAccountInfo(AccountInfo accountInfo) {
    this.accountInfo = accountInfo;
  }

  /**
   * Example: old account has groups G and the new one has none, so the new account is stored and
   * given G. A new account with groups replaces everything, and a null argument clears the
   * account.
   */
  public void mergeAccountInfo(AccountInfo newAccountInfo) {
    AccountInfo oldAccountInfo = null;
    // The old account is captured before setAccountInfo overwrites the field.
    if (newAccountInfo != null && !newAccountInfo.hasExpenseTypeGroups()) {
      oldAccountInfo = this.accountInfo;
    }
    this.setAccountInfo(newAccountInfo);
    if (oldAccountInfo != null) {
      newAccountInfo.setExpenseTypeGroups(oldAccountInfo.getExpenseTypeGroups());
    }
  }

  public List<EmailAddress> getEmailAddresses() {
    return emailAddresses;
  }

  public void setEmailAddresses(List<EmailAddress> emailAddresses) {
    this.emailAddresses = emailAddresses;
  }

  @JsonIgnore
  public void populate() {
    if (accountInfo != null) {
      accountInfo.populate();
    }
  }
}
