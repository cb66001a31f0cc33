package lab.mars.sim.core.util.queue;

import lab.mars.sim.core.util.UnsafeAccess;

import jdk.internal.vm.annotation.Contended;

/**
 * @project MarsSim
 * @description thread-safe internal queue
 */
@Contended
public class InternalSPSCLinkedQueue<E> {

    protected static final long C_NODE_OFFSET;
    protected static final long P_NODE_OFFSET;

    static {
        try {
            C_NODE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(InternalSPSCLinkedQueue.class.getDeclaredField("consumerNode"));
            P_NODE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(InternalSPSCLinkedQueue.class.getDeclaredField("producerNode"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }


    protected InternalLinkedQueueNode<E> producerNode;
    protected InternalLinkedQueueNode<E> consumerNode;


    /**
     * The stub node is shared by both ends; the ordered store keeps the fields visible before any
     * consumer sees the queue.
     */
    public InternalSPSCLinkedQueue() {
        spProducerNode(new InternalLinkedQueueNode<>());
        spConsumerNode(producerNode);
        consumerNode.soNext(null); // this ensures correct construction: StoreStore
    }

    public final boolean addLast(final E e) {
        if (null == e) {
            throw new NullPointerException();
        }
        final InternalLinkedQueueNode<E> nextNode = new InternalLinkedQueueNode<E>(e);
        // This local shadows the producerNode field and holds the tail before it advances.
        final InternalLinkedQueueNode<E> producerNode = lpProducerNode();
        // The node is linked with its value before the producer advances, so the consumer never
        // sees a half-built node.
        producerNode.soNext(nextNode);
        spProducerNode(nextNode);

        return true;
    }

    /**
     * With one producer, a null next always means empty, so there is no spin and the method
     * returns null.
     */
    public final E removeFirst() {
        final InternalLinkedQueueNode<E> currConsumerNode = lpConsumerNode();
        final InternalLinkedQueueNode<E> nextNode = currConsumerNode.lvNext();

        if (nextNode != null) {
            // we have to null out the value because we are going to hang on to the node
            final E nextValue = nextNode.getAndNullValue();

            // Fix up the next ref of currConsumerNode to prevent promoted nodes from keeping new ones alive.
            // We use a reference to self instead of null because null is used to check for consumer node.
            currConsumerNode.soNext(currConsumerNode);
            spConsumerNode(nextNode);
            // currConsumerNode is now no longer referenced and can be collected
            return nextValue;
        }

        return null;
    }

    /**
     * Peeks at the head value without removing it; returns null when empty.
     */
    public final E first() {
        final InternalLinkedQueueNode<E> currConsumerNode = lpConsumerNode();
        final InternalLinkedQueueNode<E> nextNode = currConsumerNode.lvNext();
        if (nextNode != null) {
            return nextNode.lpValue();
        }

        return null;
    }

    public final boolean isEmpty() {
        return lvConsumerNode() == lvProducerNode();
    }

    public final boolean notEmpty() {
        return lvConsumerNode() != lvProducerNode();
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
