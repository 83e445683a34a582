package app.games.list.tls;

import g.q.b.l;
import g.q.c.j;
import g.q.c.k;

public final class EngineSetupBlock extends k implements l {
  public final WebSocketConnector engine;

  public EngineSetupBlock(WebSocketConnector engine) {
    super(1);
    this.engine = engine;
  }

  @Override // g.q.b.l
  public Object k(Object o) {
    b.a.a.m.p.d_2 engineConfig = (b.a.a.m.p.d_2) o;
    j.e(engineConfig, "$this$engine");
    TlsConfigBlock tlsConfigBlock = new TlsConfigBlock(engine);
    j.e(tlsConfigBlock, "block");
    tlsConfigBlock.k(engineConfig.b);
    return g.l.a;
  }
}
