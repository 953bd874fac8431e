/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package de.cybefen.android_365steps;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="de.cybefen.android_365steps.permission.C2D_MESSAGE";
  }
}
