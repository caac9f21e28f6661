/*
 * Collects twenty fixed composable bodies as object fields. The parameterless ones serve as
 * titles, field labels and icons. The RowScope ones fit row-scoped slots such as button content.
 * Their Russian texts cover a version history list, renaming and tagging a version, version
 * retention settings, and per-version actions.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object VersionsListScreenComposables {
    internal val `lambda-1` = 
        @Composable
        { Text("История версий") }

    internal val `lambda-2` = 
        @Composable
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }

    /**
     * Default.Settings is not auto-mirrored like the back arrow, so the gear keeps one orientation
     * in right-to-left layouts.
     */
    internal val `lambda-3` = 
        @Composable
        { Icon(Icons.Default.Settings, "Настройки") }

    /**
     * Reads "Reset". lambda-5 and lambda-6 read "Save" and "Cancel". lambda-9 and lambda-10 repeat
     * that pair as separate instances.
     */
    internal val `lambda-4`: @Composable RowScope.() -> Unit =
        { Text("Сбросить") }

    internal val `lambda-5`: @Composable RowScope.() -> Unit =
        { Text("Сохранить") }

    internal val `lambda-6`: @Composable RowScope.() -> Unit =
        { Text("Отмена") }

    internal val `lambda-7` = 
        @Composable
        { Text("Название версии") }

    /**
     * Reads "Tag (empty — remove)", telling the user that an empty entry clears the tag.
     */
    internal val `lambda-8` = 
        @Composable
        { Text("Метка (пусто — убрать)") }

    internal val `lambda-9`: @Composable RowScope.() -> Unit =
        { Text("Сохранить") }

    internal val `lambda-10`: @Composable RowScope.() -> Unit =
        { Text("Отмена") }

    internal val `lambda-11` = 
        @Composable
        { Text("Настройки версий") }

    /**
     * Reads "Keep days (min 1)". With the next two labels it names the day count, the maximum
     * number of versions and the autosave interval in minutes.
     */
    internal val `lambda-12` = 
        @Composable
        { Text("Хранить дней (мин 1)") }

    internal val `lambda-13` = 
        @Composable
        { Text("Максимум версий") }

    internal val `lambda-14` = 
        @Composable
        { Text("Авто-сохранение (мин)") }

    /**
     * Reads "A — final"; the next reads "B — final".
     */
    internal val `lambda-15`: @Composable RowScope.() -> Unit =
        { Text("А — финальная") }

    internal val `lambda-16`: @Composable RowScope.() -> Unit =
        { Text("Б — финальная") }

    /**
     * Through lambda-20 these read "Preview", "Roll back", "Final" and "Name".
     */
    internal val `lambda-17`: @Composable RowScope.() -> Unit =
        { Text("Просмотр") }

    internal val `lambda-18`: @Composable RowScope.() -> Unit =
        { Text("Откатить") }

    internal val `lambda-19`: @Composable RowScope.() -> Unit =
        { Text("Финальной") }

    internal val `lambda-20`: @Composable RowScope.() -> Unit =
        { Text("Назвать") }
}
