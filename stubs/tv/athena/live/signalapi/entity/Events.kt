// Stand-in for the signal SDK's event entities, which can't be had here. Each module numbers its
// event types from 0; a container maps them onto the global message ids: login 1xxxx, session
// 2xxxx, report 3xxxx, svc the event type itself.
package tv.athena.live.signalapi.entity

abstract class AthProtoEvent(private val mModType: Int, private val mEventType: Int) {
    /** login 0, session 1, report 3, svc 4 */
    fun modType(): Int = mModType

    fun eventType(): Int = mEventType
}

object AthLoginEvent {
    fun getMessageIdByEventId(eventType: Int): Int = 10000 + eventType

    open class LoginBaseEvent(eventType: Int, var ctx: String? = null) : AthProtoEvent(0, eventType)
}

object AthSessEvent {
    fun getMessageIdByEventId(eventType: Int): Int = 20000 + eventType

    open class ETSessBase(eventType: Int, var ctx: String? = null) : AthProtoEvent(1, eventType)
}

object AthReportEvent {
    fun getMessageIdByEventId(eventType: Int): Int = 30000 + eventType

    class ETReportTimeout(var context: String? = null) : AthProtoEvent(3, 4)
}

object AthSvcEvent {
    fun getMessageIdByEventId(eventType: Int): Int = eventType

    open class EtSvcBase(eventType: Int) : AthProtoEvent(4, eventType)

    class ETSvcOperateRes : EtSvcBase(5)
}
