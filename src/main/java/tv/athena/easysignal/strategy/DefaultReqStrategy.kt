/*
 * Counts down a budget of three sends, each given a 10-second timeout; canRetry stays true until
 * consumeReqTimes has been called three times.
 */
package tv.athena.easysignal.strategy

/**
 * 默认请求策略：最多发送 3 次，每次 10 秒超时
 */
class DefaultReqStrategy : ReqStrategy {
    override val timeoutMills = 10_000L

    @Volatile
    private var mReqTimes = 3

    override fun consumeReqTimes() {
        mReqTimes--
    }

    override fun canRetry(): Boolean {
        return mReqTimes > 0
    }

    override fun toString(): String {
        return "DefaultReqStrategy(reqTimes=$mReqTimes, timeoutMills=$timeoutMills)"
    }
}
