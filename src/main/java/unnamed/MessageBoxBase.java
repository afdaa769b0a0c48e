package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Canvas screen that shows text in a box of its own size over what lies beneath (its result). The
 * text is an ItemLayout wrapped to the box width less the margin.
 */
public abstract class MessageBoxBase extends CanvasScreen {
    protected final Contact contact;
    protected ItemLayout layout;
    private int margin;

    protected MessageBoxBase(Contact contact) {
        this.contact = contact;
    }

    protected final void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Call setMargin first: the wrap width is computed here once, from the box width less the
     * margin.
     */
    protected final void initLayout() {
        layout = new ItemLayout();
        layout.fonts = Painter.getFonts(8);
        layout.width = getBoxWidth() - margin;
    }

    /**
     * The first of the same font set the layout wraps with, so measurements agree with the wrapped
     * text.
     */
    public final Font getFont() {
        return Painter.getFonts(8)[0];
    }

    protected abstract int getBoxWidth();
}
