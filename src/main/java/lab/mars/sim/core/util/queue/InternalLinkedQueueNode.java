/*
 * Nodes of a singly linked queue. A producer sets the value, then links the node with soNext; a
 * consumer follows lvNext and takes the value with getAndNullValue. Clearing the value after it is
 * taken drops the node's reference to the element.
 */
package lab.mars.sim.core.util.queue;

import lab.mars.sim.core.util.UnsafeAccess;

/**
 * A node of the internal linked queues. The value is read and written plainly; next is stored
 * ordered and loaded volatile, which publishes the value to the consumer.
 */
public final class InternalLinkedQueueNode<E> {

    private static final long NEXT_OFFSET;

    static {
        try {
            NEXT_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(InternalLinkedQueueNode.class.getDeclaredField("next"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private E value;
    private volatile InternalLinkedQueueNode<E> next;

    /**
     * Makes a node with no value.
     */
    InternalLinkedQueueNode() {
        this(null);
    }

    InternalLinkedQueueNode(E value) {
        spValue(value);
    }

    /**
     * A plain read followed by a plain clear, with no atomic step, so it relies on a single
     * consumer per node.
     */
    public E getAndNullValue() {
        E temp = lpValue();
        spValue(null);
        return temp;
    }

    public E lpValue() {
        return value;
    }

    public void spValue(E newValue) {
        value = newValue;
    }

    public void soNext(InternalLinkedQueueNode<E> n) {
        // putOrderedObject does not let earlier writes, such as the value, move after it, but the
        // link may become visible later than a volatile write would.
        UnsafeAccess.UNSAFE.putOrderedObject(this, NEXT_OFFSET, n);
    }

    public InternalLinkedQueueNode<E> lvNext() {
        return next;
    }
}
