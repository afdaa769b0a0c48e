/*
 * Shows a timed or open-ended message box over the current screen and queues further boxes behind
 * it. The boxes form a chain through result: each box points at the next queued box, and the last
 * one points at the screen beneath them all. paint draws that bottom screen and then only this
 * box, whose heading counts the boxes still in the chain. A box tied to a contact can open that
 * contact's session, and a box created with duration -2 runs a version check from the same key.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StackedMessageBox extends MessageBoxBase {

    private int originX, originY, boxWidth, boxHeight;
    private String content, heading;
    private int remainingTicks;
    private int contentHeight;
    private int scrollOffset;
    private Contact contact;

    public StackedMessageBox(String headingKey, String text, int duration) {
        super(null);
        // Durations of 0 or more are divided into ticks of 250: 3000 gives 12 ticks, and 100 gives
        // 0, which closes on the first tick. Negative values are kept as they are: -1 never times
        // out, and -2 marks the version check box.
        this.remainingTicks = duration < 0 ? duration : duration / 250;
        this.heading = Resources.getString(headingKey);
        this.content = StringUtil.sanitize(text);
        this.setMargin(8);
    }

    public StackedMessageBox(Contact contact, String headingKey, String text) {
        this(headingKey, text, -1);
        this.contact = contact;
    }

    public StackedMessageBox(String headingKey, String text) {
        this(headingKey, text, -1);
    }

    public static void show(Contact contact, String headingKey, String text) {
        StackedMessageBox box = new StackedMessageBox(contact, headingKey, text);
        // The chain is walked and changed under ScreenCanvas.lock. The new box goes after the last
        // box and takes over what lay beneath it. The showing box is repainted so its depth count
        // updates.
        synchronized (ScreenCanvas.lock) {
            Object current;
            if ((current = Device.getCurrent()) instanceof StackedMessageBox) {
                // Append the new box at the end of the chain of open message boxes
                ScreenHolder last;
                for (last = (StackedMessageBox) current; last.result instanceof StackedMessageBox; last = (StackedMessageBox) last.result) {
                }

                box.result = last.result;
                last.result = box;
                ((StackedMessageBox) current).requestRepaint();
                return;
            }
        }

        // When no message box is open, the new box is opened on its own.
        box.goBack();
    }

    protected final int getBoxHeight() {
        return this.boxHeight;
    }

    protected final int getBoxWidth() {
        return this.boxWidth;
    }

    protected final void resetCanvas() {
        // A -2 box and a contact box each set a first label, and the contact's label wins if both
        // apply. The second label is always A1.
        String key = null;
        if (-2 == this.remainingTicks) {
            key = "E5";
        }

        if (this.contact != null) {
            key = "G2";
        }

        ScreenCanvas.setLabels(key, "A1");
    }

    protected final void onResume() {
        this.boxWidth = ScreenCanvas.getWidth();
        // The box takes 90% of a screen wider than 150 px and leaves 10 px on narrower ones: 240
        // gives 216 and 128 gives 118. Height uses 60% above 200 px, otherwise the screen height
        // minus 15: 320 gives 192.
        this.boxWidth = this.boxWidth > 150 ? this.boxWidth * 9 / 10 : this.boxWidth - 10;
        this.boxHeight = ScreenCanvas.getHeight();
        this.boxHeight = this.boxHeight > 200 ? this.boxHeight * 6 / 10 : this.boxHeight - 15;
        // Anchors the box 5 px from the right and bottom edges.
        this.originX = ScreenCanvas.getWidth() - this.boxWidth - 5;
        this.originY = ScreenCanvas.getHeight() - this.boxHeight - 5;
        this.initLayout();
        // Matches the width - 7 text clip set in paint, so wrapped lines fit the visible area.
        this.layout.width = this.boxWidth - 7;
        this.layout.addText(this.content, (byte) 38, (byte) 0, -1);
        // Adds 8 px of padding and two line heights for the heading band. This total bounds
        // scrolling in onKey.
        this.contentHeight = this.layout.getHeight() + 8;
        this.contentHeight += (this.getFont().getHeight() + 1) << 1;
        this.scrollOffset = 0;
    }

    protected final void paint(Painter painter) {
        int width = this.boxWidth;
        int height = this.boxHeight;
        int depth = 1;
        Object below;

        // Counts this box plus every box queued behind it and stops at the first screen that is
        // not a message box. That screen is painted underneath; queued boxes are not drawn here.
        for (below = this.result; below instanceof StackedMessageBox; below = ((StackedMessageBox) below).result) {
            ++depth;
        }

        CanvasScreen.paintScreen(painter, below);
        painter.setClip(this.originX, this.originY, width, height);
        painter.setStrokeWidth(0);
        Font font = this.getFont();
        painter.setFont(font);
        int lineHeight = font.getHeight() + 1;
        int textX = this.originX + 3;
        int textY = this.originY + 3 + lineHeight;
        painter.drawShadowBox(this.originX, this.originY, width, height, (byte) 37, (byte) 36, (byte) 35);
        int color = Painter.colorOf((byte) 37);
        painter.fillGradient(color, Painter.shade(color, -32), this.originX + 1, this.originY + 1, width - 1, lineHeight - 1);
        painter.setColor((byte) 36);
        painter.drawLine(this.originX, this.originY + lineHeight, this.originX + width, this.originY + lineHeight);

        painter.setColor((byte) 38);
        String title = this.heading;
        if (1 < depth) {
            // With two boxes queued behind this one, the heading reads 3) followed by the heading
            // text.
            title = (new StringBuffer()).append(Integer.toString(depth)).append(") ").append(title).toString();
        }

        painter.drawItemRow(null, title, null, textX, this.originY, width - 6, lineHeight);
        int scroll = this.scrollOffset;
        // Clips the text below the heading band and shifts it up by the scroll offset.
        painter.clipRect(textX, textY, width - 7, height - 6 - lineHeight);
        this.layout.paint(painter, textX, textY - scroll);
    }

    protected final void onKey(int keyCode, int gameAction, int eventType) {
        switch (gameAction) {
            case 1048587:
            case 1048588:
                // A release ends the key press and does not scroll again.
                if (3 == eventType) {
                    return;
                }
                this.scrollOffset += gameAction == 1048588 ? 10 : -10;
                // Keeps scrolling between 0 and contentHeight + 20 - boxHeight. Content 300 high
                // in a 192 px box allows up to 128, and content shorter than the box keeps the
                // offset at 0.
                this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.contentHeight + 20 - this.boxHeight));
                this.requestRepaint();
                return;
            default:
                // Keys other than up and down act only on event type 1.
                if (1 != eventType) {
                    return;
                }

                switch (keyCode) {
                    case 1048576:
                        // The version check box stays open after the check.
                        if (-2 == this.remainingTicks) {
                            VersionParser.check();
                            return;
                        }

                        if (this.contact != null) {
                            // Unlink the whole chain of message boxes and open the session over the screen below
                            Object previous;
                            Object next;
                            for (previous = this.result; previous instanceof StackedMessageBox; previous = next) {
                                next = ((StackedMessageBox) previous).result;
                                ((StackedMessageBox) previous).result = null;
                            }

                            this.contact.getOrCreateSession().open(previous);
                        }

                        return;
                    case 1048577:
                    case 1048578:
                    case 1048579:
                        this.dismissResult();
                        return;
                    default:
                        return;
                }
        }
    }

    protected final void onTick() {
        // Counts down a positive tick count and closes the box at 0. Negative counts never change,
        // so those boxes stay open until a key closes them.
        if (this.remainingTicks == 0) {
            this.dismissResult();
        } else {
            if (this.remainingTicks > 0) {
                --this.remainingTicks;
            }

        }
    }
}
