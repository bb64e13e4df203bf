/*
 * JSON request body carrying a list of expense ids under "ids".
 */
package com.sytanix.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ExpensesToCTERequest {
  @JsonProperty("ids")
  List<Long> ids;

  /**
   * Leaves ids null, so getIds returns null until an id is added or a list is set.
   */
  public ExpensesToCTERequest() {
  }

  public ExpensesToCTERequest(Long id) {
    addId(id);
  }

  public ExpensesToCTERequest(List<Long> ids) {
    addIds(ids);
  }

  /**
   * Lazily creates the list so the add methods never meet a null field.
   */
  private void init() {
    if (ids == null) {
      ids = new ArrayList<>();
    }
  }

  public List<Long> getIds() {
    return ids;
  }

  /**
   * Later add calls append into the list given here.
   */
  public void setIds(List<Long> ids) {
    this.ids = ids;
  }

  public void addId(Long id) {
    init();
    this.ids.add(id);
  }

  public void addIds(List<Long> ids) {
    init();
    this.ids.addAll(ids);
  }
}
