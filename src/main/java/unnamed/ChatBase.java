package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Canvas screen that shows text in a box of its own size over what lies beneath (its result). The
 * text is an ItemLayout wrapped to the box width less the margin.
 */
public abstract class ChatBase extends CanvasScreen {
    protected final Contact contact;
    protected ItemLayout form;
    private int margin;

    protected ChatBase(Contact contact) {
        this.contact = contact;
    }

    protected final void setMargin(int margin) {
        this.margin = margin;
    }

    protected final void initForm() {
        form = new ItemLayout();
        form.fonts = Painter.getFonts(8);
        form.width = getBoxWidth() - margin;
    }

    public final Font getFont() {
        return Painter.getFonts(8)[0];
    }

    protected abstract int getBoxWidth();
}
