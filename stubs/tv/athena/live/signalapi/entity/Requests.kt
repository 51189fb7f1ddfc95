// Stand-in for the signal SDK's request entities, which can't be had here.
package tv.athena.live.signalapi.entity

abstract class AthProtoReq

class AthSessRequest {
    open class SessBaseReq : AthProtoReq() {
        var ctx: String? = null
    }
}

class AthSvcRequest {
    open class SvcBaseReq : AthProtoReq() {
        var ctx: String? = null
    }
}

class AthLoginRequest {
    open class LoginBaseReq : AthProtoReq() {
        var ctx: String? = null
    }
}
