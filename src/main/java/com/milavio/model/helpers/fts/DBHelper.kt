package com.milavio.model.helpers.fts

import android.content.Context

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

/**
 * Uses the bundled "contacts.db" asset at schema version 1.
 */
class DBHelper private constructor(context: Context) : SQLiteAssetHelper(context, "contacts.db", null, 1) {

    private var context: Context? = context

    companion object {
        private var instance: DBHelper? = null

        /**
         * Synchronized so concurrent first calls build one instance; only the first caller's
         * application context is kept, and the result is never null.
         */
        @Synchronized
        fun getInstance(context: Context): DBHelper? {
            if (instance == null) {
                instance = DBHelper(context.applicationContext)
            }
            return instance
        }

    }
}
