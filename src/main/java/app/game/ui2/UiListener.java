package app.game.ui2;

/**
 * Callbacks between game logic and the UI, addressed by UiElement; setValue takes its value as a
 * percentage.
 */
public interface UiListener {

    public void setEnabled(UiElement element, boolean bEnabled);

    public void setValue(UiElement element, int nPercent);

    public void onTableReset();

    public void setVisible(UiElement element, boolean bVisible);

    public void onClick(UiElement element);

    public void onBack();

    public void setText(UiElement element, String text);

    public void setChecked2(UiElement element, boolean bChecked);

    public void onHide(UiElement element);

    public void setData(UiElement element, Object data);

}
