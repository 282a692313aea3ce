/*
 * Each row is an Object[2] pair, with the button sprite in slot 0 and the label in slot 1, kept in
 * the pages Vector in insertion order. Rows are added with addPage, onShow registers the panel,
 * cursor, rows and arrows as layers, and layout stacks the rows and then re-applies the selection
 * through selectPage. selectPage restyles the two affected labels, centres the cursor on the
 * chosen button and shifts every row so that the cursor stays inside the menu's bounds. Touch
 * reaches onCommand through code-16 commands built in addPage, while the up, down, select and
 * confirm keys map to onUp, onDown, onSelect and onConfirm.
 */
package pl.minoto.en.playstore.petshop;

import java.util.Vector;

/**
 * Vertical list of button/label rows with a highlight cursor and up/down arrows; the selected row
 * index is kept in GameView.menuPages under "menu.<id>.index", so it survives rebuilding the
 * menu.
 */
public final class PageMenu extends Widget {
    AnimatedSprite prevArrow;
    private AnimatedSprite nextArrow;
    /**
     * Part of the menuPages key, so menus with different ids keep separate saved selections.
     */
    private byte menuId;
    /**
     * Index into pages of the highlighted row. It is restored in the constructor and clamped to
     * the last row by selectPage.
     */
    private int selectedIndex;
    Panel panel;
    private Vector pages;
    private AnimatedSprite cursor;

    public PageMenu(byte menuId) {
        this.menuId = menuId;
        this.x = 0;
        this.y = 0;
        this.width = GameView.screenWidth;
        this.height = GameView.screenHeight;
        // A saved index is stored as a Byte; when none is saved, the selection starts at row 0.
        Byte savedPage = (Byte) GameView.menuPages.get("menu." + menuId + ".index");
        if (savedPage != null) {
            this.selectedIndex = savedPage.byteValue();
        }
        this.pages = new Vector(10);
        this.cursor = new AnimatedSprite(GameView.getSprite(GameView.menuIconHighlight), 0);
        this.panel = new Panel();
        this.prevArrow = new AnimatedSprite(GameView.getSprite(GameView.scrollButtons), 0, 5);
        this.nextArrow = new AnimatedSprite(GameView.getSprite(GameView.scrollButtons), 0, 7);
        this.prevArrow.setDirection((byte) 3);
        this.nextArrow.setDirection((byte) 4);
        this.prevArrow.setTouchAction(new Command((short) 3));
        this.nextArrow.setTouchAction(new Command((short) 4));
        this.prevArrow.setClickAction(new Command((short) 10));
        this.nextArrow.setClickAction(new Command((short) 11));
    }

