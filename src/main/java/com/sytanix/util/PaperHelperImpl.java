/*
 * Stores one object per Paper book under the fixed key "payload". Reading a book that was never
 * written returns null.
 */
package com.sytanix.util;

import io.paperdb.Book;
import io.paperdb.Paper;

public class PaperHelperImpl implements IPaperHelper {

  private static String payloadName = "payload";

  @Override
  public <T> void write(String bookName, T object) {
    Book book = Paper.book(bookName);
    book.write(payloadName, object);
  }

  @Override
  public <T> T read(String bookName) {
    Book book = Paper.book(bookName);
    if (book.exist(payloadName)) {
      return book.read(payloadName);
    }
    return null;
  }
}
