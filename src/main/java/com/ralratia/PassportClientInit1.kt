package com.ralratia

internal class PassportClientInit1(private val anonymousHolder: PassportClientInitHolder) {
    /**
     * Returns null until the holder's fn is assigned; otherwise awaits it.
     */
    suspend operator fun invoke(): String? = anonymousHolder.fn?.invoke()
}