    /**
     * Requires at least one row: with an empty pages Vector both clamps give -1 and elementAt
     * throws. The clamps also cover an index saved while the menu had more rows than it has now.
     */
    private void selectPage(int page) {
        Object[] oldPage;
        Object[] newPage;
        if (this.selectedIndex > this.pages.size() - 1) {
            this.selectedIndex = this.pages.size() - 1;
        }
        if (page > this.pages.size() - 1) {
            page = this.pages.size() - 1;
        }
        oldPage = (Object[]) this.pages.elementAt(this.selectedIndex);
        newPage = (Object[]) this.pages.elementAt(page);
        ((OptionList) oldPage[1]).setFontIndex(GameView.fontSprite);
        ((OptionList) newPage[1]).setFontIndex(GameView.font2Sprite);
        AnimatedSprite button = (AnimatedSprite) newPage[0];
        // Centres the cursor on the button: a 20x20 button at (5, 40) with a 30x30 cursor puts the
        // cursor at (0, 35).
        int centerX = button.getX() + button.getWidth() / 2 - this.cursor.getWidth() / 2;
        int centerY = button.getY() + button.getHeight() / 2 - this.cursor.getHeight() / 2;
        this.cursor.setPosition(centerX, centerY);
        int cursorTop = this.cursor.getY();
        int cursorBottom = this.cursor.getY() + this.cursor.getHeight();
        int visibleBottom = this.y + this.height;
        // If the cursor sticks out below the menu, every row moves up by the overshoot and the
        // cursor is recentred, so its bottom lands exactly on y + height. For example, a cursor
        // bottom of 330 against an edge of 320 moves all rows up by 10. The shifts stay in the
        // widgets' positions until layout restacks the rows.
        if (cursorBottom > visibleBottom) {
            int overflow = cursorBottom - visibleBottom;
            for (int index = 0; index < this.pages.size(); index++) {
                Object[] entry = (Object[]) this.pages.elementAt(index);
                AnimatedSprite entryButton = (AnimatedSprite) entry[0];
                OptionList entryLabel = (OptionList) entry[1];
                entryButton.moveBy(0, -overflow);
                entryLabel.moveBy(0, -overflow);
            }
            button = (AnimatedSprite) newPage[0];
            centerX = button.getX() + button.getWidth() / 2 - this.cursor.getWidth() / 2;
            centerY = button.getY() + button.getHeight() / 2 - this.cursor.getHeight() / 2;
            this.cursor.setPosition(centerX, centerY);
        } else if (cursorTop < this.y) {
            int overflow = this.y - cursorTop;
            for (int index = 0; index < this.pages.size(); index++) {
                Object[] entry = (Object[]) this.pages.elementAt(index);
                AnimatedSprite entryButton = (AnimatedSprite) entry[0];
                OptionList entryLabel = (OptionList) entry[1];
                entryButton.moveBy(0, overflow);
                entryLabel.moveBy(0, overflow);
            }
            button = (AnimatedSprite) newPage[0];
            centerX = button.getX() + button.getWidth() / 2 - this.cursor.getWidth() / 2;
            centerY = button.getY() + button.getHeight() / 2 - this.cursor.getHeight() / 2;
            this.cursor.setPosition(centerX, centerY);
        }
        this.selectedIndex = page;
        // Saved on each change, so a menu rebuilt with the same id reopens on this row.
        GameView.menuPages.put("menu." + this.menuId + ".index", new Byte((byte) this.selectedIndex));
        // Each arrow shows only while the menu is visible and a row exists on its side of the
        // selection.
        this.prevArrow.setVisible(this.visible && this.selectedIndex > 0);
        this.nextArrow.setVisible(this.visible && this.selectedIndex < this.pages.size() - 1);
    }

    /**
     * Layer order is drawing order, so the panel draws first, then the cursor, then each button
     * and label over it, then the arrows. Setting the parent to this makes
     * ScreenManager.findLayerAt accept a touch on a row only when the touch also falls inside the
     * menu's rectangle.
     */
    @Override
    final void onShow() {
        GameView.sceneManager.addLayer(this.panel);
        GameView.sceneManager.addLayer(this.cursor);
        this.cursor.setParent(this);
        for (int index = 0; index < this.pages.size(); index++) {
            Object[] entry = (Object[]) this.pages.elementAt(index);
            AnimatedSprite entryButton = (AnimatedSprite) entry[0];
            OptionList entryLabel = (OptionList) entry[1];
            GameView.sceneManager.addLayer(entryButton);
            GameView.sceneManager.addLayer(entryLabel);
            entryButton.setParent(this);
            entryLabel.setParent(this);
        }
        GameView.sceneManager.addLayer(this.prevArrow);
        GameView.sceneManager.addLayer(this.nextArrow);
    }

