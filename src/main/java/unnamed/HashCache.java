/*
 * Keeps a HashMap from each key to its SafeIterableMap entry, so get is a hash lookup. putIfAbsent
 * and remove update this index together with the base map, while hasKey and getEntry read only the
 * index.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class HashCache<K, V> extends SafeIterableMap<K, V> {
    private HashMap<K, SafeIterableMap.Entry<K, V>> entries = new HashMap();

    public HashCache() {
    }

    @Override
    protected SafeIterableMap.Entry<K, V> get(K key) {
        return (SafeIterableMap.Entry)this.entries.get(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        SafeIterableMap.Entry<K, V> entry = this.get(key);
        if(entry != null) {
            // An existing key leaves both maps unchanged and returns that entry's b. A new key
            // stores the entry that put returns and yields null.
            return entry.b;
        } else {
            this.entries.put(key, this.put(key, value));
            return null;
        }
    }

    @Override
    public V remove(K key) {
        Object removed = super.remove(key);
        this.entries.remove(key);
        return (V)removed;
    }

    public boolean hasKey(K key) {
        return this.entries.containsKey(key);
    }

    public Map.Entry<K, V> getEntry(K key) {
        return this.hasKey(key)?this.entries.get(key).d:null;
    }
}
