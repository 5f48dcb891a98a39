package com.galnotro.maa.data

import com.galnotro.maa.common.print
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Callers run background work through execute or executeDelta; stop() cancels work still pending.
 */
abstract class BaseAppDataLoader {
    // Scope built on GlobalScope's (empty) coroutine context; stop() cancels the jobs launched in it.
    val scope = CoroutineScope(GlobalScope.coroutineContext)

    fun execute(call: Call) {
        // Runs the execute handler on the default dispatcher, then the post-execute handler on the main thread.
        // If the execute handler throws, the error is printed and the post-execute handler is skipped.
        scope.launch(Dispatchers.Default) {
            try {
                call.executeHandler()
                // Launched as a child of the background coroutine, so stop() also cancels a
                // post-execute handler still waiting for the main thread.
                launch(Dispatchers.Main) {
                    call.postExecuteHandler()
                }
            } catch (ex: Exception) {
                print(ex)
            }
        }
    }

    fun executeDelta(call: Call) {
        // Runs the delta handler on the default dispatcher, then always runs the post-execute handler on the main thread.
        scope.launch(Dispatchers.Default) {
            try {
                call.executeDeltaHandler()
            } catch (ex: Exception) {
                print(ex)
            }

            // Runs even when the delta handler threw, unlike execute().
            launch(Dispatchers.Main) {
                call.postExecuteHandler()
            }
        }
    }

    open fun stop() {
        // Cancels only the children, not the scope's own Job, so later execute calls still launch.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * flag is copied into the mutable property; the three handlers are fixed.
     */
    open class Call(flag: Long, executeHandler: () -> Unit, executeDeltaHandler: () -> Unit, postExecuteHandler: () -> Unit) {
        // A call object passed to the loader that holds a flag identifying the task and three unit functions:
        // the full and delta operations run in the background, and the post-execute handler run on the main thread.

        var flag = 0L
        val executeHandler: () -> Unit
        val executeDeltaHandler: () -> Unit
        val postExecuteHandler: () -> Unit

        init {
            this.flag = flag
            this.executeHandler = executeHandler
            this.executeDeltaHandler = executeDeltaHandler
            this.postExecuteHandler = postExecuteHandler
        }
    }
}
