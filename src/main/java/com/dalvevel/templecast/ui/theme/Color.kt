/*
 * Holds the fixed colors for the app's Material 3 theme: an md_ light scheme, an mdd_ dark scheme
 * using the same role names, and three extra accents. Each value is a Compose Color from a
 * 0xAARRGGBB literal, and every one here starts with FF, so all are fully opaque.
 */
package com.dalvevel.templecast.ui.theme

import androidx.compose.ui.graphics.Color

// M3 light scheme.
val md_primary = Color(0xFF8B5000)
val md_onPrimary = Color(0xFFFFFFFF)
val md_primaryContainer = Color(0xFFFFDCC1)
val md_onPrimaryContainer = Color(0xFF2C1600)
val md_secondary = Color(0xFF755944)
val md_onSecondary = Color(0xFFFFFFFF)
/**
 * Same value as md_primaryContainer, so the two containers look alike; they are separate
 * constants, so editing one leaves the other unchanged.
 */
val md_secondaryContainer = Color(0xFFFFDCC1)
val md_onSecondaryContainer = Color(0xFF2A1707)
val md_tertiary = Color(0xFF5B6236)
val md_onTertiary = Color(0xFFFFFFFF)
val md_tertiaryContainer = Color(0xFFE0E8B0)
val md_onTertiaryContainer = Color(0xFF181E00)
val md_error = Color(0xFFBA1A1A)
val md_onError = Color(0xFFFFFFFF)
val md_errorContainer = Color(0xFFFFDAD6)
val md_onErrorContainer = Color(0xFF410002)
val md_background = Color(0xFFFFF8F4)
val md_onBackground = Color(0xFF211A13)
/**
 * Shares md_background's value, so background and surface render identically in the light scheme.
 */
val md_surface = Color(0xFFFFF8F4)
val md_onSurface = Color(0xFF211A13)
val md_surfaceVariant = Color(0xFFF2DFD0)
val md_onSurfaceVariant = Color(0xFF51453A)
val md_outline = Color(0xFF837469)
val md_outlineVariant = Color(0xFFD5C3B5)
val md_inverseSurface = Color(0xFF362F28)
val md_inverseOnSurface = Color(0xFFFCEEE3)
val md_inversePrimary = Color(0xFFFFB877)
/**
 * The five container levels step darker from Lowest to Highest in the light scheme, from FFFFFF
 * down to EEE0D4.
 */
val md_surfaceContainerLowest = Color(0xFFFFFFFF)
val md_surfaceContainerLow = Color(0xFFFFF1E7)
val md_surfaceContainer = Color(0xFFFAEBDF)
val md_surfaceContainerHigh = Color(0xFFF4E5DA)
val md_surfaceContainerHighest = Color(0xFFEEE0D4)

// dark variants
val mdd_primary = Color(0xFFEC9B53)
val mdd_onPrimary = Color(0xFF3A2410)
val mdd_primaryContainer = Color(0xFF4A3324)
val mdd_onPrimaryContainer = Color(0xFFF6BE83)
val mdd_secondary = Color(0xFFD8B48E)
val mdd_onSecondary = Color(0xFF3A2410)
val mdd_secondaryContainer = Color(0xFF3A2A1F)
val mdd_onSecondaryContainer = Color(0xFFF6BE83)
val mdd_tertiary = Color(0xFF7BE0A0)
val mdd_onTertiary = Color(0xFF0E2A1A)
val mdd_tertiaryContainer = Color(0xFF163A28)
val mdd_onTertiaryContainer = Color(0xFF9BE0B6)
val mdd_error = Color(0xFFFFB4AB)
val mdd_onError = Color(0xFF690005)
val mdd_errorContainer = Color(0xFF7E1B1B)
val mdd_onErrorContainer = Color(0xFFFFE2D8)
val mdd_background = Color(0xFF1B130F)
val mdd_onBackground = Color(0xFFF4E9E0)
val mdd_surface = Color(0xFF1B130F)
val mdd_onSurface = Color(0xFFF4E9E0)
/**
 * Same value as mdd_surfaceContainer below.
 */
val mdd_surfaceVariant = Color(0xFF241A14)
val mdd_onSurfaceVariant = Color(0xFFB3A092)
val mdd_outline = Color(0xFF7C6A5C)
val mdd_outlineVariant = Color(0xFF3A2A1F)
val mdd_inverseSurface = Color(0xFFF4E9E0)
val mdd_inverseOnSurface = Color(0xFF2A1E17)
/**
 * Reuses md_primary's exact value, so the dark inverse primary matches the light primary.
 */
val mdd_inversePrimary = Color(0xFF8B5000)
/**
 * Dark containers run the other way, getting lighter from Lowest (130D09) to Highest (322218).
 */
val mdd_surfaceContainerLowest = Color(0xFF130D09)
val mdd_surfaceContainerLow = Color(0xFF1F1611)
val mdd_surfaceContainer = Color(0xFF241A14)
val mdd_surfaceContainerHigh = Color(0xFF2A1E17)
val mdd_surfaceContainerHighest = Color(0xFF322218)

// Semantic accents (beyond Material roles).
val Gold = Color(0xFFB8860B)
/**
 * Each accent is a single constant with no dark variant, so it looks the same in both schemes.
 */
val SuccessGreen = Color(0xFF2E9E5A)
val WarnAmberT = Color(0xFFE08A2F) // warm status amber
