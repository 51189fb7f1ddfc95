/*
 * Sends protocol requests through a shared IAthProtoMgr and routes the events it sends back,
 * either to the callback of the request that caused them or to broadcast callbacks registered by
 * message id. Requests are wrapped in ReqPair and run by reqTaskHandler, through mReqTaskQueue or
 * directly. Pending requests with a callback wait in mReqPairMap under a context string until a
 * matching event arrives or mReqTimeoutCalculator fires and retries or fails them. All four
 * watchers feed mEventTaskQueue, whose handler picks a dispatcher by module type. Each dispatcher
 * tries request matches first, then broadcasts, then logs the event as unexpected.
 */
package tv.athena.easysignal

import android.os.HandlerThread
import android.os.Looper
import tv.athena.core.axis.Axis
import tv.athena.easysignal.log.LogUtil
import tv.athena.easysignal.utils.CountTrigger
import tv.athena.easysignal.utils.IdGenerator
import tv.athena.easysignal.utils.PairMap
import tv.athena.easysignal.utils.TaskQueue
import tv.athena.easysignal.utils.TimeoutCalculator
import tv.athena.live.signalapi.IAthProtoMgr
import tv.athena.live.signalapi.entity.AthLoginEvent
import tv.athena.live.signalapi.entity.AthLoginRequest
import tv.athena.live.signalapi.entity.AthProtoEvent
import tv.athena.live.signalapi.entity.AthProtoReq
import tv.athena.live.signalapi.entity.AthReportEvent
import tv.athena.live.signalapi.entity.AthSessEvent
import tv.athena.live.signalapi.entity.AthSessRequest
import tv.athena.live.signalapi.entity.AthSvcEvent
import tv.athena.live.signalapi.entity.AthSvcRequest
import tv.athena.live.signalapi.watcher.IAthSessWatcher
import tv.athena.live.signalapi.watcher.IAthWatcher

class SignalLauncher {
    companion object {
        const val TAG = "ch==SignalLauncher"
    }

    /**
     * Used only to thin out logging of message 20006 in dispatchSessionEvent; that log line is
     * written only when isTrigger is true.
     */
    private val mOnLineStatCountTrigger = CountTrigger(60)
    private val mIdGenerator = IdGenerator()
    /**
     * Pending requests keyed by context string; an entry is added only when a request has a
     * callback, and is consumed either by a matching event or by a timeout tick.
     */
    private val mReqPairMap = PairMap<String, ReqPair>()
    /**
     * Two-level registry: response message id maps to the callbacks registered for it, each keyed
     * by its registerId.
     */
    private val mBroadcastPairMap = PairMap<Int, PairMap<String, BroadcastPair>>()
    /**
     * May be null; every call on it below is null-safe, so with no manager requests and
     * watch/revoke calls silently do nothing.
     */
    private val mAthProtoMgr: IAthProtoMgr? = Axis.getService(IAthProtoMgr::class.java)
    /**
     * The four watchers do no work themselves; each moves a non-null event onto mEventTaskQueue so
     * that eventTaskHandler handles it in order.
     */
    private val mSessionWatcher = object : IAthSessWatcher {
        override fun onEvent(event: AthProtoEvent?) {
            event?.let {
                mEventTaskQueue.post(it)
            }
        }
    }
    private val mSvcWatcher = object : IAthWatcher {
        override fun onEvent(evt: AthProtoEvent?) {
            evt?.let {
                mEventTaskQueue.post(it)
            }
        }
    }
    private val mReportWatcher = object : IAthWatcher {
        override fun onEvent(evt: AthProtoEvent?) {
            evt?.let {
                mEventTaskQueue.post(it)
            }
        }
    }

    private val mLoginWatcher = object : IAthWatcher {
        override fun onEvent(evt: AthProtoEvent?) {
            evt?.let {
                mEventTaskQueue.post(it)
            }
        }
    }
    private val mReqTaskQueue: TaskQueue<ReqPair>
    private val mEventTaskQueue: TaskQueue<AthProtoEvent>
    private val mReqTimeoutCalculator: TimeoutCalculator<String>

    /**
     * The same thread is given to both queues, so requests and events can be handled on one
     * caller-chosen thread.
     */
    fun setHandlerThread(thread: HandlerThread?) {
        mReqTaskQueue.setOuterHandlerThread(thread)
        mEventTaskQueue.setOuterHandlerThread(thread)
    }

