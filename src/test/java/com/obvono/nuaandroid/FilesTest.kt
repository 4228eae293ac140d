/*
 * Drives the app's file paths through Robolectric: the page's file input and its chooser, the
 * camera capture behind a permission prompt, and documents saved through the DownloadManager. Each
 * test builds a real activity, reaches its WebView's clients through the WebView shadow, and calls
 * the callbacks a WebView would call. It then checks the intents started, the answers handed back
 * to the page, and the download requests queued. Answers to the page's file callback collect in
 * picked in call order, so later chooser rounds in one test are read by index.
 */
package com.obvono.nuaandroid

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.belmetra.HostedAppActivity
import app.location.MenuItem
import app.location.MenuItemSession
import app.session.HostedSessionRegistry
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.common.FileViewActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import java.io.File

class FilesTest : AppTest() {
    private val docUrl get() = site.baseUrl() + "letters/7/show_document"
    /**
     * One entry per answer the page's file callback receives; a null entry means the chooser was
     * cancelled or the camera permission was refused.
     */
    private val picked = mutableListOf<Array<Uri>?>()
    /**
     * Read through the system service on each access, so requests queued by any activity in the
     * test are seen.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /** The page's file input asks its WebView's chrome client for files. */
    private fun chooseFile(web: WebView) = shadowOf(web).webChromeClient.onShowFileChooser(web, { picked += it }, FileInput)

    /**
     * The parameters a page's single-image input sends: open one file, images only, no capture
     * asked for by the page.
     */
    private object FileInput : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Opens the file screen with the URL it shows in the url extra; the document link is the
     * default.
     */
    private fun fileView(url: String = docUrl) = Robolectric.buildActivity(
        FileViewActivity::class.java, Intent(app, FileViewActivity::class.java).putExtra("url", url)).setup().get()

