package com.evdarix.standalone.app.maison_francaise_magazine;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
