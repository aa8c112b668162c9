/*
 * Jumps the scroll state back to offset zero without animating.
 */
package studio.dalsanex.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToStartEffect(scroll: ScrollState) { scroll.scrollTo(0) }
