package ru.calneria.app.ui.favorites

/** Тип содержимого по умолчанию: null для каждого элемента. */
private object FoldersSidebarNullContentType : (Any?) -> Nothing? {
	/**
	 * Null for every item, so all sidebar items share one type.
	 */
	override fun invoke(p1: Any?): Nothing? = null
}
