package com.ralratia.internal.security

/** The installation key could not be created, loaded or used. */
internal class InstallationKeyException(message: String, cause: Throwable? = null) : Exception(message, cause)
