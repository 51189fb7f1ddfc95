/*
 * Keeps at most one pending Runnable per key in mTicks and posts it delayed on the given looper.
 * When it fires, it calls onTick only if it is still the Runnable stored for its key.
 */
package tv.athena.easysignal.utils

import android.os.Handler
import android.os.Looper

/**
 * 超时计时器：tick(key, mills) 后 mills 毫秒在 looper 上回调 onTick(key)，
 * 除非期间 removeTick(key) 或 reset()。同一个 key 再次 tick 会重新计时。
 */
abstract class TimeoutCalculator<T>(looper: Looper) {
    private val mHandler = Handler(looper)
    private val mTicks = HashMap<T, Runnable>()

    abstract fun onTick(key: T?)

    fun tick(key: T, mills: Long): Unit = synchronized(mTicks) {
        val task = object : Runnable {
            override fun run() {
                synchronized(mTicks) {
                    // A tick for the same key, or a removeTick, that happens before this runnable
                    // runs leaves it stale, so it returns without calling onTick.
                    if (mTicks[key] !== this) return
                    mTicks.remove(key)
                }
                onTick(key)
            }
        }
        // put returns the runnable previously stored for this key, which is unposted so that
        // re-ticking restarts the timer.
        mTicks.put(key, task)?.let { mHandler.removeCallbacks(it) }
        mHandler.postDelayed(task, mills)
    }

    fun removeTick(key: T): Unit = synchronized(mTicks) {
        mTicks.remove(key)?.let { mHandler.removeCallbacks(it) }
    }

    fun reset(): Unit = synchronized(mTicks) {
        mTicks.clear()
        mHandler.removeCallbacksAndMessages(null)
    }
}
