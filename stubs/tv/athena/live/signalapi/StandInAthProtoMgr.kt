// Stand-in for the signal SDK's implementation, registered for Axis. The SDK and its server can't be
// had here: each module keeps its watchers and the requests sent, and never answers by itself; the
// host plays the server by handing an event to deliver().
package tv.athena.live.signalapi

import tv.athena.live.signalapi.entity.AthProtoEvent
import tv.athena.live.signalapi.entity.AthProtoReq
import tv.athena.live.signalapi.watcher.IAthSessWatcher
import tv.athena.live.signalapi.watcher.IAthWatcher
import java.util.concurrent.CopyOnWriteArrayList

class StandInAthProtoMgr : IAthProtoMgr {
    override val sess = Module<IAthSessWatcher> { w, e -> w.onEvent(e) }
    override val svc = Module<IAthWatcher> { w, e -> w.onEvent(e) }
    override val login = Module<IAthWatcher> { w, e -> w.onEvent(e) }
    override val report = Module<IAthWatcher> { w, e -> w.onEvent(e) }

    class Module<W>(private val notify: (W, AthProtoEvent) -> Unit) : IAthModule<W> {
        val sent = CopyOnWriteArrayList<AthProtoReq>()
        val watchers = CopyOnWriteArrayList<W>()

        override fun sendRequest(req: AthProtoReq): Int {
            sent.add(req)
            return 0
        }

        override fun watch(watcher: W) {
            watchers.addIfAbsent(watcher)
        }

        override fun revoke(watcher: W) {
            watchers.remove(watcher)
        }

        /** Hands [event] to every watcher, as the server's answer would arrive. */
        fun deliver(event: AthProtoEvent) {
            watchers.forEach { notify(it, event) }
        }
    }
}