    /**
     * Covers an image picked, a chooser cancelled, and an activity recreated while a chooser
     * fragment exists.
     */
    @Test
    fun pageFileInputGetsThePickedImageOrNothingOnCancel() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // True means the app has taken the callback and will answer it itself, which is why picked
        // only fills after a result arrives.
        assertTrue(chooseFile(main.webView))
        // The chooser is started for a result, so the answer is fed back by passing this same
        // intent to receiveResult.
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", content.action to content.type)
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) // no camera here
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/5")))
        assertEquals("content://media/images/5", picked.single()!!.single().toString())

        chooseFile(main.webView)
        // A cancel carries no data, and the page must still be answered, with null, or its input
        // would wait for good.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
        // After recreation exactly one fragment carries the chooser tag, so the restored fragment
        // is not added a second time.
        assertEquals(1, screen.recreate().get().supportFragmentManager.fragments.count { it.tag == "WEB_CHOOSER_FRAGMENT_TAG" })
    }

    @Test
    fun cameraIsAskedForThenCapturesIntoAFileThatIsHandedOnAndRemoved() {
        // The hosted item is registered before the hosted screen is built for its URL, so the
        // screen can find its session.
        val item = """{"type": "link", "title": "Records", "url": "https://records.example.org/", "handle_id": "records"}"""
        HostedSessionRegistry.getInstance().sessions.add(MenuItemSession(MenuItem(JSONObject(item)), app))
        val hosted = Robolectric.buildActivity(HostedAppActivity::class.java,
            Intent(app, HostedAppActivity::class.java).putExtra("intentUrl", "https://records.example.org/")).setup().get()
        // Checks that only the camera permission was asked for, then delivers the given result
        // under the request code the activity used.
        val answer = { result: Int ->
            val request = shadowOf(hosted).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
            hosted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }

        chooseFile(hosted.webView)
        // The shadow's grant state is made to match the answer given, so any later permission
        // check also sees it refused.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        answer(PackageManager.PERMISSION_DENIED) // and not to be asked again
        // On refusal the page gets null at once instead of a chooser.
        assertNull(picked.single())
        // The settings prompt from EasyPermissions is started, since the user asked not to be
        // asked again.
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        chooseFile(hosted.webView)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        answer(PackageManager.PERMISSION_GRANTED)
        val chooser = shadowOf(hosted).nextStartedActivityForResult.intent
        // The camera is offered as the chooser's only extra choice, once the permission is held.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The photo is written through a URI whose authority is the app's package name, that is,
        // one of the app's own providers.
        assertEquals(app.packageName, capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // Exactly one capture file exists in cacheDir/cameraCapture before the result; writing
        // into it plays the camera's part.
        val photo = File(app.cacheDir, "cameraCapture").listFiles()!!.single()
        photo.writeText("jpeg")
        // A camera result has no data, so the app falls back on its own capture file.
        shadowOf(hosted).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(MediaStore.AUTHORITY, picked[1]!!.single().authority) // copied into the media store
        assertFalse(photo.exists())

        // with no media store entry the capture is handed on as itself, so it stays
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, RefusingMediaStore())
        // The permission is still granted, so the chooser starts at once with no new prompt.
        chooseFile(hosted.webView)
        val retry = shadowOf(hosted).nextStartedActivityForResult.intent
        // A new capture file, since the first one was removed after its copy was made.
        val kept = File(app.cacheDir, "cameraCapture").listFiles()!!.single()
        shadowOf(hosted).receiveResult(retry, Activity.RESULT_OK, null)
        // The page gets the app's own URI for the capture, since the media store gave back no
        // entry.
        assertEquals(app.packageName, picked[2]!!.single().authority)
        assertTrue(kept.exists())
    }

    /**
     * A media store that accepts nothing: insert returns null and query returns no cursor, so no
     * copy can be made.
     */
    private class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun documentLinkOpensTheFileScreenWhichSavesIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // True means the app handles the document link itself rather than letting the WebView load
        // it.
        assertTrue(shadowOf(main.webView).webViewClient.shouldOverrideUrlLoading(main.webView, docUrl))
        // The file screen is only started once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(FileViewActivity::class.java.name, open.component!!.className)

        val files = Robolectric.buildActivity(FileViewActivity::class.java, open).setup().get()
        assertEquals(docUrl, shadowOf(files.webView).lastLoadedUrl)
        // A page start shows the progress bar, and the page finishing hides it again.
        shadowOf(files.webView).webViewClient.onPageStarted(files.webView, docUrl, null)
        assertEquals(View.VISIBLE, files.progressBar.visibility)
        files.webView.finishPage()
        assertEquals(View.GONE, files.progressBar.visibility)

        // The cookie is set after the page loaded, and the save request still carries it, so
        // cookies are read when Save is clicked.
        CookieManager.getInstance().setCookie(docUrl, "sid=abc")
        files.saveButton.performClick()
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(docUrl, request.uri.toString())
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second == "sid=abc" })
        // With no name from the server, the saved file is named from a fixed prefix and digits.
        assertTrue(request.destination.lastPathSegment!!.matches(Regex("production-\\d+")))

        // The completion broadcast brings up the toast for a file with no name and closes the
        // screen.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.document_download_no_name_complete), ShadowToast.getTextOfLatestToast())
        assertTrue(files.isFinishing)
    }

    @Test
    fun downloadThePageStartsIsSavedUnderItsOwnName() {
        val files = fileView()
        // A download the page starts takes its file name from the Content-Disposition header, its
        // type from the MIME argument, and passes on the page's user agent.
        shadowOf(files.webView).downloadListener.onDownloadStart(
            site.baseUrl() + "files/9", "Agent/1", "attachment; filename=\"letter.pdf\"", "application/pdf", 10)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("letter.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        assertEquals("letter.pdf", request.destination.lastPathSegment)
    }

    /**
     * A granted storage answer queues the download, a refused one opens the settings prompt and
     * closes the screen, and the Up button closes it too.
     */
    @Test
    fun storagePermissionAnswerDownloadsOrShowsSettingsAndHomeCloses() {
        val write = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val granted = fileView()
        // The request code must be the activity's own, or the answer would not reach the download
        // path.
        granted.onRequestPermissionsResult(FileViewActivity.PERMISSION_REQUEST_CODE, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, downloads.requestCount)

        val refused = fileView()
        refused.onRequestPermissionsResult(FileViewActivity.PERMISSION_REQUEST_CODE, write, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(refused.isFinishing)

        val home = fileView()
        shadowOf(home).clickMenuItem(android.R.id.home)
        assertTrue(home.isFinishing)
    }
}
