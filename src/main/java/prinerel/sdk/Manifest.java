/*
 * Holds the C2D_MESSAGE permission name as a string constant for code that needs it.
 */
package prinerel.sdk;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mortalfighter.craft.permission.C2D_MESSAGE";
    }
}
