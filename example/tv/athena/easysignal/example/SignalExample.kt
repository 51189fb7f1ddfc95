package tv.athena.easysignal.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tv.athena.easysignal.BroadcastCallback
import tv.athena.easysignal.JobCallback
import tv.athena.easysignal.JobRequest
import tv.athena.easysignal.SignalLauncher
import tv.athena.easysignal.log.ILogDelegate
import tv.athena.easysignal.log.LogUtil
import tv.athena.live.signalapi.StandInAthProtoMgr
import tv.athena.live.signalapi.entity.AthLoginRequest
import tv.athena.live.signalapi.entity.AthProtoEvent
import tv.athena.live.signalapi.entity.AthSessEvent
import tv.athena.live.signalapi.entity.AthSessRequest
import tv.athena.live.signalapi.entity.AthSvcEvent
import tv.athena.live.signalapi.entity.AthSvcRequest
import java.time.Duration

/**
 * An app's use of SignalLauncher, run under Robolectric (the Android host here):
 * `mvn -q -B test -Dtest=SignalExample`. The signal SDK is the stand-in in stubs/, so this example
 * plays the server by delivering the answers.
 */
@RunWith(RobolectricTestRunner::class)
class SignalExample {

    private object PrintLog : ILogDelegate {
        override fun v(tag: String, format: String, vararg args: Any?) = println("V/$tag: $format")
        override fun v(tag: String, msg: String) = println("V/$tag: $msg")
        override fun d(tag: String, format: String, vararg args: Any?) = println("D/$tag: $format")
        override fun d(tag: String, msg: String) = println("D/$tag: $msg")
        override fun d(tag: String, msg: String, t: Throwable) = println("D/$tag: $msg $t")
        override fun i(tag: String, format: String, vararg args: Any?) = println("I/$tag: $format")
        override fun i(tag: String, msg: String) = println("I/$tag: $msg")
        override fun w(tag: String, format: String, vararg args: Any?) = println("W/$tag: $format")
        override fun w(tag: String, msg: String) = println("W/$tag: $msg")
        override fun e(tag: String, msg: String) = println("E/$tag: $msg")
        override fun e(tag: String, format: String, vararg args: Any?) = println("E/$tag: $format")
        override fun e(tag: String, msg: String, t: Throwable) = println("E/$tag: $msg $t")
    }

    private fun printer(name: String) = object : JobCallback<AthProtoEvent> {
        override fun onSuccess(result: AthProtoEvent) =
            println(">>> $name: onSuccess ${result.javaClass.simpleName}")

        override fun onFailure(errorCode: Int, desc: String?) =
            println(">>> $name: onFailure $errorCode $desc")
    }

    /** Lets the launcher's request and event threads finish what they were given. */
    private fun idleQueues() = ShadowLooper.getAllLoopers()
        .filter { it != Looper.getMainLooper() && it.thread.isAlive }
        .forEach { shadowOf(it).idle() }

    @Test
    fun run() {
        LogUtil.setLogeDelegate(PrintLog)
        val launcher = SignalLauncher()
        val sdk = launcher.getAthProtoMgr() as StandInAthProtoMgr

        // A session request, answered by its ctx.
        val ctx = launcher.sendRequest(JobRequest(AthSessRequest.SessBaseReq()), printer("session request"))
        idleQueues()
        sdk.sess.deliver(AthSessEvent.ETSessBase(1, ctx))
        idleQueues()

        // A svc request, answered by its response message id 5 (onOperateRes).
        launcher.sendRequest(JobRequest(AthSvcRequest.SvcBaseReq()), 5, printer("svc request"))
        idleQueues()
        sdk.svc.deliver(AthSvcEvent.ETSvcOperateRes())
        idleQueues()

        // A broadcast of message 20003 (onText) to a registered callback.
        launcher.registerBroadcast(20003, object : BroadcastCallback<AthProtoEvent> {
            override fun onBroadcast(event: AthProtoEvent) =
                println(">>> broadcast 20003: ${event.javaClass.simpleName}")
        })
        sdk.sess.deliver(AthSessEvent.ETSessBase(3))
        idleQueues()

        // A login request left unanswered: sent again on each timeout, then it fails.
        val job = JobRequest(AthLoginRequest.LoginBaseReq())
        launcher.sendRequest(job, printer("login request"))
        idleQueues()
        while (job.reqStrategy.canRetry()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(job.reqStrategy.timeoutMills))
            idleQueues()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(job.reqStrategy.timeoutMills))
        println(">>> login request was sent ${sdk.login.sent.size} times")

        launcher.destroy()
        LogUtil.setLogeDelegate(null)
    }
}
