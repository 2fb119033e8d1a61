/*
 * Checks Tls12 on the default Robolectric SDK and again with SDK_INT forced to 19. Only the second
 * build gets a Tls12SocketFactory, and its sockets enable only TLSv1.2. The resulting client also
 * refuses a loopback server whose certificate comes from another CA.
 */
package com.telsavio.pocptt.net

import android.os.Build
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.cert.CertificateException
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Tls12Test {
    @Test fun onlyOldApiGetsTls12AndTheBundledCa() {
        val ctx = RuntimeEnvironment.getApplication()
        Tls12.init(ctx)
        assertFalse(Tls12.enable(OkHttpClient.Builder()).build().sslSocketFactory() is Tls12SocketFactory)

        // SDK_INT is a static final field, overwritten here by reflection. init is then called
        // again before enable.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        Tls12.init(ctx)
        val client = Tls12.enable(OkHttpClient.Builder()).build()
        val factory = client.sslSocketFactory()
        assertTrue(factory is Tls12SocketFactory)
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { plain ->
            (factory.createSocket(plain.inetAddress, plain.localPort) as SSLSocket).use {
                assertArrayEquals(arrayOf("TLSv1.2"), it.enabledProtocols)
            }
        }

        // A server whose certificate comes from another CA is refused during the handshake.
        val ks = KeyStore.getInstance("PKCS12").apply {
            Tls12Test::class.java.getResourceAsStream("/other_ca.p12").use { load(it, "changeit".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        // The server context gets key managers only, so it presents the certificate from the
        // keystore.
        val server = SSLContext.getInstance("TLSv1.2").apply { init(kmf.keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        server.use {
            // Accepts one connection and starts a handshake. runCatching swallows the server-side
            // failure when the client aborts.
            thread { runCatching { server.accept().use { (it as SSLSocket).startHandshake() } } }
            try {
                client.newCall(Request.Builder().url("https://localhost:${server.localPort}/").build()).execute()
                fail("a certificate from another CA was accepted")
            } catch (e: Exception) {
                // Walks the whole cause chain, since the certificate error may arrive wrapped in
                // other exceptions.
                assertTrue(e.toString(), generateSequence<Throwable>(e) { it.cause }.any { it is CertificateException })
            }
        }
    }
}
