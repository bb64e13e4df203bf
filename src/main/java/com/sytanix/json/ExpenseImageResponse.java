/*
 * JSON reply carrying the expense images under the key "images", on top of the shared error
 * fields.
 */
package com.sytanix.json;

import com.sytanix.model.ErrorResponse;
import com.sytanix.model.ExpenseImage;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExpenseImageResponse extends ErrorResponse {


  @JsonProperty("images")
  private List<ExpenseImage> images;

  public List<ExpenseImage> getImages() {
    return images;
  }

  public void setImages(List<ExpenseImage> images) {
    this.images = images;
  }
}
