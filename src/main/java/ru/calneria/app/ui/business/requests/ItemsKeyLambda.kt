/*
 * Index-based key lookup: invoke(i) applies the key function to items[i] and returns its non-null
 * result.
 */
package ru.calneria.app.ui.business.requests

public class ItemsKeyLambda(private val `key`: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any>, private val items: kotlin.collections.List<kotlin.Any?>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    public override operator fun invoke(index: kotlin.Int): kotlin.Any {
        return key(items.get(index))
    }
}
