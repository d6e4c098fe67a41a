package com.moengage.inapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("all")
public final class BuildConfig {
  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;
  /** The package name of the library. */
  public static final String LIBRARY_PACKAGE_NAME = "com.moengage.inapp";
  /** The build type that generated this library. */
  public static final String BUILD_TYPE = "release";
  /** The version of the library. */
  public static final String MOENGAGE_INAPP_VERSION = "8.8.0";
  /** The product flavor of the library. */
  public static final String FLAVOR = "default";
}
