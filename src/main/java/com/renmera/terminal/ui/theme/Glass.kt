/*
 * Supplies the shared glass look: a full-screen vertical gradient backdrop and a translucent,
 * thinly bordered rounded card whose content lays out as a column. Both draw only white at low
 * alpha over the theme colours, so they are meant to sit on top of each other.
 */
package com.renmera.terminal.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Full-screen backdrop: the GlassBackground colour fading into GlassSurface. */
@Composable
fun GlassBackground(content: @Composable BoxScope.() -> Unit) {
    // Inside listOf, the name GlassBackground is used as a value, so it resolves to the theme
    // colour of that name rather than to this composable; the gradient runs top to bottom.
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(GlassBackground, GlassSurface))),
        content = content,
    )
}

/** Translucent rounded card; with [onClick] the whole card is tappable and gets a small inset. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both the clip and the border, so the 6% white fill and the 12% white
    // outline follow the same cornerRadius.
    val shape = RoundedCornerShape(cornerRadius)
    // The clickable comes before padding, so the tap area covers the whole card while the 12 by 8
    // dp inset only moves the content; with no onClick, nothing is added.
    Column(
        modifier
            .clip(shape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp) else Modifier),
        content = content,
    )
}
