package io.paperdb;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for PaperDB's {@code Paper} (io.paperdb, not served here): a small key-value store
 * on the app's files dir. Each book is a folder there named after the book; see {@link Book}.
 */
public class Paper {
    private static Context context;

    public static void init(Context context) {
        Paper.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Book book(String name) {
        if (context == null) {
            throw new IllegalStateException("Paper.init is not called");
        }
        return new Book(new File(context.getFilesDir(), name));
    }
}
