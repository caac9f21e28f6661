/*
 * Shows confirmLabel as plain Text inside a RowScope with default styling; the caller supplies the
 * label.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal inline fun RowScope.GroupEditorConfirmText(confirmLabel: String) {
                                Text(confirmLabel)
                            }
