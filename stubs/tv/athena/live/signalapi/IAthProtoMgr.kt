// Stand-in for the signal SDK's entry point, which can't be had here.
package tv.athena.live.signalapi

import tv.athena.live.signalapi.entity.AthProtoReq
import tv.athena.live.signalapi.watcher.IAthSessWatcher
import tv.athena.live.signalapi.watcher.IAthWatcher

interface IAthProtoMgr {
    val sess: IAthModule<IAthSessWatcher>
    val svc: IAthModule<IAthWatcher>
    val login: IAthModule<IAthWatcher>
    val report: IAthModule<IAthWatcher>
}

interface IAthModule<W> {
    /** Returns 0 when the request was sent. */
    fun sendRequest(req: AthProtoReq): Int

    fun watch(watcher: W)

    fun revoke(watcher: W)
}
