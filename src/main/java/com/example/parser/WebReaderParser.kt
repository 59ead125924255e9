/*
 * Fetches a web page with Jsoup, strips clutter, picks one content container and flattens it into
 * Markdown-like text with a word count. parseUrl drives the flow: it normalizes the URL, downloads
 * on the IO dispatcher, prunes the tree with removeUnwantedElements, chooses a root with
 * findMainContentElement, then walks it with extractTextFlow into a StringBuilder. Pruning must
 * come first, because container choice compares article text lengths on the already pruned tree.
 * If the chosen container yields nothing, the whole body is walked instead, and any Exception is
 * reported inside ParsedResult rather than thrown.
 */
package com.example.parser

import android.util.Log
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * The object holds only read-only sets and lists, so concurrent calls share no mutable state.
 */
object WebReaderParser {

    private const val TAG = "WebReaderParser"

    // Blacklisted clutter blocks and containers
    private val BLACKLISTED_TAGS = setOf(
        "header", "footer", "nav", "aside", "noscript", "script", "style", "form", "iframe"
    )

    // Blacklisted tags and classes
    private val BLACKLISTED_SELECTORS = listOf(
        "header", "footer", "nav", "aside", ".sidebar", ".menu", ".footer", ".header", ".nav",
        ".navigation", ".menu-bar", ".cookie-banner", ".popup", ".modal", ".ads", ".ad-container",
        ".advertisement", ".banner", ".newsletter-signup", ".social-share", ".comments",
        ".disqus", ".comment-section", ".widgets", ".related-posts", ".cross-selling",
        ".promo", ".sidebar-widget"
    )

    // Elements whose text is emitted as a whole block instead of being descended into
    private val TEXT_TAGS = setOf(
        "p", "h1", "h2", "h3", "h4", "h5", "h6", "li", "pre", "code", "blockquote", "td", "th"
    )

    /**
     * On failure title is "Error Parsing Page", content is empty and wordCount is 0, and
     * statusMessage starts with "Error:".
     */
    data class ParsedResult(
        val title: String,
        val cleanContent: String,
        val wordCount: Int,
        val statusMessage: String
    )

    /**
     * Fetches the URL, performs DOM cleaning and layout boundaries detection,
     * then recursively formats elements into clean, paragraph-segmented text.
     */
    suspend fun parseUrl(urlString: String): ParsedResult = withContext(Dispatchers.IO) {
        try {
            val formattedUrl = if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                "https://$urlString"
            } else {
                urlString
            }

            Log.d(TAG, "Fetching URL: $formattedUrl")
            
            val connection = Jsoup.connect(formattedUrl)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Safari/537.36")
                .timeout(15000)
                .followRedirects(true)

            // get() blocks, which is why the whole function runs under Dispatchers.IO; network
            // errors, timeouts after 15000 ms and HTTP error statuses surface as exceptions caught
            // below.
            val doc = connection.get()

            val pageTitle = doc.title().ifBlank { URL(formattedUrl).host }
            
            // 1. Remove clutter blocks
            removeUnwantedElements(doc)

            // 2. Identify main target content container
            val mainContentEl = findMainContentElement(doc)

            // 3. Extract and format text
            val sb = StringBuilder()
            // Output starts with whatever separators the first block emits, such as "\n\n" before
            // a heading, so the trim on the next line removes them.
            extractTextFlow(mainContentEl, sb)
            
            val finalContent = sb.toString().trim()
            
            // Check clean content length. If it looks empty, try body generic fallback.
            if (finalContent.isEmpty()) {
                val bodyTextSb = StringBuilder()
                // The body here has already been pruned, so blacklisted blocks stay excluded in
                // the fallback too.
                extractTextFlow(doc.body(), bodyTextSb)
                val fallbackText = bodyTextSb.toString().trim()
                if (fallbackText.isNotEmpty()) {
                    return@withContext ParsedResult(
                        title = pageTitle,
                        cleanContent = fallbackText,
                        wordCount = countWords(fallbackText),
                        statusMessage = "Success (extracted with generic fallback)"
                    )
                } else {
                    return@withContext ParsedResult(pageTitle, "", 0, "No substantial content found on page.")
                }
            }

            ParsedResult(
                title = pageTitle,
                cleanContent = finalContent,
                wordCount = countWords(finalContent),
                statusMessage = "Success"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching/parsing webpage: ${e.message}", e)
            ParsedResult(
                title = "Error Parsing Page",
                cleanContent = "",
                wordCount = 0,
                statusMessage = "Error: ${e.localizedMessage ?: "Unknown connection error"}"
            )
        }
    }

