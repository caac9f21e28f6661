package ru.calneria.app.ui.business

// Default content type: no item has a specific one.
internal object IncomingListNoContentType : (Any?) -> Nothing? {
        /**
         * Returning null for every item gives no item its own content type.
         */
        override fun invoke(item: Any?): Nothing? = null
    }
