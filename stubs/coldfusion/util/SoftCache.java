package coldfusion.util;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's soft cache: get gives the cached value for a key, else what
 * fetch makes for it, which is then kept until the memory is needed, or until remove or clear.
 */
public abstract class SoftCache {

    private final Map<Object, SoftReference<Object>> entries = new ConcurrentHashMap<>();

    public Object get(Object key) {
        SoftReference<Object> cached = entries.get(key);
        Object value = cached == null ? null : cached.get();
        if (value == null) {
            value = fetch(key);
            entries.put(key, new SoftReference<>(value));
        }
        return value;
    }

    protected abstract Object fetch(Object key);

    public void remove(Object key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
