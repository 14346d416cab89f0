/*
 * Returns the result of the holder's fn, or null when fn is unset.
 */
package com.ralratia

internal class AnonymousTokenSource(private val anonymousHolder: AnonymousTokenHolder) {
    suspend operator fun invoke(): String? = anonymousHolder.fn?.invoke()
}
