/*
 * Builds, moves through and draws menus. Layouts are read from pack "/5" and can be freed and read
 * again on demand. setItems makes the list of packed item ints, whose flag bits hide or disable
 * items. update moves the selection and scrolling with the menu keys, and drawLayout draws a
 * layout's elements plus the list rows when setLayout named that layout. init must run first.
 * Sprite slot 3 and font slot 1 must be set before a list is drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu engine: the layout tables of pack "/5", the item list with its selection and
 * scrolling, and the drawing of layouts, lists and texts with the sprite and font slots the
 * loader hands in.
 *
 * A layout is a short[] of elements of 8 shorts: kind, x, y, w, h, a, b, c. Kind 0 is a point
 * (text drawn there uses font a, palette b unless it is -1, anchor c), kind 1 draws frame c of
 * animation b of sprite slot a at x, y, kind 2 fills x, y, w, h with colour a << 16 | b. The list
 * is drawn with the layout setLayout gave it: visible row r, item scrollOffset + r, is centred on
 * point 2r + 1.
 */
class CommandQueue {
    /**
     * Layout ids run from 0 to 22. The same ids index shownTexts.
     */
    private static final int LAYOUTS = 23;
    /** The text id in an item; above it, a hidden item is left out and a disabled one skipped. */
    private static final int ID = 0xFFFFFFF, HIDDEN = 1 << 28, DISABLED = 1 << 29;

    /** The items shown, hidden ones left out. */
    static int itemCount;
    /**
     * Packed items with their flag bits. Only the first itemCount entries are used; the array may
     * be longer.
     */
    static int[] itemIds;
    /** The selection the main menu acts on, copied from selected by updateChoice(boolean). */
    static int chosenItem;
    /** Per layout, a bit for each point whose text has been drawn since clearShownTexts. */
    static int[] shownTexts;
    /** The selection to come back to, per menu id. */
    static int[] savedSelection;
    static int scrollOffset;
    /** The selected item, -1 for none (after a touch ends off the cells, or on entering a menu). */
    static int selected = -1;
    /** Cursors the game drops when it rebuilds its menu sprites; nothing here reads them. */
    static Cursor[][] spriteCache;

    private static short[][] layouts;
    private static Sprite[] sprites;
    private static Sprite[] fonts;
    private static int[] items;
    /**
     * -1 means the list has no saved selection, and update starts at item 0.
     */
    private static int menu;
    private static int listLayout = -1;
    private static int rows;

    static void init() {
        layouts = new short[LAYOUTS][];
        shownTexts = new int[LAYOUTS];
        // Room for saved selections of menu ids 0 to 9, 8 sprite slots and 2 font slots.
        savedSelection = new int[10];
        sprites = new Sprite[8];
        fonts = new Sprite[2];
    }

    /** Reads layout entry i of the open pack "/5". */
    static void loadEntry(int i) {
        layouts[i] = (short[]) BaseCanvas.loadObject(i);
    }

    static void unloadEntry(int i) {
        layouts[i] = null;
    }

    /** A layout freed by unloadEntry is read again from "/5" when it is next used. */
    private static short[] entry(int id) {
        // Reading a layout again opens and then closes "/5", which closes any other pack open at
        // the time.
        if (layouts[id] == null) {
            BaseCanvas.openPack("/5");
            loadEntry(id);
            BaseCanvas.closePack();
        }
        return layouts[id];
    }

    static void setFont(int slot, Sprite font) {
        fonts[slot] = font;
    }

    static void setSprite(int slot, Sprite sprite) {
        sprites[slot] = sprite;
    }

    static void clearSprite(int slot) {
        sprites[slot] = null;
    }

    // ---- points

    static short itemX(int layout, int point) {
        // Each element takes 8 shorts, so field f of point p is at p * 8 + f.
        return entry(layout)[point * 8 + 1];
    }

    static short itemY(int layout, int point) {
        return entry(layout)[point * 8 + 2];
    }

    static int itemWidth(int layout, int point) {
        return entry(layout)[point * 8 + 3];
    }

    static int itemHeight(int layout, int point) {
        return entry(layout)[point * 8 + 4];
    }

    static int centerX(int layout, int point) {
        // Half the width is rounded down. For example, x 10 and w 31 give 25.
        return itemX(layout, point) + (itemWidth(layout, point) >> 1);
    }

    static int centerY(int layout, int point) {
        return itemY(layout, point) + (itemHeight(layout, point) >> 1);
    }

    // ---- the list

    /** Shows ids as the list of menu id menu (-1 for none), visibleRows rows at a time. */
    static void setItems(int menu, int[] ids, int visibleRows) {
        CommandQueue.menu = menu;
        rows = visibleRows;
        // The ids are copied, so the flags set later never touch the caller's array.
        items = new int[ids.length];
        System.arraycopy(ids, 0, items, 0, ids.length);
        scrollOffset = 0;
        // With no selection, the first menu key only selects.
        selected = -1;
        rebuild();
    }

    /** Starts the list again from its first row, with the items hidden so far still hidden. */
    static void resetItems(int menu, int visibleRows) {
        // items is passed in as the new ids, so its hidden and disabled bits carry over.
        setItems(menu, items, visibleRows);
    }

