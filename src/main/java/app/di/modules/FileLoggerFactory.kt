package app.di.modules

import android.content.Context
import logging.file.core.FileLogger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Registered for each file logger module. It replaces whatever FileLogger is held in the static field
 * FileLogger.current.
 */
internal class FileLoggerFactory(private val owner: NamedServiceDefinition) : Function2<Scope, DefinitionParameters, FileLogger> {
    override fun invoke(scope: Scope, params: DefinitionParameters): FileLogger {
        val context = scope.get<Context>(Context::class, null, null)
        val name = owner.name

        // Locking on the class keeps two resolutions from stopping the same previous instance at
        // once.
        synchronized(FileLogger::class.java) {
            val previous = FileLogger.current
            if (previous != null) {

                val worker = previous.writer
                System.currentTimeMillis()
                // Wait until the previous instance's queue is drained, then stop its worker thread
                while (!worker.queue.isEmpty()) {
                }
                val thread = worker.thread
                thread.interrupt()
                worker.started = false
            }
            // The new instance is stored inside the lock, so the next call finds it and stops it.
            return FileLogger(context, name).also { FileLogger.current = it }
        }
    }
}
