/*
 * Builds ids as prefix_n, with n from one counter shared by every instance; in a fresh process,
 * generateId("req") twice gives req_1, then req_2.
 */
package tv.athena.easysignal.utils

import java.util.concurrent.atomic.AtomicInteger

/**
 * 生成请求 ctx 与注册 id
 */
class IdGenerator {
    companion object {
        private val sSequence = AtomicInteger()
    }

    /**
     * 每次调用得到进程内唯一的 id
     */
    fun generateId(prefix: String): String {
        return concatId(prefix, sSequence.incrementAndGet())
    }

    fun concatId(text: String, id: Int): String {
        return "${text}_$id"
    }
}
