/*
 * Exercises SignalLauncher against the sdk object it obtains, which records sent requests and
 * watchers and answers only when a test calls deliver. Each step is followed by idling every live
 * non-main looper, so queued sends and event dispatch finish before the assertions. Timeouts
 * advance only when passTimeout idles the main looper. Rec collects successes, failures and
 * broadcasts in one list, so the assertions check their order together. Each test gets a fresh
 * launcher, destroyed in tearDown.
 */
package tv.athena.easysignal

import android.os.HandlerThread
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import tv.athena.easysignal.strategy.ReqStrategy
import tv.athena.live.signalapi.StandInAthProtoMgr
import tv.athena.live.signalapi.entity.AthLoginEvent
import tv.athena.live.signalapi.entity.AthLoginRequest
import tv.athena.live.signalapi.entity.AthProtoEvent
import tv.athena.live.signalapi.entity.AthProtoReq
import tv.athena.live.signalapi.entity.AthReportEvent
import tv.athena.live.signalapi.entity.AthSessEvent
import tv.athena.live.signalapi.entity.AthSessRequest
import tv.athena.live.signalapi.entity.AthSvcEvent
import tv.athena.live.signalapi.entity.AthSvcRequest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SignalLauncherTest {
    private lateinit var launcher: SignalLauncher
    private lateinit var sdk: StandInAthProtoMgr

    /** Records what reaches it: events, and failures as "code desc". */
    private class Rec : JobCallback<AthProtoEvent>, BroadcastCallback<AthProtoEvent> {
        /**
         * Uses a thread-safe list because callbacks may run on the launcher's looper threads while
         * the test reads on its own thread.
         */
        val got = CopyOnWriteArrayList<Any>()
        override fun onSuccess(result: AthProtoEvent) { got += result }
        override fun onFailure(errorCode: Int, desc: String?) { got += "$errorCode $desc" }
        override fun onBroadcast(event: AthProtoEvent) { got += event }
    }

    /** Records the thread each attempt is sent on. */
    private class ThreadStrategy : ReqStrategy {
        /**
         * consumeReqTimes records the thread of each attempt, and canRetry false allows a single
         * send with no resend.
         */
        override val timeoutMills = 1000L
        val threads = CopyOnWriteArrayList<Thread>()
        override fun consumeReqTimes() { threads += Thread.currentThread() }
        override fun canRetry() = false
    }

    @Before
    fun setUp() {
        launcher = SignalLauncher()
        sdk = launcher.getAthProtoMgr() as StandInAthProtoMgr
    }

    @After
    fun tearDown() = launcher.destroy()

    /**
     * The main looper is skipped here, so a pending timeout fires only when a test calls
     * passTimeout.
     */
    private fun idleQueues() = ShadowLooper.getAllLoopers()
        .filter { it != Looper.getMainLooper() && it.thread.isAlive }
        .forEach { shadowOf(it).idle() }

    /**
     * The default of 10_000 matches DefaultReqStrategy's timeout, so each call lets one pending
     * timeout fire and then drains the resend or failure it queued.
     */
    private fun passTimeout(mills: Long = 10_000L) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mills))
        idleQueues()
    }

    /**
     * The queues are drained before return, so the request has already reached the sdk; the value
     * returned is the ctx from sendRequest.
     */
    private fun send(req: AthProtoReq, cb: Rec?) = launcher.sendRequest(JobRequest(req), cb).also { idleQueues() }

    private fun deliver(module: StandInAthProtoMgr.Module<*>, event: AthProtoEvent) {
        module.deliver(event)
        idleQueues()
    }

    private fun warnings() = ShadowLog.getLogsForTag("l-Channel ${SignalLauncher.TAG} @warn").map { it.msg }

    @Test
    fun startWatchesTheFourModules() {
        // Constructing the launcher is enough to register exactly one watcher on each of the four
        // modules.
        listOf(sdk.sess, sdk.svc, sdk.login, sdk.report).forEach { assertEquals(1, it.watchers.size) }
    }

    @Test
    fun requestByContextReachesCallbackOnce() {
        val req = AthSessRequest.SessBaseReq()
        val cb = Rec()
        // The returned ctx is written into the request itself, and the callback receives only the
        // first of two identical answers.
        val ctx = send(req, cb)
        assertEquals(ctx, req.ctx)
        assertEquals(listOf(req), sdk.sess.sent)
        val answer = AthSessEvent.ETSessBase(1, ctx)
        deliver(sdk.sess, answer)
        deliver(sdk.sess, answer)
        assertEquals(listOf(answer), cb.got)
        // Two sends get different ctx values.
        assertTrue(ctx != send(AthSessRequest.SessBaseReq(), null))
    }

    @Test
    fun loginAndReportAnswersMatchByTheirContext() {
        val login = Rec()
        // Each answer carries the ctx of its own request; the report event holds it in its context
        // field and resolves the session request.
        val ctx = send(AthLoginRequest.LoginBaseReq(), login)
        assertEquals(1, sdk.login.sent.size)
        val report = Rec()
        val reportCtx = send(AthSessRequest.SessBaseReq(), report)
        val loginAnswer = AthLoginEvent.LoginBaseEvent(1, ctx)
        val reportAnswer = AthReportEvent.ETReportTimeout(reportCtx)
        deliver(sdk.login, loginAnswer)
        deliver(sdk.report, reportAnswer)
        assertEquals(listOf(loginAnswer), login.got)
        assertEquals(listOf(reportAnswer), report.got)
    }

    @Test
    fun requestByMessageIdReachesCallback() {
        val svc = Rec()
        // Sending by message id returns the callback name for id 5 rather than a ctx.
        assertEquals("onOperateRes", launcher.sendRequest(JobRequest(AthSvcRequest.SvcBaseReq()), 5, svc))
        val sess = Rec()
        // 20001 is session event type 1 under the 20000 + type mapping, so the ETSessBase(1)
        // below, which has no ctx, matches this request.
        launcher.sendRequest(JobRequest(AthSessRequest.SessBaseReq()), 20001, sess)
        idleQueues()
        assertEquals(1, sdk.svc.sent.size)
        val svcAnswer = AthSvcEvent.ETSvcOperateRes()
        val sessAnswer = AthSessEvent.ETSessBase(1)
        deliver(sdk.svc, svcAnswer)
        deliver(sdk.sess, sessAnswer)
        assertEquals(listOf(svcAnswer), svc.got)
        assertEquals(listOf(sessAnswer), sess.got)
    }

    @Test
    fun unansweredRequestIsRetriedThenFailsOnce() {
        val cb = Rec()
        // With the default strategy, the first send happens here. After two timeouts, sent is 3
        // and there is no failure yet. The third timeout finds no retries left and reports "-1
        // timeout". The fourth adds nothing, so the failure comes once and there is no fourth
        // send.
        send(AthSessRequest.SessBaseReq(), cb)
        passTimeout()
        passTimeout()
        assertEquals(3, sdk.sess.sent.size)
        assertTrue(cb.got.isEmpty())
        passTimeout()
        passTimeout()
        assertEquals(listOf("-1 timeout"), cb.got)
        assertEquals(3, sdk.sess.sent.size)
    }

    @Test
    fun retriedRequestKeepsItsContextForALateAnswer() {
        val cb = Rec()
        val req = AthSessRequest.SessBaseReq()
        val ctx = send(req, cb)
        // After one timeout, the same request object is resent with its ctx unchanged, so a late
        // answer with that ctx still matches, and the later timeouts report no failure.
        passTimeout()
        assertEquals(listOf(req, req), sdk.sess.sent)
        assertEquals(ctx, req.ctx)
        val late = AthSessEvent.ETSessBase(1, ctx)
        deliver(sdk.sess, late)
        passTimeout()
        passTimeout()
        assertEquals(listOf(late), cb.got)
    }

    @Test
    fun noTimeoutWhenDisabledRemovedOrWithoutCallback() {
        val disabled = Rec()
        // A disabled timeout, a removed tick and a null callback each leave their request sent
        // once, with no resend after 10 s.
        launcher.sendRequest(JobRequest(AthSvcRequest.SvcBaseReq()).apply { timeoutEnable = false }, disabled)
        val removed = Rec()
        val ctx = send(AthSessRequest.SessBaseReq(), removed)
        launcher.removeTimeoutTick(ctx)
        send(AthLoginRequest.LoginBaseReq(), null)
        passTimeout()
        assertTrue(disabled.got.isEmpty())
        assertTrue(removed.got.isEmpty())
        assertEquals(listOf(1, 1, 1), listOf(sdk.svc.sent.size, sdk.sess.sent.size, sdk.login.sent.size))
    }

    @Test
    fun unsupportedRequestIsNotSent() {
        val cb = Rec()
        // An anonymous AthProtoReq subclass fits no module: nothing is sent, no failure is
        // reported even after a timeout, and only an error log records it.
        send(object : AthProtoReq() {}, cb)
        passTimeout()
        assertTrue(listOf(sdk.sess, sdk.svc, sdk.login, sdk.report).all { it.sent.isEmpty() })
        assertTrue(cb.got.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("l-Channel ${SignalLauncher.TAG} @error")
            .any { it.msg.startsWith("mReqTaskHandler.exec: ignore") })
    }

    @Test
    fun immediatelyExcSendsOnTheCallersThread() {
        val strategy = ThreadStrategy()
        // With immediatelyExc the send happens inside sendRequest: no queue is drained before
        // these assertions, yet the one attempt ran on the test thread.
        launcher.sendRequest(JobRequest(AthSessRequest.SessBaseReq(), strategy).apply { immediatelyExc = true }, Rec())
        assertEquals(listOf(Thread.currentThread()), strategy.threads)
        assertEquals(1, sdk.sess.sent.size)
    }

    @Test
    fun broadcastsReachEveryRegisteredCallback() {
        val first = Rec()
        val second = Rec()
        // Message ids of the events below are session type 3 → 20003, svc 5 → 5, login 1 → 10001
        // and report type 4 → 30004. first is registered for all four, second only for 20003.
        listOf(20003, 5, 10001, 30004).forEach { launcher.registerBroadcast(it, first) }
        launcher.registerBroadcast(20003, second)
        val events = listOf(AthSessEvent.ETSessBase(3), AthSvcEvent.EtSvcBase(5),
            AthLoginEvent.LoginBaseEvent(1), AthReportEvent.ETReportTimeout())
        listOf(sdk.sess, sdk.svc, sdk.login, sdk.report).zip(events).forEach { (m, e) -> deliver(m, e) }
        assertEquals(events, first.got)
        assertEquals(listOf(events[0]), second.got)

        // This request carries the caller's ctx, and the answer with that ctx reaches the
        // broadcast callbacks of its message id, here 20003, so second gets it.
        launcher.sendRequestRequireBroadcastCallback("ctx-1", JobRequest(AthSessRequest.SessBaseReq()))
        idleQueues()
        val answer = AthSessEvent.ETSessBase(3, "ctx-1")
        deliver(sdk.sess, answer)
        assertEquals(answer, second.got.last())
    }

    @Test
    fun answerToPendingRequestNeverReachesBroadcasts() {
        val bc = Rec()
        launcher.registerBroadcast(20001, bc)
        val cb = Rec()
        val ctx = send(AthSessRequest.SessBaseReq(), cb)
        // Message 20001 has a registered broadcast callback, yet the answer with the pending ctx
        // reaches only the request callback.
        deliver(sdk.sess, AthSessEvent.ETSessBase(1, ctx))
        assertEquals(1, cb.got.size)
        assertTrue(bc.got.isEmpty())
    }

    @Test
    fun unregisteredOrUnmatchedEventsReachNoCallback() {
        val bc = Rec()
        launcher.registerBroadcast(20003, bc)
        // unRegisterBroadcast returns true only when the callback was registered; the second call
        // finds nothing to remove.
        assertTrue(launcher.unRegisterBroadcast(20003, bc))
        assertFalse(launcher.unRegisterBroadcast(20003, bc))
        val cb = Rec()
        send(AthSessRequest.SessBaseReq(), cb)
        // An event whose ctx matches no pending request, and a login event with no registered
        // broadcast, each produce one "unexpected" warning and reach no callback.
        deliver(sdk.sess, AthSessEvent.ETSessBase(3, "other"))
        deliver(sdk.login, AthLoginEvent.LoginBaseEvent(2))
        assertTrue(bc.got.isEmpty())
        assertTrue(cb.got.isEmpty())
        assertEquals(2, warnings().count { it.contains("unexpected") })
    }

    @Test
    fun onLineStatIsDroppedQuietlyAndItsLogThrottled() {
        // Session event 6 (message 20006) with no registered callback is dropped without a
        // warning.
        deliver(sdk.sess, AthSessEvent.ETSessBase(6))
        assertTrue(warnings().isEmpty())
        val bc = Rec()
        launcher.registerBroadcast(20006, bc)
        // All 61 deliveries reach the callback, but the "sess broadcast" log line appears only
        // twice.
        repeat(61) { sdk.sess.deliver(AthSessEvent.ETSessBase(6)) }
        idleQueues()
        assertEquals(61, bc.got.size)
        assertEquals(2, ShadowLog.getLogsForTag("l-Channel ${SignalLauncher.TAG}")
            .count { it.msg.contains("sess broadcast") })
    }

    @Test
    fun handlerThreadRunsRequestsAndDispatch() {
        val thread = HandlerThread("outer").apply { start() }
        // After setHandlerThread, both the send and the callback dispatch run on the given thread.
        // The test quits that thread itself.
        launcher.setHandlerThread(thread)
        val strategy = ThreadStrategy()
        val dispatched = CopyOnWriteArrayList<Thread>()
        val ctx = launcher.sendRequest(JobRequest(AthSessRequest.SessBaseReq(), strategy),
            object : JobCallback<AthProtoEvent> {
                override fun onSuccess(result: AthProtoEvent) { dispatched += Thread.currentThread() }
                override fun onFailure(errorCode: Int, desc: String?) {}
            })
        idleQueues()
        deliver(sdk.sess, AthSessEvent.ETSessBase(1, ctx))
        assertEquals(listOf(thread), strategy.threads)
        assertEquals(listOf<Thread>(thread), dispatched)
        thread.quitSafely()
    }

    @Test
    fun clearTaskDropsQueuedRequestsAndTimeoutsAndDestroyRevokes() {
        val pending = Rec()
        send(AthSessRequest.SessBaseReq(), pending)
        // Pausing the request looper keeps the svc send queued. clearTask then drops it together
        // with the pending session timeout, so unpausing and passing the timeout send nothing more
        // and report no failure.
        val reqLooper = ShadowLooper.getAllLoopers()
            .first { it.thread.name == "SignalLauncher-req" && it.thread.isAlive }
        shadowOf(reqLooper).pause()
        launcher.sendRequest(JobRequest(AthSvcRequest.SvcBaseReq()), Rec())
        launcher.clearTask()
        shadowOf(reqLooper).unPause()
        passTimeout()
        assertTrue(sdk.svc.sent.isEmpty())
        assertTrue(pending.got.isEmpty())
        assertEquals(1, sdk.sess.sent.size)

        // destroy revokes the launcher's watcher from every module.
        launcher.destroy()
        assertTrue(listOf(sdk.sess, sdk.svc, sdk.login, sdk.report).all { it.watchers.isEmpty() })
    }
}
