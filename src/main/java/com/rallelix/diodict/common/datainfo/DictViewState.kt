package com.rallelix.diodict.common.datainfo

// DictViewState  사전 제공 상태 정보.
enum class DictViewState {
    /**
     * Order runs from not purchased through installed to update ready.
     */
    HAVE_NOT_PURCHASE,
    PURCHASED_NOT_INSTALL,
    PURCHASED_INSTALLED,
    INSTALLED_UPDATE_READY
}
