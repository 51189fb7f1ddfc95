package tv.athena.easysignal.strategy

/**
 * 请求策略：请求次数与超时时长
 */
interface ReqStrategy {
    /**
     * 每次发送的超时时长（毫秒）
     */
    val timeoutMills: Long

    /**
     * 每次发送前调用，消耗一次请求次数
     */
    fun consumeReqTimes()

    /**
     * 超时后是否还能再次发送
     */
    fun canRetry(): Boolean
}
