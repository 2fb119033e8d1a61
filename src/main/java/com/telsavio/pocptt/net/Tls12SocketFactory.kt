/*
 * Every createSocket overload forwards its arguments to the delegate and passes the result through
 * tls12, while the cipher-suite lists come straight from the delegate. tls12 replaces the enabled
 * protocol list with TLS 1.2 alone, so any other version the delegate had enabled, older or newer,
 * is turned off as well.
 */
package com.telsavio.pocptt.net

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.TlsVersion

/** Wraps [delegate] so that every socket it creates has TLS 1.2 enabled (off by default below API 20). */
class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        tls12(delegate.createSocket(s, host, port, autoClose))
    override fun createSocket(host: String, port: Int): Socket = tls12(delegate.createSocket(host, port))
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        tls12(delegate.createSocket(host, port, localHost, localPort))
    override fun createSocket(host: InetAddress, port: Int): Socket = tls12(delegate.createSocket(host, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        tls12(delegate.createSocket(address, port, localAddress, localPort))

    private fun tls12(s: Socket): Socket {
        // Sockets that are not SSL pass through untouched. Setting a protocol the delegate does
        // not support would throw IllegalArgumentException.
        if (s is SSLSocket) s.enabledProtocols = arrayOf(TlsVersion.TLS_1_2.javaName())
        return s
    }
}