    /**
     * Removes elements matching typical clutter classes or tags.
     */
    internal fun removeUnwantedElements(doc: Document) {
        for (tag in BLACKLISTED_TAGS) {
            // remove() detaches every match from the document, so later selects and text() calls
            // no longer see them.
            doc.select(tag).remove()
        }
        for (selector in BLACKLISTED_SELECTORS) {
            doc.select(selector).remove()
        }
        // Remove hidden items
        doc.select("[style*=display:none]").remove()
        // Both spellings are needed because the attribute selector matches a literal substring of
        // the style value.
        doc.select("[style*=display: none]").remove()
    }

    /**
     * Intelligently find the best container block representing the core page content.
     */
    internal fun findMainContentElement(doc: Document): Element {
        // Try semantic article tags
        val articles = doc.select("article")
        if (articles.isNotEmpty()) {
            // Find the largest article block
            return articles.maxByOrNull { it.text().length } ?: articles.first()!!
        }

        // Try semantic main tags
        val mainElements = doc.select("main")
        if (mainElements.isNotEmpty()) {
            return mainElements.first()!!
        }

        // Try common IDs
        val contentIds = listOf("content", "main-content", "article-content", "post-content", "body-content")
        for (id in contentIds) {
            // IDs are tried in list order, so "content" wins over "main-content" when both exist.
            val el = doc.getElementById(id)
            if (el != null) return el
        }

        // Try common classes
        val contentClasses = listOf(".entry-content", ".article-body", ".post-body", ".main-content", ".content-area", ".article")
        for (className in contentClasses) {
            val el = doc.select(className).first()
            if (el != null) return el
        }

        // Fallback to body
        return doc.body() ?: doc
    }

    /**
     * Recursively formats elements into beautiful clean text.
     */
    internal fun extractTextFlow(element: Element, sb: StringBuilder) {
        // Lowercasing lets the comparisons below match uppercase tag names.
        val tagName = element.tagName().lowercase()
        
        // Skip unwanted tags or nested blacklisted elements
        if (tagIsBlacklisted(tagName, element)) {
            return
        }

        // text() gathers all descendant text, so nothing below a text tag is checked against the
        // blacklist, and a nested list inside an li ends up in the same bullet.
        if (TEXT_TAGS.contains(tagName)) {
            val elementText = element.text().trim()
            if (elementText.isNotEmpty()) {
                // Formatting headers and spacing
                if (tagName == "h1") {
                    // An h2 reading "Intro" becomes "\n\n## Intro\n\n"; h4 to h6 all share the
                    // "####" level.
                    sb.append("\n\n# ").append(elementText).append("\n\n")
                } else if (tagName == "h2") {
                    sb.append("\n\n## ").append(elementText).append("\n\n")
                } else if (tagName == "h3") {
                    sb.append("\n\n### ").append(elementText).append("\n\n")
                } else if (tagName in listOf("h4", "h5", "h6")) {
                    sb.append("\n\n#### ").append(elementText).append("\n\n")
                } else if (tagName == "li") {
                    // Items end with a single newline so consecutive bullets stay in one block.
                    sb.append("• ").append(elementText).append("\n")
                } else if (tagName == "blockquote") {
                    sb.append("\n> ").append(elementText).append("\n\n")
                } else if (tagName in listOf("pre", "code")) {
                    // A code inside a pre is never visited separately, because the pre is emitted
                    // as one fenced block.
                    sb.append("\n```\n").append(elementText).append("\n```\n\n")
                } else {
                    sb.append(elementText).append("\n\n")
                }
            }
        } else {
            // Dig deeper recursively; bare text between the child elements is a block of its own
            for (child in element.childNodes()) {
                // In "<div>Hi<p>x</p></div>", "Hi" becomes its own block followed by "x" from the
                // paragraph.
                if (child is Element) extractTextFlow(child, sb)
                else if (child is TextNode && child.text().isNotBlank()) sb.append(child.text().trim()).append("\n\n")
            }
        }
    }

    private fun tagIsBlacklisted(tagName: String, element: Element): Boolean {
        // The fixed tag set is checked first, before any id or class test.
        if (BLACKLISTED_TAGS.contains(tagName)) return true
        val id = element.id().lowercase()
        val className = element.className().lowercase()
        
        val listChecks = listOf("menu", "nav", "sidebar", "footer", "header", "comment", "social", "widget", "banner", "ad-", "-ad")
        for (check in listChecks) {
            // Matching is a substring test on the lowercased id and the whole class attribute, so
            // class "site-footer dark" matches "footer".
            if (id.contains(check) || className.contains(check)) {
                // Only navigation-like keywords block the element; other matches are kept
                if (check == "footer" || check == "nav" || check == "menu" || check == "sidebar") return true
            }
        }
        return false
    }

    internal fun countWords(text: String): Int {
        if (text.isBlank()) return 0
        // A leading space yields an empty first token, which the filter drops, e.g. " a  b\n"
        // splits into "", "a", "b", "" and counts 2.
        return text.split(Regex("\\s+")).filter { it.isNotBlank() }.size
    }
}
