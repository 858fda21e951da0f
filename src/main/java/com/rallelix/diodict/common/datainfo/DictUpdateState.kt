package com.rallelix.diodict.common.datainfo

// DictUpdateState  사전 업데이트 상태 정보.
enum class DictUpdateState(val updatable: Int) {
    /**
     * updatable mirrors DictionaryEntry.mIsUpdatable: 0 means no update, 1 means update.
     */
    NO_NEED_UPDATED(0),
    NEED_UPDATE(1)
}
