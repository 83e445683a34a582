/*
 * The three calls the game screen makes into a match: restart, and a click or a selection of a
 * UiElement.
 */
package app.game.ui2;

/** What the game screen's buttons ask of the running match. */
public interface GameControl {

    public void restart();

    public void onWidgetClicked(UiElement element);

    public void onWidgetSelected(UiElement element);

}
