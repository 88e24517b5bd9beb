/*
 * Holds a single permission name constant inside a nested permission class.
 */
package com.syrevia.plantilla;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="syrevia.bongocat.permission.C2D_MESSAGE";
    }
}
