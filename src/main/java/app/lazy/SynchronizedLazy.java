package app.lazy;

import java.io.Serializable;

import function.Producer;

/**
 * Computes the value once, on the first getValue, with double-checked locking.
 */
final class SynchronizedLazy implements LazyValue, Serializable {
    private Producer initializer;
    /**
     * volatile so the unlocked read in getValue sees a fully set value.
     */
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazy(Producer initializer, Object lock) {
        this.initializer = initializer;
        this.value = Uninitialized.INSTANCE;
        // A null lock makes the instance lock on itself.
        this.lock = lock == null ? this : lock;
    }

    public boolean isInitialized() {
        return this.value != Uninitialized.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object _v1 = this.value;
        if (_v1 != Uninitialized.INSTANCE) {
            return _v1;
        }
        synchronized (this.lock) {
            Object _v2 = this.value;
            if (_v2 == Uninitialized.INSTANCE) {
                Producer init = this.initializer;
                Object t = init.produce();
                this.value = t;
                // The producer is dropped only after success. If produce() throws, value stays
                // Uninitialized and the next call retries.
                this.initializer = null;
                return t;
            }
            return _v2;
        }
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
