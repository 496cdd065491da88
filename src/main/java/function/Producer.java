package function;

/**
 * Supplies the value that SynchronizedLazy computes once.
 */
public interface Producer {
    Object produce();
}
