package com.ralratia

internal class AnonymousTokenHolder {
    /**
     * Stays null until assigned, so AnonymousTokenSource yields null before then.
     */
    var fn: (suspend () -> String)? = null
}