    /**
     * Carries one request through queueing, timeout and retry; the same instance is posted again
     * on retry, so its strategy keeps counting attempts.
     */
    private data class ReqPair(val bzExtend: String?, val ctx: String, val
    job: JobRequest, val cb:
    JobCallback<AthProtoEvent>?) {
        /**
         * Leaves bzExtend and the callback out of log output.
         */
        override fun toString(): String {
            return "ReqPair(ctx='$ctx', job=$job)"
        }
    }

    private data class BroadcastPair(val broadcastId: String, val bc: BroadcastCallback<AthProtoEvent>)
    {
        override fun toString(): String {
            return "BroadcastPair(bcId='$broadcastId')"
        }
    }

    private val reqTaskHandler = object : TaskQueue.TaskHandler<ReqPair> {
        // Stores the pair before sending so that a fast response can already find it, then arms
        // the timeout only after the send.
        override fun exec(reqPair: ReqPair) {
            LogUtil.i(TAG, "ReqTaskHandler exec: $reqPair")
            reqPair.cb?.apply {
                mReqPairMap.put(reqPair.ctx, reqPair)
            }
            // Called on every attempt, including retries from the timeout handler, and canRetry
            // later decides from what this consumed.
            reqPair.job.reqStrategy.consumeReqTimes()
            val result = when (reqPair.job.req) {
                is AthSessRequest.SessBaseReq -> {
                    mAthProtoMgr?.sess?.sendRequest(reqPair.job.req)
                }
                is AthSvcRequest.SvcBaseReq -> {
                    mAthProtoMgr?.svc?.sendRequest(reqPair.job.req)
                }
                is AthLoginRequest.LoginBaseReq -> {
                    mAthProtoMgr?.login?.sendRequest(reqPair.job.req)
                }
                else -> {
                    LogUtil.e(TAG, "mReqTaskHandler.exec: ignore, not support req: ${reqPair.job.req}")
                    mReqPairMap.pop(reqPair.ctx)
                    return
                }
            }
            // A non-zero code, or null when the manager or its module is missing, is only logged;
            // the timeout below still runs and can retry or fail the request.
            if (result != 0) {
                LogUtil.e(TAG, "ReqTaskHandler exec: failed, code=$result, ctx=${reqPair.ctx}")
            }
            // Requests with no callback are never stored, so ticking for them would find nothing
            // in mReqPairMap.
            if (reqPair.job.timeoutEnable && reqPair.cb != null) {
                mReqTimeoutCalculator.tick(reqPair.ctx, reqPair.job.reqStrategy.timeoutMills)
            }
        }
    }

    private val eventTaskHandler = object : TaskQueue.TaskHandler<AthProtoEvent> {
        override fun exec(event: AthProtoEvent) {
            // Module types 1, 4, 0 and 3 go to session, svc, login and report dispatch; 7 and any
            // other value are dropped without logging.
            when {
                event.modType() == 1 -> {
                    dispatchSessionEvent(event)
                }
                event.modType() == 4 -> {
                    dispatchSvcEvent(event)
                }
                event.modType() == 0 -> {
                    dispatchLoginEvent(event)
                }
                event.modType() == 7 -> {

                }
                event.modType() == 3 -> {
                    dispatchReportEvent(event)
                }
            }
        }
    }

    init {
        if (mAthProtoMgr == null) {
            LogUtil.e(TAG, "***** IAthProtoMgr is not ready *****")
        }
        // The event queue is built before activeOnSignalEvent registers the watchers, because
        // every watcher posts straight into it.
        mEventTaskQueue = TaskQueue(
                "SignalLauncher-event"
                , eventTaskHandler)
        activeOnSignalEvent()
        mReqTaskQueue = TaskQueue(
                "SignalLauncher-req"
                , reqTaskHandler)
        // Ticks run on the main looper, while requests run on the queue thread or the caller's
        // thread.
        mReqTimeoutCalculator = object : TimeoutCalculator<String>(Looper.getMainLooper()) {
            override fun onTick(reqContext: String?) {
                if (reqContext != null) {
                    // If a response already consumed this context, pop finds nothing and the tick
                    // does nothing.
                    val reqPair = mReqPairMap.pop(reqContext)
                    reqPair?.apply {
                        if (job.reqStrategy.canRetry()) {
                            LogUtil.w(TAG, "ReqTimeout: req will retry, ctx=$ctx")
                            // Retry sends the same ReqPair back through the queue; exec stores it
                            // again and re-arms the timeout.
                            mReqTaskQueue.post(this)
                        } else {
                            LogUtil.e(TAG, "ReqTimeout: retry reach limit, $this")
                            cb?.onFailure(-1, "timeout")
                        }
                    }
                } else {
                    LogUtil.w(TAG, "ReqTimeout: missing reqContext!!!")
                }
            }
        }
    }

