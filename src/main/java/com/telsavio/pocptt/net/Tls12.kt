/*
 * On pre-Lollipop devices, builds a TLSv1.2 SSLContext whose only trusted roots are the
 * certificates in a bundled raw resource. enable() then installs that context on an OkHttp
 * builder. init() must run before enable(). On API 21+, or if init() fails, the fields stay null
 * and enable() returns the builder unchanged.
 */
package com.telsavio.pocptt.net

import android.content.Context
import android.os.Build
import android.util.Log
import com.telsavio.pocptt.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * TLS 1.2 + the bundled root CA (R.raw.skc_ca) for API < 21. On API 21+ init is a no-op and OkHttp
 * uses the platform defaults.
 */
object Tls12 {
    /**
     * Both fields are assigned only after every step of init() succeeds, so enable() sees either
     * both set or neither.
     */
    private var factory: SSLSocketFactory? = null
    private var trust: X509TrustManager? = null

    fun init(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return
        try {
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
            val cf = CertificateFactory.getInstance("X.509")
            // Each certificate in the resource gets its own indexed alias, so a bundle with
            // several certificates trusts all of them.
            ctx.resources.openRawResource(R.raw.skc_ca).use { ins ->
                cf.generateCertificates(ins).forEachIndexed { i, c -> ks.setCertificateEntry("skc_ca_$i", c) }
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            // first() throws if no X509 manager exists, and the catch below leaves both fields
            // null.
            val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            val sc = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(tm), null) }
            factory = Tls12SocketFactory(sc.socketFactory)
            trust = tm
        } catch (e: Exception) {
            Log.w("Tls12", "init failed: ${e.message}")
        }
    }

    fun enable(b: OkHttpClient.Builder): OkHttpClient.Builder {
        val f = factory; val t = trust
        if (f != null && t != null) {
            b.sslSocketFactory(f, t)
            val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build()
            // The TLS 1.2-only spec is listed first, and the compatible and cleartext specs stay
            // available for other connections.
            b.connectionSpecs(listOf(spec, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
        }
        return b
    }
}
