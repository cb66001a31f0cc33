/*
 * linkLast appends an item and returns its node. The caller keeps that node and later passes it to
 * unlink to remove the item in constant time, fixing first and last when the node is at either
 * end. first and last are both null only while the list is empty.
 */
package lab.mars.sim.core.graphics;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Doubly linked list whose nodes are handed out, so an entry is unlinked without a search.
 */
public class LinkedList<T> implements Iterable<T> {

    public static class Node<T> {
        private final T item;
        private Node<T> prev, next;

        Node(T item) {
            this.item = item;
        }

        public T item() {
            return item;
        }
    }

    private Node<T> first, last;

    public Node<T> linkLast(T item) {
        Node<T> node = new Node<>(item);
        node.prev = last;
        if (last == null) first = node;
        else last.next = node;
        last = node;
        return node;
    }

    public void unlink(Node<T> node) {
        // If the node is the head, first moves to its successor; otherwise the predecessor skips
        // over the node.
        if (node.prev == null) first = node.next;
        else node.prev.next = node.next;
        if (node.next == null) last = node.prev;
        else node.next.prev = node.prev;
        // Clearing the links means the removed node no longer holds its former neighbours.
        node.prev = node.next = null;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private Node<T> next = first;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public T next() {
                if (next == null) throw new NoSuchElementException();
                T item = next.item;
                // The walk moves on before the item is returned, so unlinking the node just
                // returned does not break the iteration.
                next = next.next;
                return item;
            }
        };
    }
}
