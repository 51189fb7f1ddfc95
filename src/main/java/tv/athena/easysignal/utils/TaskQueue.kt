/*
 * Runs each posted item on a looper thread by handing the Message's obj to the TaskHandler, in the
 * order posted. The handler in use can be replaced, and post and clear act on whichever handler is
 * current.
 */
package tv.athena.easysignal.utils

import android.os.Handler
import android.os.HandlerThread

/**
 * 任务队列：任务按提交顺序在队列线程上交给 TaskHandler 执行。
 * 默认使用自己的 HandlerThread，setOuterHandlerThread 后改用外部线程，传 null 则换回自己的线程。
 */
class TaskQueue<T>(name: String, private val taskHandler: TaskHandler<T>) {
    interface TaskHandler<T> {
        fun exec(t: T)
    }

    private val mThread = HandlerThread(name).apply { start() }
    @Volatile
    private var mHandler = createHandler(mThread)

    private fun createHandler(thread: HandlerThread): Handler {
        return Handler(thread.looper) { msg ->
            @Suppress("UNCHECKED_CAST")
            taskHandler.exec(msg.obj as T)
            // Returning true marks the message as handled by this callback.
            true
        }
    }

    fun post(t: T) {
        mHandler.obtainMessage(0, t).sendToTarget()
    }

    /**
     * 之后提交的任务在给定线程上执行，已排队的任务留在原线程
     */
    fun setOuterHandlerThread(thread: HandlerThread?) {
        // Messages already sent stay on the old handler's looper, so clear called afterwards no
        // longer reaches them.
        mHandler = createHandler(thread ?: mThread)
    }

    /**
     * 丢弃尚未执行的任务
     */
    fun clear() {
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 丢弃尚未执行的任务并停止自己的线程，外部线程由其所有者停止
     */
    fun destroy() {
        clear()
        mThread.quitSafely()
    }
}
