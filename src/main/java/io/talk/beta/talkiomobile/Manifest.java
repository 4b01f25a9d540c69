/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package io.talk.beta.talkiomobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.talk.beta.talkiomobile.permission.C2D_MESSAGE";
    }
}
