/*
 * Walks a MapNode chain from a start node up to an end node, following next when direction is 0
 * and prev otherwise. handle moves cursor and last off a given node, so iteration can continue
 * past it.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends ResponseHandler implements Iterator {
    public final int direction;
    public MapNode last;
    public MapNode cursor;

    public NodeIterator(MapNode whole, MapNode last, int direction) {
        this.direction = direction;
        this.last = last;
        this.cursor = whole;
    }

    @Override
    public final void handle(MapNode node) {
        MapNode last = this.last;
        MapNode none = null;
        // When the node is both the next to return and the end, iteration ends at once.
        if (last == node && node == this.cursor) {
            this.cursor = null;
            this.last = null;
        }
        if (this.last == node) {
            // The end moves one step back toward the cursor, opposite to the walking direction.
            MapNode successor;
            switch (direction) {
                case 0:
                    successor = this.last.prev;
                    break;
                default:
                    successor = this.last.next;
                    break;
            }
            this.last = successor;
        }
        MapNode pending = this.cursor;
        if (pending == node) {
            MapNode l = this.last;
            // The cursor steps past the node, or becomes null if the node was the end.
            this.cursor = pending != l && l != null ? successor(pending) : none;
        }
    }

    public final MapNode successor(MapNode node) {
        switch (direction) {
            case 0:
                return node.next;
            default:
                return node.prev;
        }
    }

    @Override
    public final boolean hasNext() {
        return this.cursor != null;
    }

    @Override
    public final Object next() {
        MapNode result = this.cursor;
        MapNode l = this.last;
        // With A→B→C, cursor A, last C and direction 0, the calls return A, B, then C. After C the
        // cursor is null, because it reached last.
        this.cursor = result != l && l != null ? successor(result) : null;
        return result;
    }
}
