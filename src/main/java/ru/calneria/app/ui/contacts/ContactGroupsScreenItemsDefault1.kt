package ru.calneria.app.ui.contacts

import ru.calneria.app.data.api.ContactGroupItem

// Default content type for list items: none
internal inline fun ContactGroupsScreenItemsDefault1(item: ContactGroupItem) =
                                null
