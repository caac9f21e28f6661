/*
 * Content-type function that ignores its item and returns null for every input.
 */
package ru.calneria.app.ui.business.requests

public object ItemsDefaultContentType : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    public override operator fun invoke(item: kotlin.Any?): kotlin.Nothing? {
        return null
    }
}
