package com.pritetro;

public final class R {
  private R() {}
}
