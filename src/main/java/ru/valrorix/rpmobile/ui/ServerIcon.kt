/*
 * Two 24×24 vector icons drawn in black so that a tint recolors them: a rack of three outlined
 * boxes with a small filled bar in each, and a gauge made of an upper half-circle, a needle and a
 * diamond at the needle's base.
 */
package ru.valrorix.rpmobile.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Иконки в стилистике остального UI: тонкие обводки, `currentColor` (Black, который
 * при tint подменяется на цвет иконки).
 *
 * Серверная стойка: три блока-коробки (обводка) с залитой indicator-полоской в каждом.
 */
val ServerRackIcon: ImageVector = ImageVector.Builder(
        name = "ServerRack", defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f,
    )
        .apply {
            // Each box is 4.5 tall, and the tops are 6.75 apart, leaving 2.25 gaps; the last box
            // spans 16.5 to 21.
            for (y in listOf(3f, 9.75f, 16.5f)) {
                path(
                        stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f,
                    ) {
                    moveTo(3.5f, y)
                    lineTo(20.5f, y)
                    lineTo(20.5f, y + 4.5f)
                    lineTo(3.5f, y + 4.5f)
                    close()
                }
                path(
                        fill = SolidColor(Color.Black),
                    ) {
                    // The bar is 2.25 wide and 1 tall, from y+1.75 to y+2.75, so it is centred
                    // vertically in its 4.5-tall box.
                    moveTo(15.75f, y + 1.75f)
                    lineTo(18f, y + 1.75f)
                    lineTo(18f, y + 2.75f)
                    lineTo(15.75f, y + 2.75f)
                    close()
                }
            }
        }
        .build()

/**
 * Спидометр: дуга-шкала, стрелка и ромб у её основания.
 */
val SpeedGaugeIcon: ImageVector = ImageVector.Builder(
        name = "SpeedGauge", defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f,
    )
        .apply {
            path(
                    stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f,
                    strokeLineCap = StrokeCap.Round,
                ) {
                moveTo(4f, 17f)
                // The 16-unit chord equals the diameter for radius 8, so this is an exact
                // half-circle centred at (12, 17); the sweep flag bends it upward, peaking at y =
                // 9.
                arcTo(8f, 8f, 0f, false, true, 20f, 17f)
            }
            path(
                    stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f,
                    strokeLineCap = StrokeCap.Round,
                ) {
                moveTo(12f, 17f)
                // The needle starts at the arc's centre and is about 7.65 long (√(4.2² + 6.4²)),
                // just inside the radius of 8.
                lineTo(16.2f, 10.6f)
            }
            path(
                    fill = SolidColor(Color.Black),
                ) {
                // The diamond's corners lie 1.8 from (12, 17), centring it on the needle's pivot.
                moveTo(12f, 15.2f)
                lineTo(13.8f, 17f)
                lineTo(12f, 18.8f)
                lineTo(10.2f, 17f)
                close()
            }
        }
        .build()