    /**
     * Also called from init, so a call from outside registers the same watcher objects a second
     * time.
     */
    fun activeOnSignalEvent() {
        if (mAthProtoMgr == null) {
            LogUtil.e(TAG, "activeOnSignalEvent: ignore, IAthProtoMgr is not ready")
        }
        LogUtil.i(TAG, "activeOnSignalEvent, watch: mSessionWatcher=$mSessionWatcher, " +
                "mSvcWatcher$mSvcWatcher,, mReportWatcher=$mReportWatcher, mLoginWatcher=$mLoginWatcher")
        mAthProtoMgr?.sess?.watch(mSessionWatcher)
        mAthProtoMgr?.svc?.watch(mSvcWatcher)
        mAthProtoMgr?.report?.watch(mReportWatcher)
        mAthProtoMgr?.login?.watch(mLoginWatcher)
    }

    fun getAthProtoMgr(): IAthProtoMgr? {
        return mAthProtoMgr
    }

    /**
     * Gets a fresh context from the request's class name, so this request's callback is matched by
     * the ctx carried on the event.
     */
    fun sendRequest(job: JobRequest, callback: JobCallback<AthProtoEvent>? = null): String {
        val ctx = mIdGenerator.generateId(job.req.javaClass.simpleName)
        sendRequest(ctx, job, callback)
        return ctx
    }

    /**
     * The context is the message string of responseMessageId, so the callback is matched by the
     * response's message id instead of a per-request id. For example, a call with id 5 stores the
     * pair under getSvcContext(5), and a svc event whose event type maps to message id 5 pops it.
     */
    fun sendRequest(job: JobRequest, responseMessageId: Int, callback:
    JobCallback<AthProtoEvent>? = null): String {
        val ctx = getSvcContext(responseMessageId)
        sendRequest(ctx, job, callback)
        return ctx
    }

    /**
     * No callback is passed, so nothing is stored and no timeout is armed; results can arrive only
     * through registered broadcasts.
     */
    fun sendRequestRequireBroadcastCallback(ctx: String, job: JobRequest) {
        LogUtil.i(TAG, "sendRequestRequireBroadcast: ctx=$ctx")
        sendRequest(ctx, job, null)
    }

    private fun sendRequest(ctx: String, job: JobRequest, callback:
    JobCallback<AthProtoEvent>? = null) {
        LogUtil.i(TAG, "sendRequest: ctx=$ctx")
        attachReqContext(job.req, ctx, job.bzExtend)
        // With immediatelyExc the request runs at once on the caller's thread and skips the queue.
        if (!job.immediatelyExc) {
            mReqTaskQueue.post(ReqPair(job.bzExtend, ctx, job, callback))
        } else {
            reqTaskHandler.exec(ReqPair(job.bzExtend, ctx, job, callback))
        }
    }

    /**
     * Lets a caller stop a pending timeout, for example after it has handled the response some
     * other way.
     */
    fun removeTimeoutTick(tag: String) {
        mReqTimeoutCalculator.removeTick(tag)
    }

    fun registerBroadcast(responseMessageId: Int, broadcast: BroadcastCallback<AthProtoEvent>) {
        // The id joins the message string and the callback's hashCode, so registering the same
        // callback twice for one message id reuses one key, and unRegisterBroadcast can rebuild it
        // without keeping a handle.
        val registerId =
                mIdGenerator.concatId(MessageStringHelper.getMessageStr(responseMessageId),
                        broadcast.hashCode())
        LogUtil.i(TAG, "registerBroadcast: msgId=$responseMessageId, registerId=$registerId")
        // Gets the inner map or creates one, then always stores it back so a newly created map is
        // recorded.
        val broadcastMap = mBroadcastPairMap.get(responseMessageId) ?: PairMap()
        broadcastMap.put(registerId, BroadcastPair(registerId, broadcast))
        mBroadcastPairMap.put(responseMessageId, broadcastMap)
    }

