/*
 * Shows a grid of icons, lets the user move through it with direction and number keys, and reports
 * the chosen cell to a single listener. The base form treats each grid row as one list item that
 * is cellWidth high, so the cells are square, and the base form keeps the selected row.
 * selectedColumn holds the column within that row, so the flat item index is row * columns +
 * column. The screen title follows the title at that index, and the listener reads values at the
 * same index once selectCurrent hands the picker over.
 */
package unnamed;

public final class GridPicker extends BaseForm {

    private String[] titles;
    private IconStrip icons;
    /**
     * Parallel to titles. It is read at the selected flat index, which navigation keeps below
     * titles.length.
     */
    String[] values;
    public PickerListener pickerListener;
    int columns;
    private int rows;
    private int cellWidth;
    int selectedColumn;

    public GridPicker(IconStrip icons, String[] titles, String[] values) {
        super(null);
        this.icons = icons;
        this.titles = titles;
        this.values = values;
        int available = this.getWidth() - CanvasScreen.scrollBarWidth - 2;
        int cell = Math.max(0, icons.getCellSize() + 2);
        // Spreads the leftover width over the cells. With 100 px available and 16 px icons, cell
        // is 18 and the remainder 10 adds 10 * 18 / 100 = 1, so cells are 19 px and 5 columns fit.
        this.cellWidth = cell + available % cell * cell / available;
        this.columns = available / this.cellWidth;
        // Rounds up so that a partly filled last row still counts: 12 titles in 5 columns give 3
        // rows.
        this.rows = (titles.length + this.columns - 1) / this.columns;
        this.setSelection(0, 0);
    }

    /**
     * No row is reported as selected. The selected cell is marked per cell in drawItem instead.
     */
    protected final boolean isSelected(int row) {
        return false;
    }

    protected final void drawItem(Painter painter, int row, int top, int right, int bottom) {
        // Draws one grid row from flat index columns * row onward. It stops at the column count or
        // at the last title, so the last row may be partly filled.
        int index = this.columns * row;
        int left = 2;
        int count = this.icons.size();
        boolean selectedRow = this.getSelectedIndex() == row;

        for (int column = 0; column < this.columns && index < this.titles.length; index++) {
            int itemIndex = index;
            int nextLeft = left + this.cellWidth;
            // The fill is drawn before the icon and the border after it, so the icon sits on the
            // fill and under the frame.
            if (selectedRow && column == this.selectedColumn) {
                if (Skin.roundedCorners) {
                    painter.setStrokeWidth(0);
                    painter.setColor((byte) 41);
                    painter.getGraphics().fillRoundRect(left, top, this.cellWidth - 1, bottom - top - 1, 4, 4);
                } else {
                    int color = Painter.colorOf((byte) 2);
                    painter.fillGradient(color, Painter.shade(color, -32), left, top, this.cellWidth - 1, bottom - top - 1);
                }
            }

            // Titles may outnumber icons. A cell past the end of the icon strip can still be
            // highlighted but gets no icon.
            if (itemIndex < count) {
                int centerX = left + this.cellWidth / 2;
                int centerY = (top + bottom) / 2;
                painter.drawIconCentered(this.icons.get(itemIndex), centerX, centerY);
            }

            if (selectedRow && column == this.selectedColumn) {
                if (Skin.roundedCorners) {
                    painter.setStrokeWidth(0);
                    painter.setColor((byte) 13);
                    painter.getGraphics().drawRoundRect(left, top, this.cellWidth - 1, bottom - top - 1, 4, 4);
                } else {
                    painter.setColor((byte) 13);
                    painter.setStrokeWidth(1);
                    painter.drawBorder(left, top, this.cellWidth - 1, bottom - top - 1);
                }
            }

            ++column;
            left = nextLeft;
        }

    }

    private void setSelection(int column, int row) {
        this.setSelectedIndex(row);
        this.selectedColumn = column;
        int index = this.getSelectedIndex() * this.columns + this.selectedColumn;
        if (this.titles.length > index) {
            this.setTitle(this.titles[index]);
        }

        this.requestRepaint();
    }

    protected final int getItemHeight(int row) {
        return this.cellWidth;
    }

    protected final int getItemCount() {
        return this.rows;
    }

    protected final void onKey(int keyCode, int gameAction, int eventType) {
        // Key releases (event type 3) are ignored.
        if (3 == eventType) {
            return;
        }

        int column;
        int row;
        switch (keyCode) {
            case 1048576:
                this.selectCurrent();
                return;
            case 1048577:
            case 1048579:
                this.dismissResult();
                return;
            default:
                row = this.getSelectedIndex();
                column = this.selectedColumn;
                int rowCount = this.rows;
                switch (gameAction) {
                    // Right moves one cell and wraps to the start of the next row. Stepping past
                    // the last title returns to the first cell.
                    case 1048585:
                        if (column < this.columns - 1) {
                            ++column;
                        } else {
                            column = 0;
                            ++row;
                        }

                        if (column + row * this.columns >= this.titles.length) {
                            column = 0;
                            row = 0;
                        }
                        break;
                    case 1048586:
                        if (column != 0) {
                            --column;
                        } else {
                            column = this.columns - 1;
                            --row;
                        }

                        // Left from the first cell goes to the last item. With 7 titles in 3
                        // columns, column becomes 6 % 3 = 0 and row becomes 3, and the end check
                        // below steps row back to 2, which is index 6.
                        if (row < 0) {
                            column = (this.titles.length - 1) % this.columns;
                            row = rowCount;
                        }
                        break;
                    // Up from the top row wraps to the bottom row, one column to the left. With 7
                    // titles in 3 columns, up from (0,0) gives column 2, row 2, index 8, which the
                    // end check moves to row 1, index 5.
                    case 1048587:
                        --row;
                        if (row < 0) {
                            row = rowCount - 1;
                            column = (column == 0 ? this.columns : column) - 1;
                        }
                        break;
                    // Down past the last item of a column wraps to the top of the next column, or
                    // to column 0 from the last column.
                    case 1048588:
                        ++row;
                        if (column + row * this.columns >= this.titles.length) {
                            row = 0;
                            column = column >= this.columns - 1 ? 0 : column + 1;
                        }
                        break;
                    case 1048589:
                        this.selectCurrent();
                        return;
                    default:
                        // Key codes 49, 51, 55 and 57 (keys 1, 3, 7 and 9) move the base list to
                        // the first row, one page either way, or the last row. The column is kept
                        // and the row is read back afterwards.
                        switch (keyCode) {
                            case 49:
                                this.setSelectedIndex(0);
                                break;
                            case 51:
                                this.pageScroll(false);
                                break;
                            case 55:
                                this.setSelectedIndex(this.rows - 1);
                                break;
                            case 57:
                                this.pageScroll(true);
                                break;
                            default:
                                return;
                        }

                        row = this.getSelectedIndex();
                }

                // A move that lands on an empty cell of the partly filled last row is moved up one
                // row.
                if (this.titles.length <= column + row * this.columns) {
                    --row;
                }

                this.setSelection(column, row);
        }
    }

    protected final void onSelect() {
        this.selectCurrent();
    }

    private void selectCurrent() {
        // Acts only when a listener is set. The listener reads the selection through onPicked,
        // and clearing it afterwards makes a repeated select do nothing.
        if (this.pickerListener != null) {
            this.dismissResult();
            this.pickerListener.onPicked(this);
        }

        this.pickerListener = null;
    }

    protected final void resetCanvas() {
        ScreenCanvas.setLabels("y4", "r1");
    }
}
