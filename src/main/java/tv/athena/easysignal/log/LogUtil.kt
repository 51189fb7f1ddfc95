/*
 * Routes each log call to an installed ILogDelegate or, when none is set, straight to
 * android.util.Log. Every call puts HEADER in front of the tag, and warning and error calls also
 * append a level marker to it. Format overloads hand the format and its arguments to the delegate
 * unformatted, but call String.format themselves on the Log fallback. setLogeDelegate can be
 * called at any time, and passing null returns output to Log.
 */
package tv.athena.easysignal.log

import android.util.Log

object LogUtil {
    /**
     * Joined to the tag with no separator of its own, so tag "Job" becomes "l-Channel Job".
     */
    private val HEADER = "l-Channel "
    /**
     * Null until setLogeDelegate installs one, and every method checks it again on each call.
     */
    private var mLogDelegate: ILogDelegate? = null

    @JvmStatic
    fun setLogeDelegate(logeDelegate: ILogDelegate?) {
        mLogDelegate = logeDelegate
        // Logs "init log" only when a delegate was given, so that first line goes to the new
        // delegate.
        mLogDelegate?.let {
            i("CLog", "init log")
        }
    }

    // The delegate receives the arguments themselves, spread into its format overload.
    @JvmStatic
    fun v(tag: String, format: String, vararg args: Any) {
        if (mLogDelegate != null) {
            mLogDelegate!!.v(HEADER + tag, format, *args)
        } else {
            // On this path the message is built here, so a format that does not match its
            // arguments, such as "%d" with a String, fails in String.format rather than in the
            // delegate.
            Log.v(HEADER + tag, String.format(format, *args))
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        if (mLogDelegate != null) {
            mLogDelegate!!.v(HEADER + tag, msg)
        } else {
            Log.v(HEADER + tag, msg)
        }
    }

    @JvmStatic
    fun d(tag: String, format: String, vararg args: Any) {
        if (mLogDelegate != null) {
            mLogDelegate!!.d(HEADER + tag, format, *args)
        } else {
            Log.d(HEADER + tag, String.format(format, *args))
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (mLogDelegate != null) {
            mLogDelegate!!.d(HEADER + tag, msg)
        } else {
            Log.d(HEADER + tag, msg)
        }
    }

    // The delegate receives a non-null throwable through its throwable overload, and just the
    // message otherwise.
    @JvmStatic
    fun d(tag: String, msg: String, t: Throwable?) {
        if (mLogDelegate != null) {
            if (t != null) mLogDelegate!!.d(HEADER + tag, msg, t) else mLogDelegate!!.d(HEADER + tag, msg)
        } else {
            Log.d(HEADER + tag, msg, t)
        }
    }

    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any) {
        if (mLogDelegate != null) {
            mLogDelegate!!.i(HEADER + tag, format, *args)
        } else {
            Log.i(HEADER + tag, String.format(format, *args))
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (mLogDelegate != null) {
            mLogDelegate!!.i(HEADER + tag, msg)
        } else {
            Log.i(HEADER + tag, msg)
        }
    }

    @JvmStatic
    fun w(tag: String, format: String, vararg args: Any) {
        if (mLogDelegate != null) {
            // Warning tags get " @warn" after the tag, for example "l-Channel Job @warn", on both
            // the delegate and the Log path.
            mLogDelegate!!.w(
                HEADER + tag + " @warn",
                format,
                *args
            )
        } else {
            Log.w(
                HEADER + tag + " @warn",
                String.format(format, *args)
            )
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        if (mLogDelegate != null) {
            mLogDelegate!!.w(HEADER + tag + " @warn", msg)
        } else {
            Log.w(HEADER + tag + " @warn", msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        if (mLogDelegate != null) {
            // All three e overloads add " @error" in the same place, for example "l-Channel Job
            // @error".
            mLogDelegate!!.e(HEADER + tag + " @error", msg)
        } else {
            Log.e(HEADER + tag + " @error", msg)
        }
    }

    @JvmStatic
    fun e(tag: String, format: String, vararg args: Any) {
        if (mLogDelegate != null) {
            mLogDelegate!!.e(
                HEADER + tag + " @error",
                format,
                *args
            )
        } else {
            Log.e(
                HEADER + tag + " @error",
                String.format(format, *args)
            )
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable) {
        if (mLogDelegate != null) {
            // The throwable is passed on unchanged to either the delegate's throwable overload or
            // Log.e.
            mLogDelegate!!.e(HEADER + tag + " @error", msg, t)
        } else {
            Log.e(HEADER + tag + " @error", msg, t)
        }
    }
}
