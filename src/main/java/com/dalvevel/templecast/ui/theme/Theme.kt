/*
 * Builds two fixed Material 3 colour schemes, the light one from the md_ values and the dark one
 * from the mdd_ values, each slot set from the value of the same name. Slots not passed keep the
 * defaults of lightColorScheme and darkColorScheme. TempleCastTheme chooses between them by a
 * Boolean that defaults to dark; it does not read the system setting, so any other choice must
 * come from the caller.
 */
package com.dalvevel.templecast.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * A top-level value, built once and shared by every composition that uses the light scheme.
 */
private val LightColors = lightColorScheme(
    primary = md_primary, onPrimary = md_onPrimary,
    primaryContainer = md_primaryContainer, onPrimaryContainer = md_onPrimaryContainer,
    secondary = md_secondary, onSecondary = md_onSecondary,
    secondaryContainer = md_secondaryContainer, onSecondaryContainer = md_onSecondaryContainer,
    tertiary = md_tertiary, onTertiary = md_onTertiary,
    tertiaryContainer = md_tertiaryContainer, onTertiaryContainer = md_onTertiaryContainer,
    error = md_error, onError = md_onError,
    errorContainer = md_errorContainer, onErrorContainer = md_onErrorContainer,
    background = md_background, onBackground = md_onBackground,
    surface = md_surface, onSurface = md_onSurface,
    surfaceVariant = md_surfaceVariant, onSurfaceVariant = md_onSurfaceVariant,
    outline = md_outline, outlineVariant = md_outlineVariant,
    inverseSurface = md_inverseSurface, inverseOnSurface = md_inverseOnSurface,
    inversePrimary = md_inversePrimary,
    surfaceContainerLowest = md_surfaceContainerLowest, surfaceContainerLow = md_surfaceContainerLow,
    surfaceContainer = md_surfaceContainer, surfaceContainerHigh = md_surfaceContainerHigh,
    surfaceContainerHighest = md_surfaceContainerHighest,
)

/**
 * Sets the same slots as LightColors, so switching themes changes colour values but never which
 * slots fall back to defaults.
 */
private val DarkColors = darkColorScheme(
    primary = mdd_primary, onPrimary = mdd_onPrimary,
    primaryContainer = mdd_primaryContainer, onPrimaryContainer = mdd_onPrimaryContainer,
    secondary = mdd_secondary, onSecondary = mdd_onSecondary,
    secondaryContainer = mdd_secondaryContainer, onSecondaryContainer = mdd_onSecondaryContainer,
    tertiary = mdd_tertiary, onTertiary = mdd_onTertiary,
    tertiaryContainer = mdd_tertiaryContainer, onTertiaryContainer = mdd_onTertiaryContainer,
    error = mdd_error, onError = mdd_onError,
    errorContainer = mdd_errorContainer, onErrorContainer = mdd_onErrorContainer,
    background = mdd_background, onBackground = mdd_onBackground,
    surface = mdd_surface, onSurface = mdd_onSurface,
    surfaceVariant = mdd_surfaceVariant, onSurfaceVariant = mdd_onSurfaceVariant,
    outline = mdd_outline, outlineVariant = mdd_outlineVariant,
    inverseSurface = mdd_inverseSurface, inverseOnSurface = mdd_inverseOnSurface,
    inversePrimary = mdd_inversePrimary,
    surfaceContainerLowest = mdd_surfaceContainerLowest, surfaceContainerLow = mdd_surfaceContainerLow,
    surfaceContainer = mdd_surfaceContainer, surfaceContainerHigh = mdd_surfaceContainerHigh,
    surfaceContainerHighest = mdd_surfaceContainerHighest,
)

/** The app's Material 3 theme: the dark scheme unless [darkTheme] is false. */
@Composable
fun TempleCastTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // Only the colour scheme is passed; typography and shapes stay at MaterialTheme's defaults.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
