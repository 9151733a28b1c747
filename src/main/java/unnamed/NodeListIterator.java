/*
 * Walks a linked node list starting at its head, yielding each MapNode in turn. first marks that
 * iteration has not begun or must start over, so hasNext and next look at list.head then;
 * otherwise they follow current.next. handle keeps the walk valid when a node is removed
 * mid-iteration.
 */
package unnamed;

import java.util.Iterator;

/**
 * Iterates the nodes of a {@link SafeIterableMap} from its head. Stays valid when the current
 * node is removed: it then steps back to the previous node, or starts over at the head.
 */
public final class NodeListIterator extends ResponseHandler implements Iterator {

    public final SafeIterableMap list;
    public MapNode current;
    public boolean first;

    public NodeListIterator(SafeIterableMap list) {
        this.list = list;
        this.first = true;
    }

    @Override
    public final void handle(MapNode e) {
        // Removing the current node steps back to its prev, so next continues from there; with no
        // prev, first is set and the walk restarts at head.
        if (e == this.current) {
            this.current = this.current.prev;
            this.first = this.current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (this.first) {
            return this.list.head != null;
        } else {
            return this.current != null && this.current.next != null;
        }
    }

    @Override
    public final Object next() {
        if (this.first) {
            this.first = false;
            this.current = this.list.head;
        } else {
            // Past the end, next returns null rather than throwing.
            this.current = this.current != null ? this.current.next : null;
        }

        return this.current;
    }
}
