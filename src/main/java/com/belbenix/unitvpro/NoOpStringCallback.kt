/*
 * Accepts a nullable string and ignores it, for any caller that needs a (String?) -> Unit.
 */
package com.belbenix.unitvpro

/** Callback vazio. */
private object NoOpStringCallback : (String?) -> Unit {
    override fun invoke(s: String?) {}
}
