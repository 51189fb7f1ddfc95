/*
 * Pairs one AthProtoReq with a ReqStrategy, DefaultReqStrategy unless given, and carries three
 * flags that callers set after construction.
 */
package tv.athena.easysignal

import tv.athena.easysignal.strategy.DefaultReqStrategy
import tv.athena.easysignal.strategy.ReqStrategy
import tv.athena.live.signalapi.entity.AthProtoReq

/**
 * 发送 Job 请求
 *
 * @property req 请求体
 * @property reqStrategy 请求策略
 */
class JobRequest(
    var req: AthProtoReq,
    var reqStrategy: ReqStrategy = DefaultReqStrategy()
) {
    var bzExtend: String? = null
    var timeoutEnable = true
    var immediatelyExc = false

    override fun toString(): String {
        // Shows only the request's simple class name, not its fields.
        return "JobRequest(${req.javaClass.simpleName}, reqStrategy=$reqStrategy)"
    }

}
