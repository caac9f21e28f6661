/*
 * Turns a contentType function into an index-based lambda reading items[index]; results may be
 * null, and out-of-range indices throw.
 */
package ru.calneria.app.ui.contacts

import ru.calneria.app.data.api.ContactGroupItem

internal inline fun ContactGroupsScreenItemsDefault3(items: List<ContactGroupItem>, crossinline contentType: (ContactGroupItem) -> Any?) =
                                {
                                    index: Int -> contentType(items[index])
                                }
