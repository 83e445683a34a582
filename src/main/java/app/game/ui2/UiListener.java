package app.game.ui2;

/**
 * Callbacks between game logic and the UI, addressed by UiElement; setBallCount takes the number
 * of balls a ball box shows.
 */
public interface UiListener {

    public void setEnabled(UiElement element, boolean bEnabled);

    public void setBallCount(UiElement element, int count);

    public void showLoading();

    public void setHighlighted(UiElement element, boolean highlighted);

    public void dismissDialog(UiElement element);

    public void hideLoading();

    public void setText(UiElement element, String text);

    public void setShown(UiElement element, boolean shown);

    public void clickButton(UiElement element);

    public void setData(UiElement element, Object data);

}