    fun unRegisterBroadcast(responseMessageId: Int, broadcast:
    BroadcastCallback<AthProtoEvent>):
            Boolean {
        val registerId =
                mIdGenerator.concatId(MessageStringHelper.getMessageStr(responseMessageId),
                        broadcast.hashCode())
        LogUtil.i(TAG, "unRegisterBroadcast: registerId=$registerId")
        val broadcastMap = mBroadcastPairMap.get(responseMessageId)
        // Returns true only when an entry with this id was found; an inner map that becomes empty
        // stays in mBroadcastPairMap.
        val pair = broadcastMap?.pop(registerId)
        return pair != null
    }

    /**
     * Stamps ctx onto the three supported request kinds; the session and login dispatchers later
     * look up pending requests by the ctx found on the event.
     */
    private fun attachReqContext(req: AthProtoReq, ctx: String, bzExtend: String?) {
        when (req) {
            is AthSessRequest.SessBaseReq -> {
                req.ctx = ctx
            }
            is AthSvcRequest.SvcBaseReq -> {
                req.ctx = ctx
            }
            is AthLoginRequest.LoginBaseReq -> {
                req.ctx = ctx
            }
            else -> {
                LogUtil.e(TAG, "attachReqContext: ignore, req is not support: " +
                        req.javaClass.simpleName)
            }
        }
    }

    /**
     * Clears queued requests and timeouts but leaves entries in mReqPairMap, whose callbacks can
     * still fire if matching events arrive.
     */
    fun clearTask() {
        mReqTaskQueue.clear()
        mReqTimeoutCalculator.reset()
    }

    /**
     * Watchers are revoked before the queues are destroyed, so new events stop being posted before
     * the event queue is torn down.
     */
    fun destroy() {
        LogUtil.i(TAG, "destroy")
        mAthProtoMgr?.sess?.revoke(mSessionWatcher)
        mAthProtoMgr?.svc?.revoke(mSvcWatcher)
        mAthProtoMgr?.report?.revoke(mReportWatcher)
        mAthProtoMgr?.login?.revoke(mLoginWatcher)
        mReqTimeoutCalculator.reset()
        mReqTaskQueue.destroy()
        mEventTaskQueue.destroy()
    }

