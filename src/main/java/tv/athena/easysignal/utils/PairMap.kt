/*
 * Wraps a HashMap and synchronizes every access on the instance; all returns a snapshot copy, and
 * pop removes and returns an entry, or null when absent.
 */
package tv.athena.easysignal.utils

/**
 * 线程安全的键值表，pop 取出并移除
 */
class PairMap<K, V> {
    private val mMap = HashMap<K?, V>()

    /**
     * 当前所有条目的副本，遍历时不受并发修改影响
     */
    val all: Map<K?, V>
        @Synchronized get() = HashMap(mMap)

    @Synchronized
    fun put(key: K, value: V) {
        mMap[key] = value
    }

    @Synchronized
    fun get(key: K?): V? {
        return mMap[key]
    }

    @Synchronized
    fun pop(key: K?): V? {
        return mMap.remove(key)
    }
}
