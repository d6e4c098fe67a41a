package com.moengage.inapp.internal.exceptions

/**
 * An exception representing a payload could not be parsed.
 *
 * The exception provides the reason for the parsing failure.
 *
 * */
internal class ParseException(errorMessage: String?) : Exception(errorMessage)
