/*
 * Maps stored folder icon names to Material vector icons. ALL holds the twenty accepted names, and
 * iconFor turns a stored name back into an ImageVector. iconFor falls back to the Folder icon for
 * null or any unlisted name, so an unknown value never fails. Because of that fallback, adding an
 * icon means editing both the list and the when branches together.
 */
package ru.calneria.app.ui.folders

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

// Допустимый набор иконок папок; имя иконки сопоставляется с ImageVector.
object FolderIcons {

    /**
     * Every name here has a matching branch in iconFor; a name added here without a branch would
     * silently render as Folder through the else case. MenuBook is the only icon taken from the
     * AutoMirrored set, so it flips in right-to-left layouts.
     */
    val ALL: List<String> = listOf(
        "Folder", "ChatBubble", "Person", "Group", "Campaign", "Star",
        "Home", "Work", "FitnessCenter", "MusicNote", "Pets", "Restaurant",
        "ShoppingCart", "FlightTakeoff", "DirectionsCar", "MenuBook",
        "SportsEsports", "Bolt", "Lock", "Public",
    )

    /**
     * Возвращает ImageVector по строковому имени (или Folder при null/unknown).
     */
    fun iconFor(name: String?): ImageVector = when (name) {
        "Folder" -> Icons.Default.Folder
        "ChatBubble" -> Icons.Default.ChatBubble
        "Person" -> Icons.Default.Person
        "Group" -> Icons.Default.Group
        "Campaign" -> Icons.Default.Campaign
        "Star" -> Icons.Default.Star
        "Home" -> Icons.Default.Home
        "Work" -> Icons.Default.Work
        "FitnessCenter" -> Icons.Default.FitnessCenter
        "MusicNote" -> Icons.Default.MusicNote
        "Pets" -> Icons.Default.Pets
        "Restaurant" -> Icons.Default.Restaurant
        "ShoppingCart" -> Icons.Default.ShoppingCart
        "FlightTakeoff" -> Icons.Default.FlightTakeoff
        "DirectionsCar" -> Icons.Default.DirectionsCar
        "MenuBook" -> Icons.AutoMirrored.Filled.MenuBook
        "SportsEsports" -> Icons.Default.SportsEsports
        "Bolt" -> Icons.Default.Bolt
        "Lock" -> Icons.Default.Lock
        "Public" -> Icons.Default.Public
        else -> Icons.Default.Folder
    }
}
