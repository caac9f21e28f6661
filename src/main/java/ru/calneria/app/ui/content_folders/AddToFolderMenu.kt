/*
 * Lets the user pick one of the server's folders, or create a new one, and then adds the given
 * item to it. showAddToFolderMenu fetches the folder list and shows it in a dialog with an extra
 * last entry for a new folder. That entry opens promptNewFolderName, and the trimmed name is sent
 * to folderCreate before the item is added. Both paths end in addAndNotify, which calls
 * folderAddItem, shows a toast and calls onAdded only on success. Each network step runs in a
 * fresh MainScope coroutine, and failures are shown as toasts.
 */
package ru.calneria.app.ui.content_folders

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Выбор папки для добавления элемента.
 */
fun showAddToFolderMenu(
    activity: Activity,
    itemKind: String,
    itemId: String,
    onAdded: (folderId: String) -> Unit = {},
) {
    MainScope().launch {
        val folders = try {
            val resp = TransportManager.api.folderList()
            // A response without a "folders" array counts as an empty list, so the dialog then
            // offers only the new-folder entry.
            val arr = (resp["folders"] as? JsonArray) ?: JsonArray(emptyList())
            arr.mapNotNull { el ->
                val obj = el as? kotlinx.serialization.json.JsonObject
                val id = obj?.get("id")?.jsonPrimitive?.content
                val name = obj?.get("name")?.jsonPrimitive?.content
                // Elements that are not objects, or lack an id or name, are dropped, so the
                // indices of folders match the labels shown.
                if (id != null && name != null) id to name else null
            }
        } catch (e: Exception) {
            Toast.makeText(activity, "Не удалось загрузить папки: ${e.message}", Toast.LENGTH_SHORT).show()
            // When loading fails, no dialog is shown at all.
            return@launch
        }
        val labels = folders.map { it.second } + "+ Новая папка"
        AlertDialog.Builder(activity)
            .setTitle("Добавить в папку")
            .setItems(labels.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // The new-folder label is appended last, so its index equals folders.size; for
                // example, with 3 folders, which == 3 means create.
                if (which == folders.size) {
                    promptNewFolderName(activity) { name ->
                        MainScope().launch {
                            try {
                                val r = TransportManager.api.folderCreate(name)
                                val folderObj = (r["folder"] as? kotlinx.serialization.json.JsonObject)
                                // The id is read first from a nested "folder" object, with a
                                // top-level "id" primitive as the fallback.
                                val folderId = folderObj?.get("id")?.jsonPrimitive?.content
                                    ?: (r["id"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                                // In this case the folder exists on the server, but the item is
                                // not added and onAdded is not called.
                                if (folderId.isNullOrEmpty()) {
                                    Toast.makeText(activity, "Папка создана, но id не пришёл", Toast.LENGTH_SHORT).show()
                                } else {
                                    addAndNotify(activity, folderId, itemKind, itemId, onAdded)
                                }
                            } catch (e: Exception) {
                                Toast.makeText(activity, "Не удалось создать папку: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    val folderId = folders[which].first
                    MainScope().launch {
                        addAndNotify(activity, folderId, itemKind, itemId, onAdded)
                    }
                }
            }
            .setNegativeButton("Отмена") { d, _ -> d.dismiss() }
            .show()
    }
}

private suspend fun addAndNotify(
    activity: Activity,
    folderId: String,
    itemKind: String,
    itemId: String,
    onAdded: (String) -> Unit,
) {
    try {
        TransportManager.api.folderAddItem(folderId, itemKind, itemId)
        Toast.makeText(activity, "Добавлено в папку", Toast.LENGTH_SHORT).show()
        // onAdded runs only after folderAddItem returns without throwing.
        onAdded(folderId)
    } catch (e: Exception) {
        Toast.makeText(activity, "Не удалось добавить: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

private fun promptNewFolderName(activity: Activity, onOk: (String) -> Unit) {
    val input = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_TEXT
        hint = "Название папки"
    }
    val container = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // These padding values are raw pixels, not density-independent units.
        setPadding(48, 24, 48, 0)
        addView(input)
    }
    AlertDialog.Builder(activity)
        .setTitle("Новая папка")
        .setView(container)
        .setPositiveButton("Создать") { d, _ ->
            val name = input.text?.toString()?.trim().orEmpty()
            d.dismiss()
            // A blank or whitespace-only name closes the dialog without creating anything.
            if (name.isNotEmpty()) onOk(name)
        }
        .setNegativeButton("Отмена") { d, _ -> d.dismiss() }
        .show()
}
