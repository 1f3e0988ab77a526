/*
 * Builds one fixed dark Material 3 theme from a color scheme, a type scale and a shape set, each
 * defined once as a private top-level value. SecureChatTheme passes all three to MaterialTheme, so
 * composables inside its content read them through MaterialTheme. There is no light scheme and no
 * check of system settings.
 */
package ua.sybetix.securechat.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not passed here keep the darkColorScheme defaults, so tertiaryContainer and
 * inverseSurface, for example, come from the library. surfaceVariant and surfaceContainerHigh
 * share one value.
 */
private val SecureScheme = darkColorScheme(
    primary                = SecureColors.Violet,
    onPrimary              = Color.White,
    primaryContainer       = Color(0xFF2A2547),
    onPrimaryContainer     = Color(0xFFE9E5FF),
    secondary              = SecureColors.CryptoGreen,
    onSecondary            = Color(0xFF04211F),
    secondaryContainer     = Color(0xFF10322F),
    onSecondaryContainer   = Color(0xFFAFF3EC),
    tertiary               = SecureColors.Blue,
    onTertiary             = Color(0xFF041B2E),
    background             = SecureColors.Background,
    onBackground           = SecureColors.Text,
    surface                = SecureColors.Surface,
    onSurface              = SecureColors.Text,
    surfaceVariant         = SecureColors.SurfaceHigh,
    onSurfaceVariant       = SecureColors.TextDim,
    error                  = Color(0xFFFF6B6B),
    onError                = Color(0xFF2A0505),
    outline                = SecureColors.TextMute,
    outlineVariant         = SecureColors.Border,
    surfaceContainerHigh   = SecureColors.SurfaceHigh,
    surfaceContainerHighest= Color(0xFF1B2031),
)

/**
 * Only seven of the Typography slots are set, and the rest keep Material defaults. Each TextStyle
 * given here replaces its default whole, so unset fields such as fontFamily stay unspecified.
 * Headings tighten letter spacing as they grow, from -0.2sp at 17sp to -0.8sp at 34sp.
 */
private val SecureTypography = Typography(
    headlineLarge = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp, lineHeight = 38.sp),
    headlineMedium= TextStyle(fontSize = 27.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp, lineHeight = 32.sp),
    titleLarge    = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp, lineHeight = 27.sp),
    titleMedium   = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp, lineHeight = 23.sp),
    bodyMedium    = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
    bodySmall     = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    labelSmall    = TextStyle(fontSize = 11.sp, letterSpacing = 0.2.sp, lineHeight = 15.sp),
)

/**
 * Corner radii rise with each size step, from 8dp to 28dp. Components pick their step by their own
 * defaults, so a component using the medium shape gets 18dp corners.
 */
private val SecureShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(18.dp),
    large      = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Only content called inside this function sees these values. Composables outside it fall back to
 * the MaterialTheme defaults.
 */
@Composable
fun SecureChatTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SecureScheme,
        shapes = SecureShapes,
        typography = SecureTypography,
        content = content,
    )
}
