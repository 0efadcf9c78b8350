package unnamed;

/**
 * Writes FavorPage's bookmark rows: one tag-59 record per row, painted by FavorPage.drawEntry.
 */
public final class BadgeHelper {

    /**
     * Appends a full-width row to the current block of w. The row keeps
     * {itemsIndex, rowNumber} as its constant: the entry in FavorPage.items and the row's
     * position, whose parity picks the background.
     */
    public static void addEntry(final Widget w, final int itemsIndex, final int rowNumber) {
        // The row leaves w.originY free on both sides; a 240-pixel screen with originY 4 gives a
        // 232-pixel row.
        int width = AppConfig.screenWidth - (w.originY << 1);
        // The row holds the 15-pixel icon and one line of text, with 5 pixels above and below
        // (25 for a 15-pixel font).
        int height = Math.max(15, IoUtils.fontHeight(w.type)) + 10;
        PageWindow.addEntry(w, 59, width, height,
                new Object[] { new Integer(itemsIndex), new Integer(rowNumber) });
    }
}
