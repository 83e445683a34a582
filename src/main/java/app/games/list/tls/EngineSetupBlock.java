package app.games.list.tls;

import io.ktor.client.engine.cio.CIOEngineConfig;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EngineSetupBlock extends Lambda implements Function1 {
  public final WebSocketConnector engine;

  public EngineSetupBlock(WebSocketConnector engine) {
    super(1);
    this.engine = engine;
  }

  @Override
  public Object invoke(Object o) {
    CIOEngineConfig engineConfig = (CIOEngineConfig) o;
    Intrinsics.checkNotNullParameter(engineConfig, "$this$engine");
    TlsConfigBlock tlsConfigBlock = new TlsConfigBlock(engine);
    Intrinsics.checkNotNullParameter(tlsConfigBlock, "block");
    tlsConfigBlock.invoke(engineConfig.getHttps());
    return Unit.INSTANCE;
  }
}
