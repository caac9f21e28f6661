/*
 * Lists the three tabs the documents view can switch between.
 */
package ru.calneria.app.ui.docs

enum class DocsTab { Mine, Shared, Org }
