package app.network.jobs;

import app.game.ui2.UiElement;

@g.o.j.a.e_2(c = "com.brivirex.billiards.core.logic.Pyramid$onWidgetSelected$1", f = "Pyramid.kt", l = {}, m = "invokeSuspend")
public final class SelectedWidgetCoroutine extends g.o.j.a.i_2 implements g.q.b.p {
  public final UiElement widget;
  public final PyramidGame game;

  public SelectedWidgetCoroutine(UiElement uiElement, PyramidGame pyramidGame, g.o.d_2<? super SelectedWidgetCoroutine> completion) {
    super(2, (g.o.d_2) completion);
    this.widget = uiElement;
    this.game = pyramidGame;
  }

  @Override
  public final g.o.d_2<g.l> e(Object obj, g.o.d_2<?> completion) {
    return (g.o.d_2<g.l>) (g.o.d_2) new SelectedWidgetCoroutine(this.widget, this.game, (g.o.d_2) completion);
  }

  @Override
  public Object h(Object scope, Object completion) {
    final g.o.d_2 continuation = (g.o.d_2) completion;
    if (continuation != null) {
      continuation.getContext();
    }
    return o(g.l.a);
  }

  @Override
  public final Object o(Object o) {
    f.c.a.a.a.S2(o);
    // Dispatches on the UiElement ordinal: 3 hides labels and 4 shows the aiming. Reordering the
    // UiElement constants changes this mapping, and other ordinals do nothing.
    switch (this.widget.ordinal()) {
      case 3: {
        this.game.engine.hideLabels();
        break;
      }
      case 4: {
        this.game.engine.showAiming();
        break;
      }
    }
    return g.l.a;
  }
}
