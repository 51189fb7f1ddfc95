package tv.athena.easysignal

/**
 * 注册广播时需要指定的回调

 * @param T 代表了广播中的事件对象的类型
 */
interface BroadcastCallback<in T> {
    /**
     * 收到对应 messageId 的广播时触发该回调
     *
     * @param event 广播的事件对象
     */
    fun onBroadcast(event: T)
}
