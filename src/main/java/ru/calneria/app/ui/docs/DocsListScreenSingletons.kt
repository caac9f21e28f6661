/*
 * Holds eight composable lambdas as properties of an object, so each is built once on first access
 * and the same instance can be passed to any slot on every recomposition.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DocsListScreenSingletons {
    /**
     * Asks "Удалить документ(ов) в корзину?" (Move document(s) to the trash?).
     */
    val lambda1: @Composable () -> Unit = {
        Text("Удалить документ(ов) в корзину?")
    }

    val lambda2: @Composable () -> Unit = {
        Text("Отмена")
    }

    val lambda3: @Composable () -> Unit = {
        Text("Корзина")
    }

    /**
     * Add icon described as "Новый документ" (New document).
     */
    val lambda4: @Composable () -> Unit = {
        Icon(Icons.Default.Add, "Новый документ")
    }

    /**
     * "Мои" means Mine; the next two mean Shared and Organization.
     */
    val lambda5: @Composable () -> Unit = {
        Text("Мои")
    }

    val lambda6: @Composable () -> Unit = {
        Text("Поделились")
    }

    val lambda7: @Composable () -> Unit = {
        Text("Организация")
    }

    /**
     * "Поиск по заголовку" means Search by title.
     */
    val lambda8: @Composable () -> Unit = {
        Text("Поиск по заголовку")
    }
}
