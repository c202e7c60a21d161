// Stand-in for the Cognito user pool's domain, a sign-in service: POST /oauth2/token on
// https://127.0.0.1 (certificate userpool.p12) trades a code for tokens of that username.

import com.sun.net.httpserver.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.*

object UserPoolStub {

    init {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File("stubs/userpool.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/oauth2/token") { exchange ->
                val code = exchange.requestBody.reader().readText().split("&").first { it.startsWith("code=") }.substring(5)
                val payload = """{"username":"${URLDecoder.decode(code, "UTF-8")}","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
                // The signature part is empty, unlike Cognito's signed tokens.
                val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + "."
                val body = """{"access_token":"$token","id_token":"$token","refresh_token":"r","expires_in":3600}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun start() = Unit

}
