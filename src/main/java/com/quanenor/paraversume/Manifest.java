/*
 * Declares the app's custom permission name as a string constant for code that refers to it.
 */
package com.quanenor.paraversume;

public final class Manifest {

  public Manifest() {
  }

  public static final class permission {
    public static final String C2D_MESSAGE="com.quanenor.paraversume.permission.C2D_MESSAGE";
  }
}
