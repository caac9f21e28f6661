package ru.calneria.app.ui.favorites

/** Тип содержимого по умолчанию: null для каждого элемента. */
private object ItemsGridNullContentType : (Any?) -> Nothing? {
	/**
	 * Null for every item, so all grid items share one type.
	 */
	override fun invoke(p1: Any?): Nothing? = null
}
