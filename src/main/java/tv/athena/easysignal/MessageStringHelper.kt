/*
 * Maps a numeric message id to a readable callback name. Ids without an entry fall back to their
 * decimal digits, so the result is never empty and never null.
 */
package tv.athena.easysignal

/**
 *
 * Desc: EasySignal MessageId 映射器
 *
 */
object MessageStringHelper {

    /**
     * For example, 20003 gives "onText", while an unmapped id such as 4 gives "4" and a negative
     * id such as -1 gives "-1".
     */
    fun getMessageStr(messageId: Int): String {
        // The ids are not contiguous: 1 and 4 have no entry, and neither do gaps such as 20004 to
        // 20005 or 20019 to 20029, so those ids take the else branch.
        return when (messageId) {
            2 -> "onSubscribeRes"
            3 -> "onChannelState"
            5 -> "onOperateRes"
            6 -> "onBulliteServiceRes"
            7 -> "onBulliteUpdateBrocast"
            8 -> "onBroadcastTextByServiceRes"
            9 -> "onBroadcastTextByServiceBroadcast"
            10 -> "onGetMobileUserInfoRes"
            11 -> "onQueryBaiduUInfoRes"
            10015 -> "onIMUInfo"
            20001 -> "onJoin"
            20002 -> "onUpdateMaixu"
            20003 -> "onText"
            20006 -> "onLineStat"
            20011 -> "onChInfo"
            20012 -> "onUInfo"
            20013 -> "onUInfoPage"
            20014 -> "onTuoRen"
            20015 -> "onSubChInfo"
            20016 -> "onKickoff"
            20017 -> "onMultiKick"
            20018 -> "onMultiKickNtf"
            20030 -> "onTextChatSvcResultRes"
            20032 -> "onUserInfoChanged"
            20035 -> "onChannelInfo"
            20036 -> "onChannelInfoPaging"
            20039 -> "onChangeFolder"
            20040 -> "onUserChatCtrl"
            20041 -> "onDisableVoiceText"
            20042 -> "onSetChannelText"
            20043 -> "onSetUserSpeakable"
            20044 -> "onUpdateChanelMember"
            20045 -> "onChannelRolers"
            20046 -> "onOneChat"
            20047 -> "onOneChatAuth"
            20048 -> "onAdminList"
            20049 -> "onUpdateChInfoFail"
            20050 -> "onKickToSubChannel"
            20051 -> "onKickOffChannel"
            20052 -> "onRequestOperRes"
            20053 -> "onRecvImg"
            20054 -> "onPushOnlineUser"
            20055 -> "onAddSubChannel"
            20056 -> "onRemoveSubChannel"
            20057 -> "onPushChannelAdmin"
            20058 -> "onSubChAdminList"
            20059 -> "onSubChDisableInfo"
            20060 -> "onGetUserPermRes"
            20061 -> "onUpdateUserPerm"
            20062 -> "onCommonAuthUnicast"
            20063 -> "onSetKeyActive"
            20064 -> "onSetRoomKeyActive"
            20065 -> "onPushSubChannelUser"
            20066 -> "onBroApplyGuild"
            20067 -> "onHistoryTextChatRes"
            20068 -> "onRawProtoPacket"
            30004 -> "onTimeout"
            else -> return messageId.toString()
        }
    }

}