    /** Hides the item with this text id (true), or shows it disabled, so it cannot be selected (false). */
    static void setItemEnabled(int id, boolean hide) {
        // Flags are only ever added, never cleared here. Every item with the id is marked; only
        // setItems with fresh ids brings an item back.
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & ID) == id) {
                items[i] |= hide ? HIDDEN : DISABLED;
            }
        }
        rebuild();
    }

    private static void rebuild() {
        itemIds = new int[items.length];
        itemCount = 0;
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & HIDDEN) == 0) {
                itemIds[itemCount++] = items[i];
            }
        }
        // When hiding shrinks the list, the selection moves to the last item, or to -1 when the
        // list is empty.
        if (selected >= itemCount) {
            selected = itemCount - 1;
        }
    }

    /** Draws the list with this layout from row first. */
    static void setLayout(int menu, int layout, int first) {
        listLayout = layout;
        scrollOffset = first;
    }

    /**
     * The menu keys. UP/2 and DOWN/8 move the selection, wrapping round and passing over disabled
     * items, and scroll the list to keep it in view. With nothing selected, the first of these
     * keys or of confirm (LSK/5/FIRE) only selects the menu's saved item, and is used up.
     */
    static void update() {
        // The int masks are passed to GameScreen.isAnyKeyPressed and select the keys named in the
        // comment above.
        boolean up = GameScreen.isAnyKeyPressed(1028);
        boolean down = GameScreen.isAnyKeyPressed(2304);
        if (itemCount == 0 || !up && !down && !GameScreen.isAnyKeyPressed(49184)) {
            return;
        }
        if (selected < 0) {
            int saved = menu >= 0 ? savedSelection[menu] : 0;
            selected = saved > 0 && saved < itemCount ? saved : 0;
            // The key that made the selection is used up, so other checks this tick do not act on
            // it.
            BaseCanvas.resetInput();
        } else if (up || down) {
            do {
                // Adding itemCount - 1 steps back by one with wraparound: with 4 items, up from 0
                // gives 3.
                selected = (selected + (up ? itemCount - 1 : 1)) % itemCount;
            } while ((itemIds[selected] & DISABLED) != 0);
        }
        // Keeps the selection in view. For example, with 3 rows, offset 0 and item 4 selected, the
        // offset becomes 2.
        if (selected < scrollOffset) {
            scrollOffset = selected;
        } else if (selected >= scrollOffset + rows) {
            scrollOffset = selected - rows + 1;
        }
    }

    static void updateChoice(boolean wrap) {
        update();
        chosenItem = selected;
    }

    /** The text id of the item chosenItem selects. */
    static int chosenTextId() {
        // Needs a selection: with chosenItem -1 the array index throws.
        return itemIds[chosenItem] & ID;
    }

    // ---- drawing

    /**
     * Draws every element of the layout, and the list when it is the list's layout. The other
     * arguments, 0 in every call, are not used.
     */
    static void drawLayout(int layout, int a, int b, int c) {
        // The element count is the layout length divided by 8.
        for (int i = 0; i < entry(layout).length >> 3; i++) {
            drawElement(layout, i);
        }
        if (layout == listLayout) {
            // Stops at the end of the list, even when fewer items than rows remain.
            for (int r = 0; r < rows && scrollOffset + r < itemCount; r++) {
                drawItem(scrollOffset + r, 2 * r + 1);
            }
        }
    }

    static void drawElement(int layout, int i) {
        short[] elements = entry(layout);
        int base = i * 8;
        // Kind 1 is skipped when its sprite slot is empty.
        if (elements[base] == 1 && sprites[elements[base + 5]] != null) {
            sprites[elements[base + 5]].drawFrame(BaseCanvas.graphics, elements[base + 6], elements[base + 7], elements[base + 1], elements[base + 2], 0);
        } else if (elements[base] == 2) {
            // a gives the red byte and b the green and blue bytes. For example, a 0x12 and b
            // 0x3456 give 0x123456.
            BaseCanvas.setColor((elements[base + 5] & 0xFF) << 16 | elements[base + 6] & 0xFFFF);
            BaseCanvas.fillRect(elements[base + 1], elements[base + 2], elements[base + 3], elements[base + 4]);
        }
    }

    /** A button (animation 1 when selected, else 0, of slot 3) with the item's text on it. */
    private static void drawItem(int item, int point) {
        Graphics g = BaseCanvas.graphics;
        int x = centerX(listLayout, point);
        int y = centerY(listLayout, point);
        sprites[3].drawFrame(g, item == selected ? 1 : 0, 0, x, y, 0);
        // Font palette 4 for the selected item, 9 for a disabled one, 0 otherwise.
        fonts[1].setPalette(item == selected ? 4 : (itemIds[item] & DISABLED) != 0 ? 9 : 0);
        fonts[1].drawString(g, BaseCanvas.getString(itemIds[item] & ID), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws text id text at point point of the layout, moved by dx, dy. */
    static void drawSoftKey(int text, int layout, int point, int dx, int dy) {
        short[] elements = entry(layout);
        int base = point * 8;
        Sprite font = fonts[elements[base + 5]];
        // Palette -1 keeps the font's current palette.
        if (elements[base + 6] >= 0) {
            font.setPalette(elements[base + 6]);
        }
        font.drawString(BaseCanvas.graphics, BaseCanvas.getString(text), elements[base + 1] + dx, elements[base + 2] + dy, elements[base + 7]);
        // Sets the point's bit, which isTextShown reads.
        shownTexts[layout] |= 1 << point;
    }

    /** True once text has been drawn at the point since clearShownTexts. */
    static boolean isTextShown(int layout, int point) {
        return (shownTexts[layout] >> point & 1) != 0;
    }

    static void clearShownTexts(int layout) {
        // Clears every point of the layout at once.
        shownTexts[layout] = 0;
    }
}
