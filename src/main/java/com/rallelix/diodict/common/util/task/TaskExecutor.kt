/*
 * Runs BaseTask work one item at a time on a single background thread, shared through a lazily
 * created singleton. Submitting a task cancels the previously submitted one and records the new
 * one as current. Only the latest task is tracked for cancellation. closeExecutor cancels it,
 * shuts the pool down and clears the singleton, so the next instance access builds a new executor.
 */
package com.rallelix.diodict.common.util.task

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * @brief 태스크 큐 매니저 클래스
 */
class TaskExecutor {
    /// Executor
    private var executor: ExecutorService? = null
    /**
     * One core and max thread with an unbounded queue: runnables execute strictly in submission
     * order, one at a time.
     */
    init {
        if (executor == null) {
            executor = ThreadPoolExecutor(
                1,
                1,
                0,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue()
            )
        }
    }
    /// 현재 수행중인 Task
    private var currentTask: BaseTask? = null

    /**
     * @brief 실행중인 모든 태스크 cancel
     */
    fun cancelAllTask() {
        if (currentTask != null) {
            currentTask?.cancel()
            currentTask = null
        }
    }

    /**
     * @brief 태스크 수행
     * @param task 신규 수행 태스크
     */
    fun execute(task: BaseTask) {
        // After closeExecutor has nulled executor, a held reference to the old instance silently
        // ignores new tasks.
        executor?.also {
            // The earlier runnable stays in the queue; only that task's cancel() affects what it
            // does.
            if (currentTask != null) {
                currentTask?.cancel()
            }
            currentTask = task
            it.execute(task.runnable)
        }
    }

    companion object {
        /// Singleton Instance
        private var mInstance: TaskExecutor? = null
        /**
         * @brief instance 생성
         * @return TaskExecutor Instance
         */
        val instance: TaskExecutor
            get() {
                if (mInstance == null) {
                    // Double-checked locking makes concurrent first calls create just one
                    // instance.
                    synchronized(TaskExecutor::class.java) {
                        if (mInstance == null) {
                            mInstance = TaskExecutor()
                        }
                    }
                }

                return mInstance ?: throw NullPointerException()
            }

        /**
         * @brief 실행중인 모든 태스크 Close
         */
        fun closeExecutor() {
            // shutdownNow interrupts the worker thread and discards runnables that have not
            // started.
            mInstance?.let {
                it.cancelAllTask()
                it.executor?.let { executor ->
                    executor.shutdownNow()
                }
            }

            mInstance?.executor = null
            mInstance = null
        }
    }
}
