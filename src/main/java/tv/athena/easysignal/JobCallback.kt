package tv.athena.easysignal

/**
 * 发送请求时需要指定的回调

 * @param T 代表了请求中的返回对象的类型
 */
interface JobCallback<in T> {
    /**
     * 当请求成功时触发该回调
     *
     * @param result 请求成功时对应的返回对象
     */
    fun onSuccess(result: T)

    /**
     * 请求失败时触发该回调
     *
     * @param errorCode 错误码
     * @param desc 描述
     */
    fun onFailure(errorCode: Int, desc: String?)
}
