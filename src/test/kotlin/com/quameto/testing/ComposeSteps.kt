package com.quameto.testing

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement

/** Waits until a node matches, for up to ten seconds, scrolling lazy lists only while none is on screen. */
fun ComposeTestRule.node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    // First match that is displayed, or null while every match is off screen or absent.
    fun shown() = onAllNodes(matcher).let { nodes -> nodes.fetchSemanticsNodes().indices.map { nodes[it] }.firstOrNull { it.isDisplayed() } }
    waitUntil(10_000) {
        shown() != null || run {
            // Every scrollable container tries to bring the node into view; one that does not hold
            // it throws, which is ignored.
            onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
                runCatching { onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
            }
            // The wait also ends once a match exists at all, even if it is not displayed.
            onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    }
    // Without a displayed match the first one is used and scrolled to, ignoring a failure when it
    // has no scrollable parent; waitUntil throws after ten seconds if no match ever appears.
    return (shown() ?: onAllNodes(matcher).onFirst()).also { runCatching { it.performScrollTo() } }
}

/**
 * Matches any text containing the given one.
 */
fun ComposeTestRule.see(text: String) = node(hasText(text, substring = true))

fun ComposeTestRule.tap(text: String) {
    // The text must match whole and the node be clickable and enabled, so the wait lasts until a
    // disabled button turns enabled.
    node(hasText(text) and hasClickAction() and isEnabled()).performClick()
}

fun ComposeTestRule.type(label: String, text: String) {
    // The field is found by its label text; replacement drops what it held, so typing again into a
    // field overwrites it.
    node(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}

/**
 * FileProvider keeps the roots it resolved in a static cache, while Robolectric gives each test a
 * new data directory: forget them so this test's cache directory is found.
 */
fun forgetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