    private fun dispatchSessionEvent(event: AthProtoEvent) {
        (event as? AthSessEvent.ETSessBase)?.apply {
            // Lookup order is request ctx, then message-id context, then broadcasts; the first hit
            // returns, so an event answering a request never reaches broadcast callbacks.
            val messageId = AthSessEvent.getMessageIdByEventId(event.eventType())
            val reqPair = mReqPairMap.pop(ctx)
            reqPair?.apply {
                LogUtil.i(TAG, "dispatcherSessionEvent: sess event, ctx=$ctx, messageId=" +
                        "$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
                cb?.onSuccess(event)
                return
            }
            // Matches requests sent with sendRequest(job, responseMessageId, cb), stored under the
            // response's message string.
            val svcResPair = mReqPairMap.pop(getSvcContext(messageId))
            svcResPair?.apply {
                LogUtil.i(TAG, "dispatcherSessionEvent: svc event, ctx=${(event as AthSessEvent.ETSessBase).ctx}, messageId=" +
                        "$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
                cb?.onSuccess(event)
                return
            }
            val bcPair = mBroadcastPairMap.get(messageId)
            bcPair?.apply {
                all?.let {
                    // 20006 arrives often, so it is only logged when the count trigger fires
                    if (messageId == 20006) {
                        if (mOnLineStatCountTrigger.isTrigger) {
                            LogUtil.i(TAG, "dispatcherSessionEvent: sess broadcast, ctx=$ctx, " +
                                    "messageId=$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
                        }
                    } else {
                        LogUtil.i(TAG, "dispatcherSessionEvent: sess broadcast, ctx=$ctx, " +
                                "messageId=$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
                    }
                    // An empty inner map, for example after every callback was unregistered, does
                    // not count as handled and falls through to the unexpected-event warning.
                    if (it.isNotEmpty()) {
                        it.values.forEach {
                            it.bc.onBroadcast(event)
                        }
                        return
                    }
                }
            }
            // Message 20006 with no receiver is dropped without a warning.
            if(messageId == 20006) {
                return
            }
            LogUtil.w(TAG, "dispatcherSessionEvent: unexpected sess event, ctx=$ctx, " +
                    "messageId=$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
        } ?: LogUtil.e(TAG, "dispatcherSessionEvent: case error, event=$event")
    }

    private fun dispatchSvcEvent(event: AthProtoEvent) {
        (event as? AthSvcEvent.EtSvcBase)?.apply {
            // Svc events carry no ctx lookup here, so only message-id contexts and broadcasts can
            // receive them.
            val messageId = AthSvcEvent.getMessageIdByEventId(event.eventType())
            val svcResPair = mReqPairMap.pop(getSvcContext(messageId))
            svcResPair?.apply {
                LogUtil.i(TAG, "dispatchSvcEvent: svc event, messageId=$messageId, " +
                        "${MessageStringHelper.getMessageStr(messageId)}")
                cb?.onSuccess(event)
                return
            }
            val bcPair = mBroadcastPairMap.get(messageId)
            bcPair?.apply {
                all?.let {
                    LogUtil.i(TAG, "dispatchSvcEvent: svc broadcast, messageId=$messageId, " +
                            MessageStringHelper.getMessageStr(messageId))
                    if (it.isNotEmpty()) {
                        it.values.forEach {
                            it.bc.onBroadcast(event)
                        }
                        return
                    }
                }
            }
            when (messageId) {
                5 -> {
                    event as AthSvcEvent.ETSvcOperateRes
                }
            }
        }
    }

    private fun dispatchReportEvent(event: AthProtoEvent) {
        (event as? AthReportEvent.ETReportTimeout)?.apply {
            val messageId = AthReportEvent.getMessageIdByEventId(event.eventType())
            // Matching uses the event's context field, so a report event reaches a request
            // callback only if its context equals a stored request ctx.
            val reportResPair = mReqPairMap.pop(context)
            reportResPair?.apply {
                LogUtil.i(TAG, "dispatchReportEvent: report event, ctx=$context, messageId=" +
                        "$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
                cb?.onSuccess(event)
                return
            }
            val bcPair = mBroadcastPairMap.get(messageId)
            bcPair?.apply {
                all?.let {
                    LogUtil.i(TAG, "dispatchReportEvent: report broadcast, messageId=$messageId, " +
                            "${MessageStringHelper.getMessageStr(messageId)}, ctx=$context")
                    if (it.isNotEmpty()) {
                        it.values.forEach {
                            it.bc.onBroadcast(event)
                        }
                        return
                    }
                }
            }
            LogUtil.w(TAG, "dispatchReportEvent: unexpected event, eventType=${event.eventType()}, " +
                    "msgId=$messageId, desc=${MessageStringHelper.getMessageStr(messageId)}")
        }
    }

    private fun dispatchLoginEvent(event: AthProtoEvent) {
        (event as? AthLoginEvent.LoginBaseEvent)?.apply {
            val messageId = AthLoginEvent.getMessageIdByEventId(event.eventType())
            LogUtil.i(TAG, "dispatchLoginEvent: ctx=$ctx, event=$event")
            // Matched by the event's ctx, the value attachReqContext set on LoginBaseReq; unlike
            // session events, there is no message-id fallback.
            val loginResPair = mReqPairMap.pop(ctx)
            loginResPair?.apply {
                LogUtil.i(TAG, "dispatchLoginEvent: login event, ctx=${(event as AthLoginEvent.LoginBaseEvent).ctx}, messageId=" +
                        "$messageId, ${MessageStringHelper.getMessageStr(messageId)}")
                cb?.onSuccess(event)
                return
            }
            val bcPair = mBroadcastPairMap.get(messageId)
            bcPair?.apply {
                all?.let {
                    LogUtil.i(TAG, "dispatchLoginEvent: login broadcast, messageId=$messageId, " +
                            "${MessageStringHelper.getMessageStr(messageId)}, ctx=$ctx")
                    if (it.isNotEmpty()) {
                        it.values.forEach {
                            it.bc.onBroadcast(event)
                        }
                        return
                    }
                }
            }
            LogUtil.w(TAG, "dispatchLoginEvent: unexpected event, eventType=${event.eventType()}, " +
                    "msgId=$messageId, desc=${MessageStringHelper.getMessageStr(messageId)}")
        }
    }

    /**
     * Message-id contexts and broadcast register ids both come from
     * MessageStringHelper.getMessageStr, so the same message id always yields the same key.
     */
    private fun getSvcContext(messageId: Int): String {
        return MessageStringHelper.getMessageStr(messageId)
    }
}