    /**
     * Appends a row; a null command leaves both widgets' commands as they were. Each widget's
     * touch action is a code-43 command carrying this menu and a code-16 command that names the
     * touched widget, which onCommand matches back to its row. Rows added after onShow are not
     * registered as layers.
     */
    final void addPage(OptionList label, AnimatedSprite button, Command command) {
        Object[] entry = new Object[2];
        if (command != null) {
            label.setCommand(command);
            button.setCommand(command);
        }
        entry[0] = button;
        entry[1] = label;
        this.pages.addElement(entry);
        label.alignment = 20;
        button.setTouchAction(new Command((short) 43, new Object[]{this, new Command((short) 16, button)}));
        label.setTouchAction(new Command((short) 43, new Object[]{this, new Command((short) 16, label)}));
    }

    /**
     * Visibility cascades to the cursor, the rows and the panel. The arrows follow the same
     * neighbour-row rule as selectPage.
     */
    @Override
    final void setVisible(boolean visible) {
        super.setVisible(visible);
        this.cursor.setVisible(visible);
        for (int index = 0; index < this.pages.size(); index++) {
            Object[] entry = (Object[]) this.pages.elementAt(index);
            AnimatedSprite entryButton = (AnimatedSprite) entry[0];
            OptionList entryLabel = (OptionList) entry[1];
            entryButton.setVisible(visible);
            entryLabel.setVisible(visible);
        }
        this.panel.setVisible(visible);
        if (visible) {
            this.prevArrow.setVisible(this.selectedIndex > 0);
            this.nextArrow.setVisible(this.selectedIndex < this.pages.size() - 1);
        } else {
            this.prevArrow.setVisible(visible);
            this.nextArrow.setVisible(visible);
        }
    }

