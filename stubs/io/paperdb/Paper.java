// Stand-in for io.paperdb.Paper (PaperDB, not served by Maven Central): real storage of objects by
// key in the default Book, whose files are under <app files dir>/io.paperdb.
// Only the members the app calls: init(Context) and book() (Book: read/write/delete).
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {

    private static final String DEFAULT_BOOK = "io.paperdb";

    private static Context appContext;
    private static Book defaultBook;

    /** Call once, e.g. in Application.onCreate, before book(). */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultBook = null;
    }

    public static synchronized Book book() {
        if (appContext == null) {
            throw new IllegalStateException("Paper.init is not called");
        }
        if (defaultBook == null) {
            defaultBook = new Book(new File(appContext.getFilesDir(), DEFAULT_BOOK));
        }
        return defaultBook;
    }
}
