package com.rallelix.diodict.common.util

// 값과 열거형 상수의 매핑으로 값에 해당하는 열거형 상수를 찾는다.
abstract class EnumConverter<in V, E: Enum<E>>(private val valueMap: Map<V, E>) {
    fun fromValue(value: V): E? {
        return valueMap[value]
    }

    /**
     * A null value or a value with no mapping both give the default.
     */
    fun fromValue(value: V?, default: E): E {
        return valueMap[value] ?: default
    }
}
