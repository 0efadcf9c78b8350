package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper of the canvas Graphics with the drawing helpers of the screens. Alignment arguments:
 * 1 left/top, 2 centre, 3 right/bottom. Fonts are font ids (see IoUtils).
 */
public final class Painter {

    public Graphics graphics;

    private int font;

    // save()/restore() slot
    private int savedColor;
    private int savedFont;
    /**
     * Each slot holds one level: a second save before restore overwrites the first. The two slots
     * do not affect each other.
     */
    private int[] savedClip = new int[4];

    // beginPaint()/endPaint() slot
    private int paintColor;
    private int paintFont;
    private int[] paintClip = new int[4];

    public Painter(final Graphics graphics) {
        this.graphics = graphics;
        // The font is set before the snapshots so both slots hold a real font id.
        this.setFont(AppConfig.font);
        // both slots start with the state at creation, for an end or restore without a begin
        this.save();
        this.beginPaint();
    }

    public final void setColor(final int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void setFont(final int font) {
        this.font = font;
        this.graphics.setFont(IoUtils.getFont(font));
    }

    public final Font getFont() {
        return this.graphics.getFont();
    }

    public final void fillRect(final int x, final int y, final int w, final int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(final int x, final int y, final int w, final int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * A line, dotted when asked.
     */
    public final void drawSeparator(final int x1, final int y1, final int x2, final int y2, final boolean dotted) {
        int stroke = this.graphics.getStrokeStyle();
        this.graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        this.graphics.drawLine(x1, y1, x2, y2);
        // The caller's stroke style is kept.
        this.graphics.setStrokeStyle(stroke);
    }

    /**
     * Outline of a w x h box in the current colour: style 0 square corners, style 1 clipped
     * corners (the grid menu frame). With fill the inside is filled too.
     */
    public final void drawBox(final int x, final int y, final int w, final int h, final int style,
            final boolean fill) {
        if (fill) {
            // Inset 1 px so the outline is not painted over. Nothing is filled when w or h is
            // below 3.
            this.graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        if (style == 1) {
            // Four edges without the corner pixels.
            this.graphics.drawLine(x + 1, y, x + w - 2, y);
            this.graphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            this.graphics.drawLine(x, y + 1, x, y + h - 2);
            this.graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        } else {
            // drawRect with w - 1 and h - 1 covers exactly w x h pixels.
            this.graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    public final void drawImage(final Image image, final int x, final int y, final int anchor) {
        if (image != null) {
            this.graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * The image placed in the box by align (both axes); with clip nothing leaves the box.
     */
    public final void drawImage(final Image image, final int x, final int y, final int w, final int h,
            final int align, final boolean clip) {
        if (image == null) {
            return;
        }
        // Kept first because clipRect only narrows the clip and cannot be undone.
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        if (clip) {
            this.graphics.clipRect(x, y, w, h);
        }
        this.graphics.drawImage(image, place(x, w, image.getWidth(), align), place(y, h, image.getHeight(), align),
                Graphics.TOP | Graphics.LEFT);
        if (clip) {
            this.graphics.setClip(cx, cy, cw, ch);
        }
    }

    private static int place(final int start, final int room, final int size, final int align) {
        if (align == 2) {
            // Integer division: room 10 and size 5 give start + 2. A size larger than the room
            // gives a negative offset, so the image overhangs both sides.
            return start + (room - size) / 2;
        }
        if (align == 3) {
            return start + room - size;
        }
        return start;
    }

    public final void drawString(final String s, final int x, final int y, final int anchor) {
        this.graphics.drawString(s, x, y, anchor);
    }

    public final void drawText(final String s, final int x, final int y, final int w, final int h,
            final int hAlign, final int vAlign) {
        this.drawText(s, x, y, w, h, hAlign, vAlign, false);
    }

    /**
     * One line of text placed in the box; with clip nothing leaves the box.
     */
    public final void drawText(final String s, final int x, final int y, final int w, final int h,
            final int hAlign, final int vAlign, final boolean clip) {
        if (s == null) {
            return;
        }
        Font f = this.graphics.getFont();
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        if (clip) {
            this.graphics.clipRect(x, y, w, h);
        }
        this.graphics.drawString(s, place(x, w, f.stringWidth(s), hAlign), place(y, h, f.getHeight(), vAlign),
                Graphics.TOP | Graphics.LEFT);
        if (clip) {
            this.graphics.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Like drawText, but text wider than the box (less indent) is cut and ends with tail.
     */
    public final void drawTruncated(final String s, final int x, final int y, final int w, final int h,
            final int hAlign, final int vAlign, final String tail, final boolean clip, final int indent) {
        if (s == null) {
            return;
        }
        Font f = this.graphics.getFont();
        // The indent moves the text right and takes its width from the room.
        int room = w - indent;
        String text = s;
        if (f.stringWidth(s) > room) {
            String end = tail == null ? "" : tail;
            int endWidth = f.stringWidth(end);
            int n = s.length();
            // Characters are dropped until prefix and tail fit. This can leave only the tail,
            // which itself may still be too wide.
            while (n > 0 && f.substringWidth(s, 0, n) + endWidth > room) {
                n--;
            }
            text = s.substring(0, n) + end;
        }
        this.drawText(text, x + indent, y, room, h, hAlign, vAlign, clip);
    }

    /**
     * Draws the text wrapped to width w, one line per font height from y, as far as the h rows
     * reach. Returns the number of wrapped lines (0 for no text).
     */
    public final int drawTextWrapped(final char[] text, final int x, final int y, final int w, final int h) {
        if (text == null || text.length == 0) {
            return 0;
        }
        Font f = this.graphics.getFont();
        int lineHeight = f.getHeight();
        int lines = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            int width = 0;
            while (end < text.length && text[end] != '\n') {
                int cw = f.charWidth(text[end]);
                // end > start takes at least one character per line, so a character wider than w
                // still advances.
                if (width + cw > w && end > start) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                width += cw;
                end++;
            }
            int next = end;
            // An overflowing line breaks at its last space, and that space is not drawn. With no
            // space after start, the word is cut where it overflowed.
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < text.length && text[end] == '\n') {
                // The newline is consumed and not drawn.
                next = end + 1;
            }
            int lineY = y + lines * lineHeight;
            // A line that starts inside h is drawn even if it spills past. Lines below are counted
            // but not drawn.
            if (lineY < y + h) {
                this.graphics.drawChars(text, start, end - start, x, lineY, Graphics.TOP | Graphics.LEFT);
            }
            lines++;
            start = next;
        }
        return lines;
    }

    /**
     * Fills the box with the colours c[first .. first+count-1] blended in turn, top to bottom
     * when vertical, else left to right. One colour fills plainly.
     */
    public final void drawGradient(final int[] c, final int x, final int y, final int w, final int h,
            final boolean vertical, final int first, final int count) {
        int color = this.graphics.getColor();
        int length = vertical ? h : w;
        if (count <= 1 || length <= 1) {
            this.graphics.setColor(c[first]);
            this.graphics.fillRect(x, y, w, h);
        } else {
            int steps = count - 1;
            for (int i = 0; i < length; i++) {
                // position along the fill in units of 1/(length-1), spread over the colour steps
                int pos = i * steps * 256 / (length - 1);
                int seg = pos >> 8;
                if (seg >= steps) {
                    seg = steps - 1;
                }
                this.graphics.setColor(blend(c[first + seg], c[first + seg + 1], pos - (seg << 8)));
                if (vertical) {
                    this.graphics.drawLine(x, y + i, x + w - 1, y + i);
                } else {
                    this.graphics.drawLine(x + i, y, x + i, y + h - 1);
                }
            }
        }
        // The caller's colour is restored.
        this.graphics.setColor(color);
    }

    /**
     * The same fill, top to bottom, with the box first.
     */
    public final void drawBar(final int x, final int y, final int w, final int h, final int[] c, final int first,
            final int count) {
        this.drawGradient(c, x, y, w, h, true, first, count);
    }

    private static int blend(final int a, final int b, final int t) {
        // t runs 0..256: 0 gives a, 256 gives b. The top byte of both colours is dropped.
        int r = ((a >> 16 & 0xFF) * (256 - t) + (b >> 16 & 0xFF) * t) >> 8;
        int g = ((a >> 8 & 0xFF) * (256 - t) + (b >> 8 & 0xFF) * t) >> 8;
        int bl = ((a & 0xFF) * (256 - t) + (b & 0xFF) * t) >> 8;
        return r << 16 | g << 8 | bl;
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        this.graphics.setClip(x, y, w, h);
    }

    /**
     * Clip back to the whole canvas.
     */
    public final void resetState() {
        // The whole canvas, not a clip kept by save or beginPaint.
        this.graphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.fullHeight);
    }

    /**
     * Drawing goes straight to the Graphics, so nothing is pending.
     */
    public final void flush() {
    }

    public final void save() {
        this.savedColor = this.graphics.getColor();
        this.savedFont = this.font;
        keepClip(this.savedClip);
    }

    public final void restore() {
        this.putBack(this.savedColor, this.savedFont, this.savedClip);
    }

    public final void beginPaint() {
        this.paintColor = this.graphics.getColor();
        this.paintFont = this.font;
        keepClip(this.paintClip);
    }

    public final void endPaint() {
        this.putBack(this.paintColor, this.paintFont, this.paintClip);
    }

    private void putBack(final int color, final int font, final int[] clip) {
        this.graphics.setColor(color);
        this.setFont(font);
        this.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private void keepClip(final int[] clip) {
        clip[0] = this.graphics.getClipX();
        clip[1] = this.graphics.getClipY();
        clip[2] = this.graphics.getClipWidth();
        clip[3] = this.graphics.getClipHeight();
    }
}
