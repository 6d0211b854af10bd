/*
 * Declares a single permission-name string constant, grouped inside a nested class.
 */
package ru.jalveza.rschip;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".gcm.permission.C2D_MESSAGE";
    }
}
