package ru.calneria.app.ui.folders

/** Click handler that reports the picked icon [name] to [onPick]. */
internal class IconPickClick(private val onPick: (String) -> Unit, private val name: String) : Function0<Unit> {
    override fun invoke() {
        // The name is captured when the handler is built, so each cell reports its own icon.
        onPick(name)
    }
}
