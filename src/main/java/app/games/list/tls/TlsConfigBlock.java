package app.games.list.tls;

import android.os.Build;

import b.a.d.c.z;

import g.q.b.l;
import g.q.c.j;
import g.q.c.k;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Objects;

public final class TlsConfigBlock extends k implements l {
    public final WebSocketConnector engine;

    public TlsConfigBlock(WebSocketConnector engine) {
        super(1);
        this.engine = engine;
    }

    @Override // g.q.b.l
    public Object k(Object o) {
        try {
            z config = (z) o;
            j.e(config, "");
            config.e = "gs1.games.example";
            b.a.d.c.a instance = b.a.d.c.a.i;
            List<b.a.d.c.d_2> list = b.a.d.c.a.h;
            j.e(list, "<set-?>");
            config.d = list;
            config.b_4 = new SecureRandom();
            config.a(new PinnedTrustManager(this.engine));
            X509Certificate[] chain = new X509Certificate[1];
            WebSocketConnector connector = this.engine;
            Objects.requireNonNull(connector);
            chain[0] = WebSocketConnector.parseCertificate(connector, new byte[]{});
            Objects.requireNonNull(this.engine);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(new byte[]{});
            int sdkInt = Build.VERSION.SDK_INT;
            PrivateKey privateKey = (sdkInt <= 23 ? KeyFactory.getInstance("RSA", "") : KeyFactory.getInstance("RSA")).generatePrivate(keySpec);
            j.d(privateKey, "kf.generatePrivate(keySpec)");
            j.e(config, "$this$addCertificateChain");
            j.e(chain, "chain");
            j.e(privateKey, "key");
            config.a_4.add(new b.a.d.c.b_2(chain, privateKey));
            return g.l.a;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
