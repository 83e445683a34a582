package app.game.ui2;

/**
 * Callbacks between game logic and the UI, addressed by UiElement; setValue takes its value as a
 * percentage.
 */
public interface UiListener {

    public void setEnabled(UiElement element, boolean bEnabled);

    public void setValue(UiElement element, int nPercent);

    public void showLoading();

    public void setHighlighted(UiElement element, boolean highlighted);

    public void dismissDialog(UiElement element);

    public void hideLoading();

    public void setText(UiElement element, String text);

    public void setShown(UiElement element, boolean shown);

    public void clickButton(UiElement element);

    public void setData(UiElement element, Object data);

}
