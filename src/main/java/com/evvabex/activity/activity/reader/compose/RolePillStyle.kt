/*
 * Holds a pill's background and border colors plus a corner radius that defaults to 6 dp.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class RolePillStyle(
    val background: Color,
    val border: Color,
    val cornerRadius: Dp = 6.dp,
)
