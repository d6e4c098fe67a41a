/*
 * Stand-in for the maker's core SDK, written from this library's calls.
 */
package com.moengage.core.exceptions

/**
 * No SDK instance is initialised for the default or the given workspace.
 */
public class SdkNotInitializedException(message: String = "SDK not initialised") : Exception(message)
