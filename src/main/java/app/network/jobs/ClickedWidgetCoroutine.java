package app.network.jobs;

import app.game.ui2.UiElement;

@g.o.j.a.e_2(c = "com.brivirex.billiards.core.logic.Pyramid$onWidgetClicked$1", f = "Pyramid.kt", l = {}, m = "invokeSuspend")
public final class ClickedWidgetCoroutine extends g.o.j.a.i_2 implements g.q.b.p {
  public final UiElement widget;
  public final PyramidGame game;

  public ClickedWidgetCoroutine(UiElement uiElement, PyramidGame pyramidGame, g.o.d_2<? super ClickedWidgetCoroutine> completion) {
    super(2, (g.o.d_2) completion);
    this.widget = uiElement;
    this.game = pyramidGame;
  }

  @Override
  public final g.o.d_2<g.l> e(Object obj, g.o.d_2<?> completion) {
    return (g.o.d_2<g.l>) (g.o.d_2) new ClickedWidgetCoroutine(this.widget, this.game, (g.o.d_2) completion);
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
  public final Object o(final Object o) {
    f.c.a.a.a.S2(o);
    // Dispatches on the UiElement ordinal: 0 pauses, 2 hides balls, 5 pockets the selected ball, 6
    // resumes and 7 exits. Reordering the UiElement constants changes this mapping. Other ordinals
    // do nothing.
    switch (this.widget.ordinal()) {
      case 0 : {
        this.game.pause();
        break;
      }
      case 2 : {
        this.game.engine.hideBalls();
        break;
      }
      case 5 : {
        PyramidGame.onBallPocketed(this.game);
        break;
      }
      case 6 : {
        this.game.resume();
        break;
      }
      case 7 : {
        this.game.onExit();
        break;
      }
      default : {
        break;
      }
    }
    return g.l.a;
  }
}
