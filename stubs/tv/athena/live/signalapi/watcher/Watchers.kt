// Stand-in for the signal SDK's watcher interfaces, which can't be had here.
package tv.athena.live.signalapi.watcher

import tv.athena.live.signalapi.entity.AthProtoEvent

interface IAthSessWatcher {
    fun onEvent(event: AthProtoEvent?)
}

interface IAthWatcher {
    fun onEvent(evt: AthProtoEvent?)
}
