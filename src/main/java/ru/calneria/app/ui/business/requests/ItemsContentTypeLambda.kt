/*
 * Turns a per-item contentType function into an index-based one: invoke(i) passes items[i] to it,
 * so every index must be in range.
 */
package ru.calneria.app.ui.business.requests

public class ItemsContentTypeLambda(private val contentType: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?>, private val items: kotlin.collections.List<kotlin.Any?>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    public override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        return contentType(items.get(index))
    }
}
