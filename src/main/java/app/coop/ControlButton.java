package app.coop;

/** Um controle da tela de toque: definição fixa e posição/tamanho atuais. */
public final class ControlButton {
    public final int mask;
    public final String label;
    public final String name;
    public final int icon;
    public final int shape;
    public final float defaultRight, defaultTop, defaultSize;
    public float x, y, radius, pressAmount;
    /** NaN: nunca movido, usa a posição padrão. */
    public float fractionX = Float.NaN, fractionY = Float.NaN;
    public float scale = 1f;
    public boolean off;

    public ControlButton(int mask, String label, String name, int icon, int shape, float defaultRight, float defaultTop, float defaultSize) {
        this.mask = mask;
        this.label = label;
        this.name = name;
        this.icon = icon;
        this.shape = shape;
        this.defaultRight = defaultRight;
        this.defaultTop = defaultTop;
        this.defaultSize = defaultSize;
    }
}
