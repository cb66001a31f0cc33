/*
 * Implements an unbounded linked queue where many threads may append but only one thread removes,
 * peeks or pushes to the front. The consumer field points at an empty sentinel node whose next
 * node holds the first element, while the producer field points at the last node. Both fields
 * point at the same node when the queue is empty. Producers claim the tail with an atomic exchange
 * and link it afterwards, so the consumer can briefly see a moved tail before its link appears and
 * must spin.
 */
package lab.mars.sim.core.util.queue;

import lab.mars.sim.core.util.UnsafeAccess;

import jdk.internal.vm.annotation.Contended;

/**
 * @project MarsSim
 * @description thread-safe internal queue
 */
@Contended
public class InternalMPSCLinkedQueue<E> {

    /**
     * Offsets let Unsafe do volatile reads and the atomic exchange on the two node fields; a
     * missing field makes class loading fail.
     */
    protected static final long C_NODE_OFFSET;
    protected static final long P_NODE_OFFSET;

    static {
        try {
            C_NODE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(InternalMPSCLinkedQueue.class.getDeclaredField("consumerNode"));
            P_NODE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(InternalMPSCLinkedQueue.class.getDeclaredField("producerNode"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }


    protected InternalLinkedQueueNode<E> producerNode;
    protected InternalLinkedQueueNode<E> consumerNode;


    /**
     * Both ends start on one value-less sentinel, so isEmpty is true until the first addLast.
     */
    public InternalMPSCLinkedQueue() {
        consumerNode = new InternalLinkedQueueNode<>();
        xchgProducerNode(consumerNode);

    }

    public final boolean addLast(final E e) {
        if (null == e) {
            throw new NullPointerException();
        }

        final InternalLinkedQueueNode<E> nextNode = new InternalLinkedQueueNode<E>(e);
        // The atomic swap gives each concurrent producer a distinct predecessor; until the next
        // line runs, the chain is broken between that predecessor and nextNode.
        final InternalLinkedQueueNode<E> prevProducerNode = xchgProducerNode(nextNode);
        prevProducerNode.soNext(nextNode);

        return true;
    }

    /**
     * Consumer thread only: the current sentinel takes the value and becomes the first element,
     * and a fresh empty node in front of it becomes the new sentinel.
     */
    public final void addFirst(E nextValue) {
        if (nextValue == null)
            throw new IllegalArgumentException("null elements not allowed");

        // only the single consumer can modify this chain
        InternalLinkedQueueNode<E> currConsumerNode = lpConsumerNode();
        currConsumerNode.spValue(nextValue);
        InternalLinkedQueueNode<E> nextNode = new InternalLinkedQueueNode<>();
        nextNode.soNext(currConsumerNode);
        spConsumerNode(nextNode);
    }

    public final E removeFirst() {
        InternalLinkedQueueNode<E> currConsumerNode = lpConsumerNode();
        InternalLinkedQueueNode<E> nextNode = currConsumerNode.lvNext();
        // The sentinel is already linked, so the element is taken without waiting.
        if (nextNode != null) {
            return getSingleConsumerNodeValue(currConsumerNode, nextNode);
        }
        // either the queue is empty or a producer is in addLast()
        if (currConsumerNode != lvProducerNode()) {
            // spin, we are no longer wait free
            while ((nextNode = currConsumerNode.lvNext()) == null) ;// NOP
            // got the next node...
            return getSingleConsumerNodeValue(currConsumerNode, nextNode);
        }

        // Consumer and producer are the same node, so nothing is queued and null is returned
        // instead of blocking.
        return null;
    }

    /**
     * nextNode becomes the new sentinel; the old one links to itself so it keeps no later nodes
     * reachable.
     */
    protected E getSingleConsumerNodeValue(InternalLinkedQueueNode<E> currConsumerNode, InternalLinkedQueueNode<E> nextNode) {
        // we have to null out the value because we are going to hang on to the consumer node
        final E nextValue = nextNode.getAndNullValue();
        currConsumerNode.soNext(currConsumerNode);// lazySet(currConsumerNode)
        spConsumerNode(nextNode);
        return nextValue;
    }

    /**
     * Same checks and spin as removeFirst, but only reads the value and leaves the nodes in place.
     */
    public final E first() {
        InternalLinkedQueueNode<E> currConsumerNode = lpConsumerNode();
        InternalLinkedQueueNode<E> nextNode = currConsumerNode.lvNext();
        if (nextNode != null) {
            return nextNode.lpValue();
        }

        if (currConsumerNode != lvProducerNode()) {
            while ((nextNode = currConsumerNode.lvNext()) == null) ;
            return nextNode.lpValue();
        }
        return null;
    }

    /**
     * With producers running, the answer may already be stale when returned.
     */
    public final boolean isEmpty() {
        return lvConsumerNode() == lvProducerNode();
    }

    public final boolean notEmpty() {
        return lvConsumerNode() != lvProducerNode();
    }


    @SuppressWarnings("unchecked")
    protected final InternalLinkedQueueNode<E> xchgProducerNode(InternalLinkedQueueNode<E> newVal) {
        return (InternalLinkedQueueNode<E>) UnsafeAccess.UNSAFE.getAndSetObject(this, P_NODE_OFFSET, newVal);
    }

    protected final void spConsumerNode(InternalLinkedQueueNode<E> node) {
        consumerNode = node;
    }

    @SuppressWarnings("unchecked")
    protected final InternalLinkedQueueNode<E> lvConsumerNode() {
        return (InternalLinkedQueueNode<E>) UnsafeAccess.UNSAFE.getObjectVolatile(this, C_NODE_OFFSET);
    }

    protected final InternalLinkedQueueNode<E> lpConsumerNode() {
        return consumerNode;
    }

    protected final void spProducerNode(InternalLinkedQueueNode<E> node) {
        producerNode = node;
    }

    @SuppressWarnings("unchecked")
    protected final InternalLinkedQueueNode<E> lvProducerNode() {
        return (InternalLinkedQueueNode<E>) UnsafeAccess.UNSAFE.getObjectVolatile(this, P_NODE_OFFSET);
    }

    protected final InternalLinkedQueueNode<E> lpProducerNode() {
        return producerNode;
    }
}
