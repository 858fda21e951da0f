/*
 * Carries one search hit with an optional preview text and pronunciation, plus flags saying
 * whether its TTS and favorite buttons are enabled.
 */
package com.rallelix.diodict.five.model

import com.rallelix.diodict.common.define.powersearch.DBType

data class SearchResultWithPreviewItem(
    override val dbType: DBType,
    override val keyword: String = "",
    override val suid: Int = -1,
    val preview: CharSequence? = null,
    val pron: String? = null,
    val availTTSBtn: Boolean = true,  // TTS 버튼이 활성화된 경우
    val availFavoriteBtn: Boolean = true // 즐겨찾기 버튼이 활성화된 경우
) : SearchResult(dbType, keyword, suid)
