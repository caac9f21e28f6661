/*
 * Bundles the color, center, border and background Long values with the slices, stroke width and
 * radius into a DrawScope callback that forwards them all to drawPieChart, with the scope last.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.ui.graphics.drawscope.DrawScope

internal class PieChartDrawLambda(
    private val color: Long,
    private val slices: List<PieSlice>,
    private val centerColor: Long,
    private val borderColor: Long,
    private val strokeWidth: Float,
    private val radius: Float,
    private val backgroundColor: Long
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        drawPieChart(color, slices, centerColor, borderColor, strokeWidth, radius, backgroundColor, drawScope)
    }
}
