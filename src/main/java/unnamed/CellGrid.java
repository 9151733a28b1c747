/*
 * Holds a grid's dimensions and layout flags, plus lists and flags for other code to fill in, and
 * maps a column and row to a flat position.
 */
package unnamed;

import java.util.ArrayList;

public final class CellGrid {
    public final PacketField source;
    public final boolean tiled;
    public final boolean rowMajor;
    public final int cols;
    public final int rows;
    public final ArrayList children = new ArrayList<>();
    public final ArrayList items = new ArrayList<>();
    public final ArrayList links = new ArrayList<>();
    public boolean visited;
    public boolean marked;
    public TuneType owner;
    public CellGrid parent;

    /**
     * Untiled grids ignore col. Tiled grids multiply by rows in both orders: with rows 4, col 2
     * and row 1 give 9 when row-major and 6 otherwise.
     */
    public final int index(int col, int row) {
        if (!this.tiled) {
            return row;
        }
        return this.rowMajor ? col * this.rows + row : row * this.rows + col;
    }

    public final int count() {
        if (!this.tiled) {
            return 1;
        }
        return this.rowMajor ? this.cols : this.rows;
    }

    public final boolean isFree() {
        return !this.visited && !this.marked;
    }

    public CellGrid(PacketField source, boolean tiled, boolean rowMajor, int cols, int rows) {
        this.source = source;
        this.tiled = tiled;
        this.rowMajor = rowMajor;
        this.cols = cols;
        this.rows = rows;
    }
}
