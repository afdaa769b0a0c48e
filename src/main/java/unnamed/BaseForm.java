/*
 * Provides an abstract scrolling list screen. Subclasses supply the item count, the height of each
 * item and the drawing of each item. The base keeps the selected index, the first drawn item
 * (topIndex) and a pixel offset into that item, turns key events into selection moves, and paints
 * the items, the selection frame, the header and the scroll bar. Every layout step measures the
 * space below a header whose height is a static maximum shared by all forms. With smooth scrolling
 * on, items taller than the view scroll in steps of two font lines instead of jumping whole items.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseForm extends CanvasScreen {
   private IconRef[] headerIcons;
   private String title;
   private String subtitle;
   /**
    * Shared by every form and only ever raised, by updateHeaderHeight. One form with tall header
    * icons therefore makes later forms reserve that height too; -1 means nothing has been measured
    * yet.
    */
   private static int maxHeaderHeight = -1;
   private int selectedIndex = 0;
   /**
    * Index of the first item painted, just under the header.
    */
   protected int topIndex = 0;
   /**
    * Pixels of the top item hidden above the header. setTopIndex resets it to 0.
    */
   private int scrollOffset = 0;
   private static IconRef messageIcon;
   /**
    * 1 turns on the stepwise scrolling in moveSelection and the skipping of unselectable items in
    * pageScroll; 0 turns both off.
    */
   private byte smoothScroll = 0;
   private FormListener listener;
   public boolean scrollBarVisible = true;
   /**
    * Font list from Painter. fonts[0] is the font whose height sets the scroll step and the
    * minimum visible space.
    */
   private Font[] fonts;

   public BaseForm(String titleText) {
      setTitle(titleText);
      this.fonts = Painter.getFonts(8);
   }

   public static final void setMessageIcon(IconRef icon) {
      messageIcon = icon;
   }

   public static final IconRef getMessageIcon() {
      return messageIcon;
   }

   public final void enableSmoothScroll() {
      this.smoothScroll = 1;
   }

   protected abstract int getItemCount();

   public final Font[] getFonts() {
      return this.fonts;
   }

   public final Font getFont() {
      return this.fonts[0];
   }

   /**
    * This is the screen height below the header. The value from updateHeaderHeight is the header
    * height that paint uses.
    */
   private int getAvailableHeight() {
      return this.getBottom() - this.updateHeaderHeight();
   }

   /**
    * Item heights can change with the font, so the top index is recomputed to keep the selection
    * in view, which also clears the pixel offset.
    */
   public final void setFonts(int size) {
      this.fonts = Painter.getFonts(size);
      this.setTopIndex(this.findTopIndex(this.selectedIndex));
   }

   public final void setHeaderIcons(IconRef[] icons) {
      this.headerIcons = icons;
      this.requestRepaint();
   }

   public final void setListener(FormListener listener) {
      this.listener = listener;
   }

   /**
    * Counts how many items fit in the view starting at topIndex, ignoring scrollOffset. pageScroll
    * uses it as the page size and paint uses it for the scroll bar.
    */
   protected final int countVisibleItems() {
      int startIndex = this.topIndex;
      int itemCount;
      if ((itemCount = this.getItemCount()) != 0 && startIndex >= 0) {
         int totalHeight = this.getAvailableHeight();
         int visibleCount = 0;
         int index = startIndex;

         while(index < itemCount) {
            // An item that does not fit ends the count, but the top item always counts, so a
            // single item taller than the view still gives 1.
            if ((totalHeight -= this.getItemHeight(index)) < 0) {
               return Math.max(1, visibleCount);
            }

            ++visibleCount;
            ++index;
         }

         // Reached only when every item from topIndex to the end fits; the leftover space is then
         // filled with items above the top. Example: view 100, items 30 high, 5 items, top 3.
         // Items 3 and 4 leave 40, item 2 leaves 10, and item 1 would go to -20, so the result is
         // 3.
         while(--startIndex >= 0 && (totalHeight -= this.getItemHeight(startIndex)) >= 0) {
            ++visibleCount;
         }

         return visibleCount;
      } else {
         return 0;
      }
   }

   protected abstract int getItemHeight(int index);

   /**
    * Returns the top index that keeps targetIndex in view while moving the view as little as
    * possible. A target at or above the current top becomes the new top.
    */
   private int findTopIndex(int targetIndex) {
      if (this.getItemCount() == 0) {
         return 0;
      } else if (targetIndex <= this.topIndex) {
         return Math.max(0, targetIndex);
      } else {
         int remainingHeight = this.getAvailableHeight();
         int lastIndex = targetIndex;

         while(targetIndex >= this.topIndex) {
            if ((remainingHeight -= this.getItemHeight(targetIndex--)) < 0) {
               // The post-decrement already stepped one past the item that overflowed the view, so
               // adding 2 lands just below it. Example: view 100, items 40 high, top 0, target 5.
               // Subtracting items 5, 4 and 3 leaves -20 with the index at 2, and +2 gives top 4,
               // so items 4 and 5 show. A target taller than the view becomes the top itself.
               targetIndex += 2;
               break;
            }
         }

         // When everything from topIndex to the target fits, the loop ends at topIndex - 1 and
         // this clamp keeps the current top. In this branch the result is never below the current
         // top nor above the target.
         return Math.max(Math.min(targetIndex, lastIndex), this.topIndex);
      }
   }

   private void setTopIndex(int newIndex) {
      // Negative values are clamped to 0.
      this.topIndex = Math.max(0, newIndex);
      this.scrollOffset = 0;
   }

   protected void onSelectionShifted() {
   }

   public final void setSelectedIndex(int newIndex) {
      int oldIndex = this.selectedIndex;
      int maxIndex = this.getItemCount() - 1;
      // Clamps to 0..count-1, so an empty list gives 0. Nothing happens when the clamped index
      // equals the current one; otherwise the top is recomputed, onSelectionChanged runs before
      // the repaint request and onSelectionShifted runs after it.
      newIndex = Math.max(Math.min(newIndex, maxIndex), 0);
      if (oldIndex != newIndex) {
         this.selectedIndex = newIndex;
         this.setTopIndex(this.findTopIndex(this.selectedIndex));
         this.onSelectionChanged();
         this.requestRepaint();
         this.onSelectionShifted();
      }
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   protected void onSelectionChanged() {
   }

   protected boolean isSelectable(int itemIndex) {
      return true;
   }

   /**
    * Tells whether targetIndex gets more than one main font line minus one pixel of room after the
    * start item, with offset pixels of that item hidden. Example: view 100, start item 80 high,
    * offset 20, font 15. That leaves 40 pixels, and the next item as target needs more than 14, so
    * the result is true. A target past the end gives false.
    */
   private boolean canShowItemAt(int startIndex, int offset, int targetIndex) {
      if (startIndex == targetIndex) {
         return true;
      } else {
         int minRequiredHeight = this.fonts[0].getHeight() - 1;
         // The hidden pixels of the start item free that much room lower down, hence + offset.
         int remainingSpace = this.getAvailableHeight() - this.getItemHeight(startIndex) + offset;
         if (remainingSpace < minRequiredHeight) {
            return false;
         } else {
            while(true) {
               if (++startIndex >= this.getItemCount()) {
                  return false;
               }

               int itemHeight = this.getItemHeight(startIndex);
               if (targetIndex == startIndex && minRequiredHeight < remainingSpace) {
                  return true;
               }

               if ((remainingSpace -= itemHeight) < minRequiredHeight) {
                  return false;
               }
            }
         }
      }
   }

   /**
    * down true moves down, false moves up. Without smooth scrolling this is setSelectedIndex by
    * one. With it, a target outside the view first scrolls by two font lines, and the selection
    * only moves once canShowItemAt accepts the target.
    */
   public void moveSelection(boolean down) {
      int scrollDirection = down ? 1 : -1;
      int newIndex = Math.max(0, Math.min(this.selectedIndex + scrollDirection, this.getItemCount() - 1));
      if (1 == this.smoothScroll) {
         // Skips items that isSelectable rejects in the move direction, stopping at the first or
         // last item.
         while(!this.isSelectable(newIndex) && newIndex != 0 && this.getItemCount() != newIndex + 1) {
            newIndex += scrollDirection;
         }

         int availableHeight = this.getAvailableHeight();
         int topItemHeight = this.getItemHeight(this.topIndex);
         int remainingSpace;
         int visibleItems;
         int scrollAmount;
         if (down) {
            // Counts the top item plus every following item that fits fully in the space left
            // after the visible part of the top item.
            visibleItems = 1;
            remainingSpace = availableHeight + this.scrollOffset - topItemHeight;

            for(scrollAmount = this.topIndex + 1; scrollAmount < this.getItemCount() && (remainingSpace -= this.getItemHeight(scrollAmount)) >= 0; ++visibleItems) {
               ++scrollAmount;
            }

            // Leftover space means every item to the end fit. The extra 2 puts topIndex +
            // visibleItems past the last index, so the target counts as in view and no scroll
            // happens.
            if (remainingSpace > 0) {
               ++visibleItems;
               ++visibleItems;
            }

            if (this.topIndex + visibleItems <= newIndex) {
               // The offset grows on each press; with a 12-pixel font each step hides 24 more
               // pixels of the top item.
               scrollAmount = this.scrollOffset + (this.fonts[0].getHeight() << 1);
               int newTopIndex;
               int remainingHeight;
               // Once the step would hide the whole top item, topIndex advances by one with offset
               // 0 instead.
               if (topItemHeight <= scrollAmount) {
                  // find the last index from which the remaining items still fill the view
                  remainingHeight = this.getAvailableHeight();
                  scrollAmount = 0;

                  for(newTopIndex = this.getItemCount() - 1; newTopIndex >= 0; --newTopIndex) {
                     if ((remainingHeight -= this.getItemHeight(newTopIndex)) <= 0) {
                        scrollAmount = newTopIndex;
                        break;
                     }
                  }

                  // The view already starts at or past the last top index that still fills the
                  // screen, so nothing scrolls.
                  if (scrollAmount <= this.topIndex) {
                     return;
                  }

                  scrollAmount = 0;
                  ++this.topIndex;
               }

               this.scrollOffset = scrollAmount;
               // Here the selection is set directly, without onSelectionChanged or
               // onSelectionShifted, and only once the target has enough room.
               if (this.canShowItemAt(this.topIndex, this.scrollOffset, newIndex)) {
                  this.selectedIndex = newIndex;
               }

               this.requestRepaint();
               return;
            }
         } else if (newIndex < this.topIndex) {
            // Going up with the target above the top: visibleItems holds a pixel offset here, the
            // current offset minus two font lines.
            visibleItems = this.scrollOffset - (this.fonts[0].getHeight() << 1);
            if (visibleItems <= 0) {
               if (this.topIndex == 0) {
                  return;
               }

               visibleItems = 0;
               --this.topIndex;
               // Stepping back one item shows its bottom part when it is taller than the view.
               // Example: item 150 high, view 100, offset 50. An item that fits gets offset 0.
               visibleItems = Math.max(visibleItems, this.getItemHeight(this.topIndex) - availableHeight);
            }

            this.scrollOffset = visibleItems;
            if (this.canShowItemAt(this.topIndex, this.scrollOffset, newIndex)) {
               this.selectedIndex = newIndex;
            }

            this.requestRepaint();
            return;
         }

         // Target already in view: a plain selection move, with the top recomputed by findTopIndex
         // and both callbacks run.
         if (this.selectedIndex != newIndex) {
            this.selectedIndex = newIndex;
            if ((visibleItems = this.findTopIndex(newIndex)) != this.topIndex) {
               this.topIndex = visibleItems;
               this.scrollOffset = 0;
            }

            this.onSelectionChanged();
            this.requestRepaint();
            this.onSelectionShifted();
         }

      } else {
         this.setSelectedIndex(newIndex);
      }
   }

   public final void pageScroll(boolean pageIncrement) {
      // A page is the countVisibleItems result, made negative for moving up.
      int pageOffset = (pageIncrement ? 1 : -1) * this.countVisibleItems();
      int direction = pageOffset < 0 ? -1 : 1;
      // Going down while the top item still reaches past the bottom of the view, the content
      // scrolls by a fifth of the available height, e.g. 40 pixels of 200, and the selection stays
      // where it is.
      if (this.getAvailableHeight() < this.getItemHeight(this.topIndex) - this.scrollOffset && 1 == direction) {
         this.scrollOffset += this.getAvailableHeight() * 20 / 100;
         this.requestRepaint();
      } else {
         int newIndex = this.selectedIndex + pageOffset;
         if (1 == this.smoothScroll) {
            // In smooth mode an unselectable target is pushed further in the page direction;
            // setSelectedIndex then clamps the result into range.
            while(!this.isSelectable(newIndex) && (newIndex += direction) > 0 && this.getItemCount() > newIndex + 1) {
            }
         }

         this.setSelectedIndex(newIndex);
      }
   }

   protected void onSelect() {
   }

   protected void onShown() {
   }

   /**
    * The menu the left soft key opens, null for none.
    */
   protected OptionList getMenu() {
      return null;
   }

   protected void resetCanvas() {
      // The left soft key label is shown only when getMenu returns a menu.
      ScreenCanvas.setLabels(this.getMenu() == null ? null : "r3", null);
   }

   /**
    * eventType 1 also calls onShown, and its left soft key opens getMenu() when there is one. For
    * that type only, a listener whose takesAction accepts the action takes the event over. Both the
    * action and the key code are checked, so one event can trigger both.
    */
   protected void onKey(int keyCode, int action, int eventType) {
      if (1 == eventType) {
         this.onShown();
         OptionList menu;
         if (1048576 == keyCode && (menu = this.getMenu()) != null) {
            new MenuView(menu).goBack();
            return;
         }
      }

      if (this.listener == null || 1 != eventType || !this.listener.takesAction(action)) {
         if (2 == eventType || 1 == eventType) {
            // These action codes move the selection up, move it down or call onSelect.
            switch(action) {
            case 1048587:
               this.moveSelection(false);
               break;
            case 1048588:
               this.moveSelection(true);
               break;
            case 1048589:
               this.onSelect();
            }

            // 49, 51, 55 and 57 are the MIDP codes of number keys 1, 3, 7 and 9. Keys 1 and 7 jump
            // to the first and last item; keys 3 and 9 move up and down.
            switch(keyCode) {
            case 49:
               this.setSelectedIndex(0);
               break;
            case 51:
               this.moveSelection(false);
               break;
            case 55:
               this.setSelectedIndex(this.getItemCount() - 1);
               break;
            case 57:
               this.moveSelection(true);
            }

         }
      }
   }

   /**
    * A new title triggers a repaint when ScreenCanvas.isTitled() is true and is otherwise handed
    * to ScreenCanvas.showTitle.
    */
   public final void setTitle(String newTitle) {
      // A null current title always takes the new value.
      if (this.title == null || !this.title.equals(newTitle)) {
         this.title = newTitle;
         if (ScreenCanvas.isTitled()) {
            this.requestRepaint();
         } else {
            ScreenCanvas.showTitle(this.title);
         }
      }
   }

   public final String getTitle() {
      return this.title;
   }

   public final void setSubtitle(String newSubtitle) {
      // A null subtitle is always stored and repainted; a non-null one only when it changes.
      // Unlike setTitle, nothing is shown while the screen is untitled.
      if (newSubtitle == null || !newSubtitle.equals(this.subtitle)) {
         this.subtitle = newSubtitle;
         if (ScreenCanvas.isTitled()) {
            this.requestRepaint();
         }

      }
   }

   private int updateHeaderHeight() {
      // Measures the header for this form's icons and returns the larger of that and the stored
      // maximum, raising the stored value as a side effect.
      return maxHeaderHeight = Math.max(maxHeaderHeight, Painter.headerHeight(this.headerIcons));
   }

   /**
    * Subclasses may mark several items as selected. paint frames them as one span from the first
    * to the last.
    */
   protected boolean isSelected(int itemIndex) {
      return this.selectedIndex == itemIndex;
   }

   /**
    * Hook drawn after the header background and before the icons and title text.
    */
   protected void drawHeader(Painter g, int screenWidth, int headerHeight) {
   }

   /**
    * Drawing order matters: background, then the high-contrast selection fill, then the items,
    * then the selection outline over them, then the header and scroll bar in their own clips. The
    * rightmost scrollBarWidth pixels are reserved for the scroll bar.
    */
   protected void paint(Painter painter) {
      int headerHeight = this.updateHeaderHeight();
      painter.setClip(0, headerHeight, this.getWidth() - CanvasScreen.scrollBarWidth, this.getBottom() - headerHeight + 1);
      int bottom = this.getBottom();
      int itemCount = this.getItemCount();
      int screenWidth = this.getWidth() - CanvasScreen.scrollBarWidth;
      painter.setColor((byte)0);
      painter.fillRectangle(0, headerHeight, screenWidth, bottom - headerHeight);
      painter.setClip(0, headerHeight, screenWidth, bottom - headerHeight);
      // Items start above the header edge by scrollOffset, and the clip hides that part.
      int startY = headerHeight - this.scrollOffset;
      if (Skin.backgroundImage != null) {
         painter.drawImage(Skin.backgroundImage, screenWidth / 2, (bottom + startY) / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      int selectionTop = -1;
      int selectionBottom = -1;
      int y = startY;

      // This first pass only measures the selection span among the items that get drawn, stopping
      // when the bottom is reached.
      for(int index = this.topIndex; index < itemCount; ++index) {
         int itemHeight = this.getItemHeight(index);
         if (this.isSelected(index)) {
            if (selectionTop == -1) {
               selectionTop = y;
            }

            selectionBottom = y + itemHeight - 1;
         }

         if ((y += itemHeight) >= bottom) {
            break;
         }
      }

      if (selectionTop != -1 && Skin.highContrast) {
         // When the selection continues above the top index, the fill reaches one pixel higher so
         // no gap shows at the header edge.
         if (this.topIndex > 0 && this.isSelected(this.topIndex - 1)) {
            --selectionTop;
         }

         painter.setStrokeWidth(0);
         painter.setColor((byte)41);
         painter.fillRectangle(0, selectionTop, screenWidth - 1, selectionBottom - selectionTop);
      }

      y = startY;

      for(int index = this.topIndex; index < itemCount; ++index) {
         int itemHeight = this.getItemHeight(index);
         painter.setStrokeWidth(0);
         // Items are given a right edge of screenWidth - 2, inside the selection frame.
         this.drawItem(painter, index, y, screenWidth - 2, y + itemHeight);
         if ((y += itemHeight) >= bottom) {
            break;
         }
      }

      if (selectionTop != -1) {
         painter.setColor((byte)13);
         painter.setStrokeWidth(Skin.highContrast ? 0 : 1);
         // The top line of the frame is skipped when the selection continues above the top index.
         if (this.topIndex <= 0 || !this.isSelected(this.topIndex - 1)) {
            painter.drawLine(1, selectionTop, screenWidth - 2, selectionTop);
         }

         painter.drawVerticalMark(0, selectionTop + 1, selectionBottom - 1);
         painter.drawVerticalMark(screenWidth - 1, selectionTop + 1, selectionBottom - 1);
         painter.drawLine(1, selectionBottom, screenWidth - 2, selectionBottom);
      }

      // The header clip is one pixel taller than the header, so its bottom row is drawn too.
      painter.setClip(0, 0, this.getWidth(), headerHeight + 1);
      painter.drawHeaderBackground(headerHeight);
      this.drawHeader(painter, ScreenCanvas.getWidth(), headerHeight);
      // When a subtitle is set, it is shown in place of the title.
      painter.drawHeader(this.headerIcons, this.subtitle == null ? this.title : this.subtitle, messageIcon, headerHeight);
      int visibleCount = this.countVisibleItems();
      int totalCount = this.getItemCount();
      painter.setClip(this.getWidth() - CanvasScreen.scrollBarWidth, headerHeight, CanvasScreen.scrollBarWidth, this.getBottom() - headerHeight + 1);
      if (this.scrollBarVisible) {
         painter.drawScrollBar(this.getWidth() - CanvasScreen.scrollBarWidth, headerHeight, CanvasScreen.scrollBarWidth, this.getBottom() - headerHeight, this.topIndex, visibleCount, totalCount);
      } else {
         // With the scroll bar hidden, the real counts are replaced by position 0 with 10 of 10
         // visible.
         painter.drawScrollBar(this.getWidth() - CanvasScreen.scrollBarWidth, headerHeight, CanvasScreen.scrollBarWidth, this.getBottom() - headerHeight, 0, 10, 10);
      }

   }

   protected abstract void drawItem(Painter painter, int index, int top, int right, int bottom);

   /**
    * Overridable; getAvailableHeight and paint read the bottom edge through this method.
    */
   public int getBottom() {
      return ScreenCanvas.getHeight();
   }

   public int getWidth() {
      return ScreenCanvas.getWidth();
   }
}
