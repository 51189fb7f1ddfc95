package tv.athena.easysignal.log

interface ILogDelegate {

    /**
     * LogUtil spreads its arguments into the format overloads, so args holds them one by one.
     */
    fun v(tag: String, format: String, vararg args: Any?)

    fun v(tag: String, msg: String)
    /**
     * Send a debug log message.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param format  The format of the message you would like logged.
     * @param args  The arguments of the format.
     */
    fun d(tag: String, format: String, vararg args: Any?)
    /**
     * Send a debug log message.
     * @param tag  Used  to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    fun d(tag: String, msg: String)
    /**
     * Send a debug log message and log the exception.
     * @param tag  Used  to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param t An exception to log
     */
    fun d(tag: String, msg: String, t: Throwable)


    fun i(tag: String, format: String, vararg args: Any?)

    fun i(tag: String, msg: String)
    /**
     * Send a warning log message.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param format  The format of the message you would like logged.
     * @param args  The arguments of the format.
     */
    fun w(tag: String, format: String, vararg args: Any?)
    /**
     * Send a warning log message.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    fun w(tag: String, msg: String)
    /**
     * Send an error log message.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    fun e(tag: String, msg: String)

    fun e(tag: String, format: String, vararg args: Any?)

    /**
     * LogUtil calls this, and d with a throwable, only with a non-null throwable.
     */
    fun e(tag: String, msg: String, t: Throwable)

}
