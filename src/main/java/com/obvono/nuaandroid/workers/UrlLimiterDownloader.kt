/*
 * Downloads a remote text document in a background WorkManager job and keeps it in a local file
 * for the URL limiter. doWork fetches the URL from its input data with Volley, then writes the
 * body to allowed_urls.json or deletes that file if the request fails. Afterwards it reassigns the
 * limiter's config from loadUserConfig on the main thread. enqueueDownload is the entry point: it
 * packs the URL into input data and schedules one unique network-bound job.
 */
package com.obvono.nuaandroid.workers

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.di.modules.DispatcherQualifier
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvono.nuaandroid.services.UrlLimiter
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import timber.log.Timber

class UrlLimiterDownloader(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params), KoinComponent {

    /**
     * The IO dispatcher is looked up by the DispatcherQualifier name, while the main dispatcher is
     * resolved by type alone.
     */
    private val ioDispatcher: CoroutineDispatcher by inject(named<DispatcherQualifier>())
    private val mainDispatcher: MainCoroutineDispatcher by inject()
    private val requestQueue: RequestQueue by inject()
    private val urlLimiter: UrlLimiter by inject()

    override suspend fun doWork(): Result {

        // A missing URL fails the job before any request, so the stored file is left untouched.
        val urlToRemoteConfig =
            inputData.getString(UrlLimiterDownloader.KEY_URL) ?: return Result.failure()
        val allowedUrlFile = File(
            urlLimiter.context.filesDir,
            "allowed_urls.json"
        )

        // suspendCoroutine turns Volley's callbacks into a suspending value, so the file write or
        // delete happens on the IO dispatcher only after a listener fires.
        withContext(ioDispatcher) {

            // A failed request resumes with null, which removes the stored list
            suspendCoroutine<String?> { continuation ->
                val request = StringRequest(
                    Request.Method.GET,
                    urlToRemoteConfig,
                    Response.Listener<String> { continuation.resume(it) },
                    Response.ErrorListener { continuation.resume(null) }
                )

                requestQueue.add(request)
            }?.let {
                allowedUrlFile.writeText(it)
            } ?: run {
                allowedUrlFile.delete()
            }
        }

        // The config is reassigned only after the IO block has finished writing or deleting the
        // file.
        withContext(mainDispatcher) {
            urlLimiter.config = urlLimiter.loadUserConfig()
        }

        // The job reports success even when the download failed, so WorkManager does not retry it.
        return Result.success()
    }

    companion object {
        /**
         * The same key is written by enqueueDownload and read back in doWork.
         */
        private const val KEY_URL = "REMOTE_URL"

        fun enqueueDownload(
            lifecycleOwner: LifecycleOwner,
            remoteUrl: String,
            workManager: WorkManager
        ) {
            val constraints = Constraints.Builder().apply {
                setRequiredNetworkType(NetworkType.CONNECTED)
            }.build()

            val inputData = Data.Builder()
                .putString(KEY_URL, remoteUrl)
                .build()

            val downloadRequests = OneTimeWorkRequest.Builder(UrlLimiterDownloader::class.java)
                .apply { setConstraints(constraints); setInputData(inputData) }
                .build()

            // The class simple name is the unique work name, so REPLACE cancels any earlier job of
            // that name. The state observer is bound to lifecycleOwner, and only a FAILURE state
            // is logged.
            workManager
                .enqueueUniqueWork(
                    UrlLimiterDownloader::class.java.simpleName,
                    ExistingWorkPolicy.REPLACE,
                    downloadRequests
                )
                .state
                .observe(lifecycleOwner, Observer { value ->
                    if (value is Operation.State.FAILURE) {
                        val error = value.throwable

                        Timber.d(error, "Could not schedule UrlLimiterDownloader")

                    }
                })
        }
    }
}
