/*
 * Turns a key function into an index-based lambda that applies it to items[index]; out-of-range
 * indices throw.
 */
package ru.calneria.app.ui.contacts

import ru.calneria.app.data.api.ContactGroupItem

internal inline fun ContactGroupKeyAt(items: List<ContactGroupItem>, crossinline key: (ContactGroupItem) -> Any) =
                                {
                                    index: Int -> key(items[index])
                                }
