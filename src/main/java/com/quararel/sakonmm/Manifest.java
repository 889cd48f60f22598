/*
 * Holds one empty nested class, permission, and declares nothing else.
 */
package com.quararel.sakonmm;

public final class Manifest {
  public static final class permission {
  }
}
