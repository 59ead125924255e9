package com.example

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.parser.WebReaderParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.jsoup.Jsoup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WebReaderTest {
    init {
        resetDatabase()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Serves the pages on this machine; any other path answers 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = PAGES[exchange.requestURI.path]?.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stopServer() = server.stop(0)

    private fun extract(link: String) {
        rule.onNodeWithText("Webseiten-Link").performTextReplacement(link)
        rule.click("Text extrahieren")
    }

    @Test
    fun servedPageComesBackAsTitleWordCountStatusAndCleanText() {
        extract(url("/article"))
        rule.waitForText("Wörter · Success")
        assertEquals(listOf("Testseite"), rule.texts(hasTestTag("webTitle")))
        assertEquals(listOf(ARTICLE_TEXT), rule.texts(hasTestTag("webText")))
        rule.onNodeWithText("27 Wörter · Success").assertExists()
    }

    @Test
    fun emptyOrFailingLinkGivesItsToast() {
        rule.click("Text extrahieren")
        rule.waitForToast("Bitte einen gültigen Link eingeben")
        extract(url("/missing"))
        rule.waitForToast("Fehler: Error: HTTP error fetching URL. Status=404")
    }

    @Test
    fun savedPagesLandInTheArchiveAsWebDocsWithTheirUrl() {
        extract(url("/article"))
        rule.waitForText("Wörter · Success")
        rule.onNodeWithText("Titel (leer: Seitentitel)").performTextInput("Eigener Titel")
        rule.click("Im Archiv speichern")
        rule.waitForToast("In Archiv gespeichert!")
        rule.onNodeWithText("Titel (leer: Seitentitel)").performTextClearance()
        rule.click("Im Archiv speichern")
        rule.onNodeWithText("Archiv").performClick()
        rule.waitForCount("docItem", 2)
        rule.onNodeWithText("Eigener Titel").assertExists()
        rule.onNodeWithText("Testseite").assertExists()
        assertEquals(2, rule.texts(hasText("WEB · ${url("/article")}")).size)
    }

    @Test
    fun sharedLinkIsReadAtOnceAndAgainOnNewIntent() {
        rule.activity.finish()
        fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            .setClass(InstrumentationRegistry.getInstrumentation().targetContext, MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(share("Lies das: ${url("/article")}"))
        rule.waitForText("Erster Absatz mit Text.")
        rule.onNodeWithText(url("/article")).assertExists()

        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share(url("/second"))) }
        rule.waitForText("Der zweite Artikel.")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share("Hallo Welt")) }
        rule.waitForToast("Text empfangen: Hallo Welt")
    }

    @Test
    fun mainContentIsTheLargestArticleThenMainThenContentIdsThenClassesThenBody() {
        fun chosen(body: String) = WebReaderParser.findMainContentElement(Jsoup.parse("<body>$body</body>")).text()
        assertEquals("lang lang", chosen("<article>kurz</article><article>lang lang</article><main>m</main>"))
        assertEquals("m", chosen("<main>m</main><div id='content'>c</div>"))
        assertEquals("c", chosen("<div id='post-content'>p</div><div id='content'>c</div><div class='entry-content'>e</div>"))
        assertEquals("a", chosen("<div class='article'>x</div><div class='article-body'>a</div>"))
        assertEquals("nur body", chosen("<div>nur body</div>"))
    }

    @Test
    fun bareTextIsKeptAndEmptyMainContentFallsBackToTheBodyOrReportsNoContent() = runBlocking {
        val bare = WebReaderParser.parseUrl(url("/bare"))
        assertEquals("Lose Worte\n\nim Artikel" to "Success", bare.cleanContent to bare.statusMessage)
        val fallback = WebReaderParser.parseUrl(url("/fallback"))
        assertEquals("Außerhalb" to "Success (extracted with generic fallback)", fallback.cleanContent to fallback.statusMessage)
        val empty = WebReaderParser.parseUrl(url("/empty"))
        assertEquals(Triple("", 0, "No substantial content found on page."), Triple(empty.cleanContent, empty.wordCount, empty.statusMessage))
    }

    @Test
    fun countWordsSplitsOnAnyWhitespace() {
        assertEquals(0, WebReaderParser.countWords(" \n"))
        assertEquals(3, WebReaderParser.countWords(" a  b\nc "))
    }

    private companion object {
        val PAGES = mapOf(
            "/article" to """
                <html><head><title>Testseite</title><style>p { color: red }</style><script>var x = 1;</script></head><body>
                <header><p>Kopfzeile</p></header><nav><ul><li>Start</li></ul></nav>
                <div class="sidebar"><p>Seitenleiste</p></div>
                <article><p>Kurzer Teaser</p></article>
                <article><h1>Überschrift</h1><p>Erster Absatz mit Text.</p>
                <div style="display:none"><p>Versteckt</p></div><div style="display: none"><p>Auch versteckt</p></div>
                <h2>Liste</h2><ul><li>Eins</li><li>Zwei</li></ul><h3>Drei</h3><h5>Fünf</h5>
                <blockquote>Ein Zitat</blockquote><pre><code>val x = 1</code></pre>
                <div id="main-menu"><p>Menü</p></div><p class="comment-count">Kommentare: 2</p></article>
                <aside><p>Nebenbei</p></aside><footer><p>Fußzeile</p></footer></body></html>""",
            "/second" to "<html><head><title>Zwei</title></head><body><main><p>Der zweite Artikel.</p></main></body></html>",
            "/bare" to "<html><body><article><div>Lose Worte</div> <span>im Artikel</span></article></body></html>",
            "/fallback" to "<html><body><main> </main><p>Außerhalb</p></body></html>",
            "/empty" to "<html><body><div class='menu'>nur Menü</div></body></html>"
        )

        const val ARTICLE_TEXT = "# Überschrift\n\nErster Absatz mit Text.\n\n\n\n## Liste\n\n• Eins\n• Zwei\n\n\n### Drei\n\n\n\n" +
            "#### Fünf\n\n\n> Ein Zitat\n\n\n```\nval x = 1\n```\n\nKommentare: 2"
    }
}
