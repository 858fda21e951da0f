package com.rallelix.diodict.common.datainfo

// DictCheckState  사전 검정 상테 정보.
enum class DictCheckState {
    /**
     * Ordinal order matters if states are stored or compared.
     */
    UNCHECKED,
    CHECKED
}
