package com.esri.arcgis.discovery.util;

/**
 * Checks of method arguments.
 */
public class Args {

  /**
   * Refuses a null argument.
   *
   * @param arg the argument to check
   * @throws IllegalArgumentException if arg is null
   */
  public static void checkForNull(Object arg) {
    if (arg == null) {
      throw new IllegalArgumentException("Argument must not be null.");
    }
  }
}
