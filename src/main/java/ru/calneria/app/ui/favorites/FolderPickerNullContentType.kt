package ru.calneria.app.ui.favorites

/** Тип содержимого по умолчанию: null для каждого элемента. */
private object FolderPickerNullContentType : (Any?) -> Nothing? {
	/**
	 * Null for every item, so all items share one content type.
	 */
	override fun invoke(p1: Any?): Nothing? = null
}
