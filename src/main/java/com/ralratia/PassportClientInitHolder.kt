package com.ralratia

internal class PassportClientInitHolder {
    /**
     * Stays null until assigned, so PassportClientInit1 yields null before then.
     */
    var fn: (suspend () -> String)? = null
}