    /**
     * Only code 16 is handled. Its payload is matched by identity against both slots of each row;
     * the matching row is selected and its button confirmed. Other codes are ignored.
     */
    @Override
    final void onCommand(Command command) {
        Widget payload;
        switch (command.code) {
            case 16:
                payload = (Widget) command.payload;
                for (int index = 0; index < this.pages.size(); index++) {
                    Object[] entry = (Object[]) this.pages.elementAt(index);
                    if (payload == entry[0] || payload == entry[1]) {
                        this.selectPage(index);
                        ((Widget) entry[0]).onConfirm();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    final void onHide() {
        GameView.sceneManager.removeLayer(this.panel);
        GameView.sceneManager.removeLayer(this.cursor);
        for (int index = 0; index < this.pages.size(); index++) {
            Object[] entry = (Object[]) this.pages.elementAt(index);
            AnimatedSprite entryButton = (AnimatedSprite) entry[0];
            OptionList entryLabel = (OptionList) entry[1];
            GameView.sceneManager.removeLayer(entryButton);
            GameView.sceneManager.removeLayer(entryLabel);
        }
        GameView.sceneManager.removeLayer(this.prevArrow);
        GameView.sceneManager.removeLayer(this.nextArrow);
    }

    /**
     * Select, confirm and a touched row all end in the same call: onConfirm on the selected row's
     * button.
     */
    @Override
    final void onConfirm() {
        Object[] currentPage = (Object[]) this.pages.elementAt(this.selectedIndex);
        ((AnimatedSprite) currentPage[0]).onConfirm();
    }

    /**
     * Only the row list is dropped. The row widgets are layers themselves, so
     * ScreenManager.clearAll calls clear on them separately.
     */
    @Override
    final void clear() {
        this.pages = null;
    }

    /**
     * Needs at least one row. The padding is half the difference between the cursor width and the
     * first button's height; it serves as the left inset, the top inset and the gap between rows.
     * A 30-wide cursor and a 20-high button give a padding of 5, so rows 20 high at menu y 0 land
     * at y 5, 30 and 55. Labels start 2 pixels to the right of a cursor-wide column.
     */
    @Override
    final void layout() {
        int innerX;
        int innerY;
        int labelX;
        int labelWidth;
        AnimatedSprite firstButton = (AnimatedSprite) ((Object[]) this.pages.elementAt(0))[0];
        int padding = (this.cursor.getWidth() - firstButton.getHeight()) / 2;
        int nextY;
        innerX = this.x + padding;
        innerY = this.y + padding;
        labelX = this.x + this.cursor.getWidth() + 2;
        labelWidth = this.width - (this.cursor.getWidth() + 2);
        int index = 0;
        // OptionList widths are set before the positions, because wrapping can change a label's height,
        // and the height decides the row alignment below.
        while (index < this.pages.size()) {
            ((OptionList) ((Object[]) this.pages.elementAt(index))[1]).setWidth(labelWidth);
            index++;
        }
        index = 0;
        while (index < this.pages.size()) {
            Object[] entry = (Object[]) this.pages.elementAt(index);
            AnimatedSprite entryButton = (AnimatedSprite) entry[0];
            OptionList entryLabel = (OptionList) entry[1];
            // A row is as tall as the taller of its button and label, and the shorter of the two
            // is centred against it.
            if (entryButton.getHeight() >= entryLabel.getHeight()) {
                entryButton.setPosition(innerX, innerY);
                entryLabel.setPosition(labelX, innerY + entryButton.getHeight() / 2 - entryLabel.getHeight() / 2);
                nextY = entryButton.getHeight();
            } else {
                entryButton.setPosition(innerX, innerY + entryLabel.getHeight() / 2 - entryButton.getHeight() / 2);
                entryLabel.setPosition(labelX, innerY);
                nextY = entryLabel.getHeight();
            }
            innerY += nextY + padding;
            index++;
        }
        this.panel.setPosition(this.x, this.y);
        this.panel.setWidth(this.width);
        this.panel.setHeight(this.height);
        this.prevArrow.setPosition(this.x + this.width / 2 - this.prevArrow.getWidth() / 2, this.y - this.prevArrow.getHeight());
        this.nextArrow.setPosition(this.prevArrow.getX(), this.y + this.height);
        // Re-applying the selection after restacking recentres the cursor and scrolls the selected
        // row back into view.
        this.selectPage(this.selectedIndex);
    }

    @Override
    final void onSelect() {
        this.onConfirm();
    }

    @Override
    final void onUp() {
        // Up and down act as previous and next; they do nothing at the ends of the list.
        if (this.selectedIndex > 0) {
            this.selectPage(this.selectedIndex - 1);
        }
    }

    @Override
    final void onDown() {
        if (this.selectedIndex < this.pages.size() - 1) {
            this.selectPage(this.selectedIndex + 1);
        }
    }

    /**
     * Lays the rows out, then shrinks the menu to fit its content. The content height runs from
     * the higher of the first row's button and label tops to the lower of the last row's bottoms,
     * plus the cursor width minus the first button's height, which is twice the padding. For
     * example, rows spanning y 5 to 80 with a padding of 5 give 75 + 10 = 85. The menu only
     * shrinks; taller content keeps the current height and relies on scrolling in selectPage.
     */
    final void resizeToFit() {
        this.layout();
        Object[] first = (Object[]) this.pages.elementAt(0);
        Object[] last = (Object[]) this.pages.elementAt(this.pages.size() - 1);
        AnimatedSprite firstButton = (AnimatedSprite) first[0];
        OptionList firstLabel = (OptionList) first[1];
        AnimatedSprite lastButton = (AnimatedSprite) last[0];
        OptionList lastLabel = (OptionList) last[1];
        int top = firstButton.getY();
        int bottom = lastButton.getY() + lastButton.getHeight();
        int labelBottom = lastLabel.getY() + lastLabel.getHeight();
        int bottomMost = Math.max(bottom, labelBottom);
        int contentHeight = bottomMost - Math.min(top, firstLabel.getY()) + this.cursor.getWidth() - firstButton.getHeight();
        if (contentHeight < this.height) {
            // invalidate runs while the height is still the old, larger value. The second layout
            // then restacks the rows from the recentred position.
            this.invalidate();
            this.height = contentHeight;
            this.centerOnScreen();
            this.layout();
        }
    }
}
