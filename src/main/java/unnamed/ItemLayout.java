/*
 * Text and icon parts are collected and wrapped into laid-out runs and lines. Any add or clear
 * drops the layout. lines() rebuilds it when runs is null or width or fonts changed, and every
 * line query and paint go through it. paintLine draws the runs of one line from that layout.
 * getText reads the parts directly, so it works without a layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Rich text wrapped to a width: runs of text (palette colour, font index into fonts) and icons,
 * each tagged with a group id (-1 for none). '\n' breaks a line. Lines are laid out lazily.
 */
public final class ItemLayout {
    /**
     * Width in pixels. Changing it or assigning another fonts array makes the next read lay the
     * text out again.
     */
    public int width;
    public Font[] fonts;
    /**
     * Each element is Object[]{content, int[]{colour, font, group}}; icons store colour and font
     * as 0.
     */
    private final Vector parts = new Vector();
    /** Per laid-out run: {part index, x, line, begin, end}; begin/end cut text parts. */
    private Vector runs;
    /** Per line: {top, height, group}. */
    private Vector lines;
    private int laidWidth;
    private Font[] laidFonts;

    public final void addText(String text, byte colour, byte font, int group) {
        parts.addElement(new Object[] {text, new int[] {colour, font, group}});
        // Nulling runs forces layout on the next read.
        runs = null;
    }

    public final void addIcon(IconRef icon, int group) {
        parts.addElement(new Object[] {icon, new int[] {0, 0, group}});
        runs = null;
    }

    public final void clear() {
        parts.removeAllElements();
        runs = null;
    }

    private int[] attrs(int part) {
        return (int[]) ((Object[]) parts.elementAt(part))[1];
    }

    private Object content(int part) {
        return ((Object[]) parts.elementAt(part))[0];
    }

    /**
     * The pen x, the current line's top and height, and the highest group on the line are carried
     * across parts. A line stays open from one part into the next until a wrap or '\n' closes it.
     */
    private void layout() {
        laidWidth = width;
        laidFonts = fonts;
        runs = new Vector();
        lines = new Vector();
        int x = 0, top = 0, height = 0, group = -1;
        for (int p = 0; p < parts.size(); p++) {
            Object item = content(p);
            int g = attrs(p)[2];
            if (item instanceof IconRef) {
                IconRef icon = (IconRef) item;
                // The x > 0 check lets an icon wider than the line still sit alone on an empty
                // line.
                if (x > 0 && x + icon.width > width) {
                    lines.addElement(new int[] {top, height, group});
                    top += height;
                    x = height = 0;
                    group = -1;
                }
                runs.addElement(new int[] {p, x, lines.size(), 0, 0});
                // Icons get a 1-pixel gap to the right and one pixel of height above their bottom.
                x += icon.width + 1;
                height = Math.max(height, icon.height + 1);
                group = Math.max(group, g);
                continue;
            }
            String text = null == item ? "" : (String) item;
            Font font = fonts[attrs(p)[1]];
            int begin = 0;
            // <= lets begin reach the end after a trailing '\n'. That pass adds no run and breaks,
            // leaving the new line open.
            while (begin <= text.length()) {
                int end = begin;
                int fit = begin;
                // take whole words while they fit; a word wider than the line is cut
                while (end < text.length() && '\n' != text.charAt(end)) {
                    // A word runs up to a space or '\n', and its trailing space goes with it.
                    int next = end;
                    while (next < text.length() && ' ' != text.charAt(next) && '\n' != text.charAt(next)) {
                        next++;
                    }
                    if (next < text.length() && ' ' == text.charAt(next)) {
                        next++;
                    }
                    if (x + font.substringWidth(text, begin, next - begin) > width) {
                        // A word that overflows an empty line is cut char by char, keeping at
                        // least one char. With width 20 and 5-pixel chars, "hello " (30) shrinks
                        // to "hell" (20), so fit = 4.
                        if (fit == begin && 0 == x) {
                            while (next > end + 1 && x + font.substringWidth(text, begin, next - begin) > width) {
                                next--;
                            }
                            fit = next;
                        }
                        break;
                    }
                    fit = end = next;
                }
                // If a word does not fit after other content, no run is added. The line closes and
                // the word is retried at x = 0.
                if (fit > begin) {
                    runs.addElement(new int[] {p, x, lines.size(), begin, fit});
                    x += font.substringWidth(text, begin, fit - begin);
                    height = Math.max(height, font.getHeight());
                    group = Math.max(group, g);
                }
                boolean newline = fit < text.length() && '\n' == text.charAt(fit);
                if (fit >= text.length() && !newline) {
                    break;
                }
                // A line is at least one font height tall, so "\n\n" still yields lines of visible
                // height.
                lines.addElement(new int[] {top, Math.max(height, font.getHeight()), group});
                top += Math.max(height, font.getHeight());
                x = height = 0;
                group = -1;
                begin = newline ? fit + 1 : fit;
            }
        }
        // Only a line with content is closed here, so a trailing '\n' adds no empty last line.
        if (x > 0) {
            lines.addElement(new int[] {top, height, group});
        }
    }

    private Vector lines() {
        // fonts is compared by reference, so changing an element inside the same array does not
        // trigger a relayout.
        if (null == runs || laidWidth != width || laidFonts != fonts) {
            layout();
        }
        return lines;
    }

    public final int getLineCount() {
        return lines().size();
    }

    public final int getLineHeight(int line) {
        return ((int[]) lines().elementAt(line))[1];
    }

    /** The highest group id on the line, -1 when it has none. */
    public final int getLineGroup(int line) {
        return ((int[]) lines().elementAt(line))[2];
    }

    public final int getHeight() {
        int n = getLineCount();
        // lines is safe to read directly because getLineCount has just laid the text out.
        return 0 == n ? 0 : ((int[]) lines.elementAt(n - 1))[0] + getLineHeight(n - 1);
    }

    /** Draws every line with its top-left corner at (x, y). */
    public final void paint(Painter p, int x, int y) {
        for (int i = 0; i < getLineCount(); i++) {
            paintLine(p, i, x, y + ((int[]) lines.elementAt(i))[0]);
        }
    }

    /** Draws one line with its top at y; runs are aligned to the line bottom. */
    public final void paintLine(Painter p, int line, int x, int y) {
        // Text is drawn with its bottom on the line bottom; icons end one pixel above it, matching
        // the extra pixel of icon height.
        int bottom = y + getLineHeight(line);
        // Every run is scanned for each line, skipping those of other lines.
        for (int r = 0; r < runs.size(); r++) {
            int[] run = (int[]) runs.elementAt(r);
            if (run[2] != line) {
                continue;
            }
            Object item = content(run[0]);
            if (item instanceof IconRef) {
                p.drawIcon((IconRef) item, x + run[1], bottom - 1 - ((IconRef) item).height);
            } else {
                int[] a = attrs(run[0]);
                p.setColor((byte) a[0]);
                p.setFont(fonts[a[1]]);
                p.drawText(((String) item).substring(run[3], run[4]), x + run[1], bottom, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /** Plain text of the group's text parts (group -1: all parts); colour filters when >= 0. */
    public final String getText(int group, int colour) {
        StringBuffer sb = new StringBuffer();
        for (int p = 0; p < parts.size(); p++) {
            int[] a = attrs(p);
            // Icon parts are never included; colour compares the raw stored value.
            if (content(p) instanceof String && (-1 == group || a[2] == group) && (colour < 0 || a[0] == colour)) {
                sb.append((String) content(p));
            }
        }
        return sb.toString();
    }
}
