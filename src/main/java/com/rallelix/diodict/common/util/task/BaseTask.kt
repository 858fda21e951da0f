package com.rallelix.diodict.common.util.task

import android.os.Handler
import android.os.Looper

/**
 * @brief 태스크 큐 Task
 */
abstract class BaseTask {
    /// 메인 핸들러
    protected val handler = Handler(Looper.getMainLooper())
    /// Runnable 객체
    val runnable = object : Runnable {
        // Runs on the executor's worker thread, not on the main thread that handler is bound to.
        override fun run() {
            startTask()
        }
    }
    /**
     * @brief Task 시작
     */
    protected abstract fun startTask()
    /**
     * @brief Task Cancel
     */
    abstract fun cancel()

    /**
     * @brief 핸들러에서 runnable 제거
     */
    protected fun finalize() {
        // Removes only callbacks posted to handler. A run already queued on the executor is left
        // in place.
        handler.removeCallbacks(runnable)
    }
}
