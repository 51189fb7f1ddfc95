/*
 * Checks three things: LogUtil forwards each level to a delegate once one is set and falls back to
 * Android's log when it is cleared; MessageStringHelper names known message ids; and JobRequest's
 * text omits the request's field values.
 */
package tv.athena.easysignal

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tv.athena.easysignal.log.ILogDelegate
import tv.athena.easysignal.log.LogUtil
import tv.athena.live.signalapi.entity.AthSessRequest
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LogAndTextTest {

    @After
    fun tearDown() = LogUtil.setLogeDelegate(null)

    @Test
    fun logGoesToDelegateThenBackToAndroidLog() {
        val calls = mutableListOf<String>()
        // A dynamic proxy records each call as "method tag: msg" and appends the third argument,
        // showing a vararg array as a list.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILogDelegate::class.java)) { _, m, a ->
            calls += "${m.name} ${a[0]}: ${a[1]}" + (a.getOrNull(2)?.let { " " + ((it as? Array<*>)?.toList() ?: it) } ?: "")
            null
        } as ILogDelegate
        LogUtil.setLogeDelegate(delegate)
        LogUtil.v("T", "m")
        LogUtil.d("T", "m")
        LogUtil.i("T", "m")
        LogUtil.w("T", "m")
        LogUtil.e("T", "m")
        LogUtil.i("T", "%s %s", "a", "b")
        // The cast selects the overload that takes a Throwable, which the record shows as the
        // exception rather than as a list.
        LogUtil.d("T", "m", IllegalStateException("x") as Throwable?)
        // Setting the delegate itself logs an init line first. Every tag gains an l-Channel
        // prefix, and warn and error add @warn and @error.
        assertEquals(listOf("i l-Channel CLog: init log", "v l-Channel T: m", "d l-Channel T: m",
            "i l-Channel T: m", "w l-Channel T @warn: m", "e l-Channel T @error: m",
            "i l-Channel T: %s %s [a, b]", "d l-Channel T: m java.lang.IllegalStateException: x"), calls)

        LogUtil.setLogeDelegate(null)
        LogUtil.w("T", "%s!", "fallback")
        // Once the delegate is cleared it receives nothing more, and the formatted message reaches
        // the Android log under the same tag.
        assertEquals(8, calls.size)
        assertEquals(listOf("fallback!"), ShadowLog.getLogsForTag("l-Channel T @warn").map { it.msg })
    }

    @Test
    fun messageStrIsTheCallbackNameOrTheNumber() {
        assertEquals("onText", MessageStringHelper.getMessageStr(20003))
        assertEquals("20004", MessageStringHelper.getMessageStr(20004))
    }

    @Test
    fun jobRequestShowsClassAndStrategyButNoValues() {
        val text = JobRequest(AthSessRequest.SessBaseReq().apply { ctx = "secret" }).toString()
        assertTrue(text.startsWith("JobRequest(SessBaseReq, reqStrategy=DefaultReqStrategy("))
        assertFalse(text.contains("secret"))
    }
}
