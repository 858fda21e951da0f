/*
 * Bit masks that choose which entry fields a search covers, plus size limits for searching.
 */
package com.rallelix.diodict.engine

// 검색 모드 정의

const val DSP_NONE_MASK = 0x0000
const val DSP_MEANING_MASK = 0x0001
const val DSP_IDIOM_MASK = 0x0002
const val DSP_EXAMPLE_MASK = 0x0004
const val DSP_ETC_MASK = 0x0008
const val DSP_KEYWORD_MASK = 0x0010
const val DSP_PRONOUNCE_MASK = 0x0020
const val DSP_FREQUENCY_MASK = 0x0040
/**
 * Union of all seven bits, 0x01 to 0x40, giving 0x7F. The meaning group below is 0x0F and the key
 * group is 0x70.
 */
const val DSP_ALL_MASK = 0x007F

const val DSP_MEANFIELD_ALL_MASK = DSP_MEANING_MASK or DSP_IDIOM_MASK or DSP_EXAMPLE_MASK or DSP_ETC_MASK
const val DSP_KEYFIELD_ALL_MASK = DSP_KEYWORD_MASK or DSP_PRONOUNCE_MASK or DSP_FREQUENCY_MASK

// 검색 관련 상수 정의
const val PREVIEW_STR_LENGTH = 500
const val MEANING_BUFFER_MAX_SIZE = 1024 * 1024 // 1048576
const val MAX_KEYWORD_LENGTH = 127
const val MAX_SEARCH_RESULT_COUNT = 50
