/*
 * Function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.docs.versions

private object VersionItemNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
