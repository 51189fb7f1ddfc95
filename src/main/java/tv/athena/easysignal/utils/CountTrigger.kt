/*
 * Returns true on the first read and then once every count reads; with count 3, reads give true,
 * false, false, true.
 */
package tv.athena.easysignal.utils

/**
 * 计数触发器：每读取 count 次 isTrigger，只有第一次为 true
 */
class CountTrigger(private val count: Int) {
    private var mCounter = 0

    val isTrigger: Boolean
        get() {
            val trigger = mCounter == 0
            mCounter = (mCounter + 1) % count
            return trigger
        }
}
