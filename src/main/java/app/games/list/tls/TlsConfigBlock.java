/*
 * Fills in a Ktor TLS configuration builder with a fixed server name, the cipher suites CIO
 * supports, a new SecureRandom, a trust manager built on the connector, and a single client
 * certificate chain paired with an RSA private key. The trust manager and the certificate parsing
 * step share the connector. Any failure, checked exceptions included, leaves invoke unwrapped
 * through rethrow.
 */
package app.games.list.tls;

import android.os.Build;

import io.ktor.network.tls.CIOCipherSuites;
import io.ktor.network.tls.CertificateAndKey;
import io.ktor.network.tls.CipherSuite;
import io.ktor.network.tls.TLSConfigBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Objects;

public final class TlsConfigBlock extends Lambda implements Function1 {
    public final WebSocketConnector connector;

    public TlsConfigBlock(WebSocketConnector connector) {
        super(1);
        this.connector = connector;
    }

    @Override
    public Object invoke(Object o) {
        try {
            TLSConfigBuilder config = (TLSConfigBuilder) o;
            Intrinsics.checkNotNullParameter(config, "");
            config.setServerName("gs1.games.example");
            CIOCipherSuites instance = CIOCipherSuites.INSTANCE;
            // The full list that CIO reports as supported is used, so no suite is filtered out
            // here.
            List<CipherSuite> list = instance.getSupportedSuites();
            Intrinsics.checkNotNullParameter(list, "<set-?>");
            config.setCipherSuites(list);
            config.setRandom(new SecureRandom());
            // Server certificates are checked by PinnedTrustManager with this connector instead of
            // by the platform default.
            config.setTrustManager(new PinnedTrustManager(this.connector));
            X509Certificate[] chain = new X509Certificate[1];
            Objects.requireNonNull(this.connector);
            chain[0] = this.connector.parseCertificate(new byte[]{});
            Objects.requireNonNull(this.connector);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(new byte[]{});
            int sdkInt = Build.VERSION.SDK_INT;
            // At API level 23 and below the factory comes from the overload that takes a provider
            // argument; newer levels use the default provider lookup.
            PrivateKey privateKey = (sdkInt <= 23 ? KeyFactory.getInstance("RSA", "") : KeyFactory.getInstance("RSA")).generatePrivate(keySpec);
            Intrinsics.checkNotNullExpressionValue(privateKey, "kf.generatePrivate(keySpec)");
            Intrinsics.checkNotNullParameter(config, "$this$addCertificateChain");
            Intrinsics.checkNotNullParameter(chain, "chain");
            Intrinsics.checkNotNullParameter(privateKey, "key");
            // The chain and key are added as one entry, so certificates already on the builder
            // stay in place.
            config.getCertificates().add(new CertificateAndKey(chain, privateKey));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // The generic throws clause on rethrow lets checked exceptions from KeyFactory escape
            // a method that declares none.
            throw rethrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
