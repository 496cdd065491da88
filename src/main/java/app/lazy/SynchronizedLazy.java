/*
 * Computes a value once on first demand and caches it, using double-checked locking: a volatile
 * read returns a cached value without locking, and only a caller that still sees the
 * UNINITIALIZED_VALUE sentinel inside the synchronized block runs the initializer. The lock is the
 * object passed in, or the instance itself when that is null.
 */
package app.lazy;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

final class SynchronizedLazy implements Lazy<Object>, Serializable {
    private Function0<?> initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazy(Function0<?> initializer, Object lock) {
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = lock == null ? this : lock;
    }

    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object _v1 = this.value;
        if (_v1 != UNINITIALIZED_VALUE.INSTANCE) {
            return _v1;
        }
        synchronized (this.lock) {
            // Re-read under the lock, since another thread may have stored the value between the
            // first check and entering this block.
            Object _v2 = this.value;
            if (_v2 == UNINITIALIZED_VALUE.INSTANCE) {
                Function0<?> init = this.initializer;
                Object t = init.invoke();
                this.value = t;
                // The initializer is dropped only after success. If invoke() throws, value stays
                // UNINITIALIZED_VALUE and the next call retries.
                this.initializer = null;
                return t;
            }
            return _v2;
        }
    }

    @Override
    public String toString() {
        // Checks isInitialized first so that printing never runs the initializer.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
