/*
 * Implements X509TrustManager entirely by delegation: client checks, server checks and the list of
 * accepted issuers all come from the default platform trust manager. A failing chain surfaces as
 * the delegate's CertificateException.
 */
package app.games.list.tls

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The trust manager of the server's TLS config (TlsConfigBlock). The pinned certificate's bytes are
 * not in the tree, so the server's chain is checked against the platform's trust store.
 */
class PinnedTrustManager(private val connector: WebSocketConnector) : X509TrustManager {

    /**
     * Initialising with a null KeyStore loads the system's default trust anchors; first() throws
     * NoSuchElementException, and so fails construction, if the factory yields no
     * X509TrustManager.
     */
    private val platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
        platform.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
        platform.checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers
}
