package com.dalvevel.templecast

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The navigation item's icon; its label says what it is. */
@Composable
fun DestinationIcon(item: Destination) = Icon(item.icon, contentDescription = null)

/** The navigation item's title. */
@Composable
fun DestinationLabel(item: Destination) = Text(stringResource(item.titleRes))
