/*
 * Configures a Ktor CIO client engine by passing its HTTPS settings to a TlsConfigBlock built on
 * the same connector, so the engine's TLS setup is driven by that connector.
 */
package app.games.list.tls;

import io.ktor.client.engine.cio.CIOEngineConfig;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EngineSetupBlock extends Lambda implements Function1 {
  public final WebSocketConnector connector;

  public EngineSetupBlock(WebSocketConnector connector) {
    super(1);
    this.connector = connector;
  }

  @Override
  public Object invoke(Object o) {
    CIOEngineConfig engineConfig = (CIOEngineConfig) o;
    Intrinsics.checkNotNullParameter(engineConfig, "$this$engine");
    TlsConfigBlock tlsConfigBlock = new TlsConfigBlock(connector);
    Intrinsics.checkNotNullParameter(tlsConfigBlock, "block");
    // The block changes the engine's own TLS builder in place, and its return value is dropped.
    tlsConfigBlock.invoke(engineConfig.getHttps());
    return Unit.INSTANCE;
  }
}
