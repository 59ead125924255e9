// Stand-in for the app's update server (https://updates.example/version_info.json, which can't be
// had here): okhttp's MockWebServer over HTTPS, with a certificate issued for updates.example, that
// also answers an HTTPS proxy's CONNECT tunnel. start() points the JVM's https.proxyHost/Port at
// it and javax.net.ssl.trustStore at a trust store with its certificate, so the app's fixed URL
// lands here; close() takes both back.
package stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class UpdateServer : Closeable {
    /** What GET /version_info.json answers: the JSON kept beside this file, unless set anew. */
    @Volatile var body: String = File("stubs/server/version_info.json").readText()
    @Volatile var status: Int = 200

    private val server = MockWebServer()

    fun start(): UpdateServer {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method == "CONNECT" -> MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                request.path == "/version_info.json" -> MockResponse().setResponseCode(status).setBody(body)
                else -> MockResponse().setResponseCode(404)
            }

            // Each connection starts with the CONNECT of the tunnel, then TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        server.start()

        val trustStore = File.createTempFile("updates-example", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setCertificateEntry("updates.example", certificate.certificate)
        trustStore.outputStream().use { keyStore.store(it, PASSWORD.toCharArray()) }
        settings(trustStore.path, PASSWORD, "PKCS12", server.hostName, server.port.toString())
        return this
    }

    override fun close() {
        settings(null, null, null, null, null)
        server.shutdown()
    }

    private fun settings(vararg values: String?) {
        KEYS.zip(values).forEach { (key, value) ->
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
    }

    companion object {
        private const val PASSWORD = "changeit"
        private val KEYS = listOf(
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType",
            "https.proxyHost", "https.proxyPort"
        )
    }
}
