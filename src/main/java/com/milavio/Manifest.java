/*
 * Defines the permission string constant C2D_MESSAGE inside a nested permission class.
 */
package com.milavio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.milavio.contacts.permission.C2D_MESSAGE";
    }
}
