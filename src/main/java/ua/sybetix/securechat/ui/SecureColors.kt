/*
 * A fixed dark palette of ARGB colors, plus gradient brushes built from them. Several entries are
 * aliases: Cyan and Online both equal CryptoGreen, and BubbleOutgoing is the same brush as Cta.
 * Border and BorderStrong are white with low alpha, so they tint whatever lies beneath.
 */
package ua.sybetix.securechat.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object SecureColors {
    val Background: Color = Color(0xFF0A0C10)
    val BackgroundSoft: Color = Color(0xFF0D1017)
    val Surface: Color = Color(0xFF14171E)
    val SurfaceHigh: Color = Color(0xFF22252D)
    val Border: Color = Color(0x17FFFFFF)
    val BorderStrong: Color = Color(0x2BFFFFFF)
    val Text: Color = Color(0xFFFFFFFF)
    val TextDim: Color = Color(0xFFB4B9C4)
    val TextMute: Color = Color(0xFF8E929C)
    val Violet: Color = Color(0xFF8A7DFF)
    val Blue: Color = Color(0xFF5B9DFF)
    val CryptoGreen: Color = Color(0xFF2DD4BF)
    val Cyan: Color = CryptoGreen
    val Online: Color = Cyan
    val Away: Color = Color(0xFF8E8E93)
    val Offline: Color = Color(0xFFE5484D)
    val GradientStart: Color = Color(0xFF8A7DFF)
    val GradientMid: Color = Color(0xFF6E90FF)
    val GradientEnd: Color = Color(0xFF5B9DFF)
    /**
     * Runs from GradientStart to GradientEnd, top-left to bottom-right of the drawn area.
     */
    val Cta: Brush = Brush.linearGradient(listOf(GradientStart, GradientMid, GradientEnd))
    val BubbleOutgoing: Brush = Cta
    val Aurora: Brush = Brush.verticalGradient(
        listOf(
            Color(0xFF151A28),
            Color(0xFF0C0F16),
            Background,
        ),
    )
}
