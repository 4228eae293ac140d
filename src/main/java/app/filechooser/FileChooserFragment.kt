/*
 * Serves a WebView file request by opening a system chooser that offers content picking and,
 * optionally, a camera capture. openFileChooser stores the caller's ValueCallback in
 * FileChooserViewModel and checks the camera permissions, asking for any that are missing through
 * EasyPermissions. startChooser then launches the chooser for a result. onActivityResult hands the
 * callback either the picked URI or a media store copy of the captured photo, then clears both the
 * callback and the capture file. Denied permissions or a declined rationale answer the callback
 * with null, so a pending request ends either way.
 */
package app.filechooser

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.core.UrlUtils
import java.io.File
import java.io.IOException
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

class FileChooserFragment : Fragment(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    enum class SelectionSource {
        Camera,
        ImageBrowser
    }

    companion object {
        /**
         * onActivityResult matches the chooser result by this code, while
         * PERMISSIONS_REQUEST_CAMERA marks the permission requests that onRequestPermissionsResult
         * forwards.
         */
        private const val REQUEST_CODE = 2
        private const val KEY_FILE_PROVIDER_AUTHORITY = "KEY_FILE_PROVIDER_AUTHORITY"
        private const val KEY_GENERIC_ERROR_MESSAGE = "KEY_GENERIC_ERROR_MESSAGE"
        private const val KEY_CHOOSER_TITLE = "KEY_CHOOSER_TITLE"
        private const val KEY_APP_SETTINGS_DIALOG_TITLE = "KEY_APP_SETTINGS_DIALOG_TITLE"
        private const val KEY_APP_SETTINGS_DIALOG_RATIONALE = "KEY_APP_SETTINGS_DIALOG_RATIONALE"
        private const val KEY_APP_SETTINGS_DIALOG_POSITIVE_BTN = "KEY_APP_SETTINGS_DIALOG_POSITIVE_BTN"
        private const val KEY_APP_SETTINGS_DIALOG_NEGATIVE_BTN = "KEY_APP_SETTINGS_DIALOG_NEGATIVE_BTN"
        private const val KEY_SELECTION_SOURCES = "KEY_SELECTION_SOURCES"
        private const val PERMISSIONS_REQUEST_CAMERA = 3

        /**
         * All configuration travels in the arguments bundle, so it is restored when the fragment
         * is recreated. The four dialog strings may be null and are passed to AppSettingsDialog
         * unchanged.
         */
        fun newInstance(fileProviderAuthority: String,
                        selectionSources: Set<SelectionSource>,
                        chooserTitle: String,
                        genericErrorMessage: String,
                        dialogTitle: String? = null,
                        dialogRationale: String? = null,
                        dialogPositiveBtn: String? = null,
                        dialogNegativeBtn: String? = null
        ): FileChooserFragment {

            // An empty set throws IllegalArgumentException before any fragment is created.
            require(selectionSources.isNotEmpty())

            return Bundle().apply {
                putString(KEY_FILE_PROVIDER_AUTHORITY, fileProviderAuthority)
                putString(KEY_APP_SETTINGS_DIALOG_TITLE, dialogTitle)
                putString(KEY_APP_SETTINGS_DIALOG_RATIONALE, dialogRationale)
                putString(KEY_APP_SETTINGS_DIALOG_POSITIVE_BTN, dialogPositiveBtn)
                putString(KEY_APP_SETTINGS_DIALOG_NEGATIVE_BTN, dialogNegativeBtn)
                // The set is stored as a Serializable array, and getSelectionSources casts it back
                // to Array<SelectionSource>.
                putSerializable(KEY_SELECTION_SOURCES, selectionSources.toTypedArray())
                putString(KEY_CHOOSER_TITLE, chooserTitle)
                putString(KEY_GENERIC_ERROR_MESSAGE, genericErrorMessage)
            }.let { FileChooserFragment().apply { arguments = it } }
        }
    }

    /**
     * The pending callback and capture file live here rather than in fields, so they outlast
     * recreation of the fragment.
     */
    val chooserModel: FileChooserViewModel by viewModels()

    private fun getSelectionSources() = requireArguments().getSerializable(KEY_SELECTION_SOURCES) as Array<SelectionSource>

    /**
     * Without Camera the list is empty. With Camera, API 29 gives [CAMERA] and API 28 gives
     * [CAMERA, WRITE_EXTERNAL_STORAGE].
     */
    private fun getRequiredPermissions() = mutableListOf<String>().also { permissions ->
        if (getSelectionSources().contains(SelectionSource.Camera)) {
            permissions.add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }.toTypedArray()

    /**
     * Always returns true, whether the chooser opens now or only after a permission request
     * completes.
     */
    fun openFileChooser(filePathCallback: ValueCallback<Array<Uri>>, rationaleText: String): Boolean {

        // A callback left over from an earlier request is answered with null before it is
        // replaced, so its caller is not left waiting.
        chooserModel.filePathCallback?.onReceiveValue(null)
        chooserModel.filePathCallback = filePathCallback

        val permissions = getRequiredPermissions()

        // An empty permission list counts as granted, so an ImageBrowser-only chooser opens at
        // once.
        if (EasyPermissions.hasPermissions(requireContext(), *permissions)) {
            Timber.d("Permissions [${permissions.joinToString()}] have been granted.")
            startChooser()
        } else {
            // Request the permissions that are still missing
            val missingPermissions = permissions.filter { permission ->
                ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            Timber.d("Permissions [${missingPermissions.joinToString()}] not granted... requesting them now")

            // The answer comes back through onRequestPermissionsResult, which passes it to
            // onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, rationaleText, PERMISSIONS_REQUEST_CAMERA, *missingPermissions)
        }

        return true
    }

    /**
     * Each call with Camera selected creates a fresh capture file. The content intent is the
     * chooser's main target, and the camera intent is added as an initial option.
     */
    private fun startChooser() {

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (getSelectionSources().contains(SelectionSource.ImageBrowser)) {
                type = "image/*"
            }
        }

        val extraIntents = ArrayList<Intent>()
        if (getSelectionSources().contains(SelectionSource.Camera)) {

            // Also records the new file in the ViewModel and deletes the one it replaces.
            val cameraFile = createCameraFile()

            // If file creation failed, a toast is shown and the chooser still opens, only without
            // the camera option.
            getCameraCaptureIntentData(cameraFile)?.let { captureData ->
                extraIntents.add(captureData)
            }
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            // The !! relies on newInstance always storing a non-null title.
            putExtra(Intent.EXTRA_TITLE, requireArguments().getString(KEY_CHOOSER_TITLE)!!)
            putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            if (extraIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
            }
        }

        startActivityForResult(chooserIntent, REQUEST_CODE)
    }

    /**
     * Returns null, after showing the generic error toast, when no capture file could be made.
     */
    private fun getCameraCaptureIntentData(cameraFile: File?): Intent? {

        if (cameraFile == null) {

            // Show generic error to user
            Toast.makeText(requireContext(), requireArguments().getString(KEY_GENERIC_ERROR_MESSAGE)!!, Toast.LENGTH_LONG).show()

            return null

        } else {

            // Get a content URI for the camera file
            val cameraOutputUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireArguments().getString(KEY_FILE_PROVIDER_AUTHORITY)!!,
                    cameraFile
            )

            return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {

                // Grant flags cover the intent's data and clipData, so putting the URI in clipData
                // lets the camera app write to it; EXTRA_OUTPUT on its own gets no grant.
                clipData = ClipData.newUri(requireContext().contentResolver, "photo", cameraOutputUri)

                // Give permission to camera application to write to passed in file
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                // Tell android sdk where to write the file
                putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
            }
        }
    }

    /**
     * Files go under cacheDir/cameraCapture with a photo_ prefix and a .jpeg suffix. The
     * ViewModel's earlier file is deleted and replaced even when the new result is null.
     */
    private fun createCameraFile(): File? {

        val cacheDir = File(requireContext().cacheDir, "cameraCapture")
        // The result of mkdirs is ignored; if the directory is missing, createTempFile throws
        // IOException and the method returns null.
        cacheDir.mkdirs()

        var file: File? = null
        try {
            // Get file that will be written to by camera application. It should be cleaned up
            // in caller once a response is received.
            file = File.createTempFile("photo_", ".jpeg", cacheDir)
        } catch (e: IOException) {
            // Fall through and return null so that the caller can tell
            // that no file could be provided.
            Timber.d(e, "Could not create temporary file for camera capture")
        }

        // Any earlier capture file that was not handed on is deleted.
        chooserModel.cameraFile?.delete()
        chooserModel.cameraFile = file

        return file
    }

    /**
     * Copies the captured image into the public media store and returns its Uri.
     * Falls back to a FileProvider Uri of the file when the copy is not possible.
     */
    private fun getPublicImageUri(context: Context, file: File): Uri {
        Timber.i("Copying file $file to public media store..")
        val contentResolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // DATE_MODIFIED is in seconds but lastModified is in milliseconds, so 1700000000123 is
            // stored as 1700000000. DATE_TAKEN keeps the milliseconds.
            put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified())
                // On Q and later, IS_PENDING=1 hides the row from other apps until the copy has
                // finished and the flag is set back to 0 below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        // insert may return null, and the code then goes straight to the fallback.
        var uri: Uri? = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri != null) {
            try {
                UrlUtils.copyFile(contentResolver, file, uri)
            } catch (e: IOException) {
                Timber.w(e, "Could not copy photo file from $file to $uri")
                uri = null
            }
        }

        // A failed insert or copy falls back to a FileProvider URI for the cache file, which is then
        // kept for the caller to read.
        if (uri == null) {
            uri = FileProvider.getUriForFile(context, requireArguments().getString(KEY_FILE_PROVIDER_AUTHORITY)!!, file)
            // Clearing the field stops onActivityResult from deleting the file that the returned
            // URI points at.
            chooserModel.cameraFile = null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
        }

        // Both branches above leave uri non-null here.
        return uri!!
    }

    /**
     * When starting an implicit image capture intent, we provide a content provider URI in a
     * EXTRA_OUTPUT parameter, so that we get the full image in a file.
     * For a generic implicit intent for choosing a file, the Intent result will contain the data URI
     * for the file chosen.
     */
    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?
    ) {
        // Results with any other request code, including the one from the app settings dialog, are
        // ignored.
        if (requestCode == REQUEST_CODE) {

            // A null callback means the request was already answered or the ViewModel was cleared.
            // The state is logged, and a successful pick that can no longer be delivered is
            // reported with a toast.
            if (chooserModel.filePathCallback == null) {
                Timber.d(ChooserDataClearedException(chooserModel.filePathCallback == null, chooserModel.cameraFile == null))
                if (resultCode == RESULT_OK) {
                    Toast.makeText(requireContext(), requireArguments().getString(KEY_GENERIC_ERROR_MESSAGE)!!, Toast.LENGTH_LONG).show()
                }
            } else {

                var results: Array<Uri>? = null

                if (resultCode == RESULT_OK) {
                    // A picked file comes back as the data string. A camera capture that used
                    // EXTRA_OUTPUT returns no data URI, so the stored capture file is used
                    // instead.
                    if (data?.dataString != null) {
                        results = arrayOf(Uri.parse(data.dataString))
                    } else {
                        // Get public accessible Uri for the captured image
                        results = arrayOf(getPublicImageUri(requireContext(), chooserModel.cameraFile!!))
                    }
                }
                // On cancel, results stays null, which tells the caller that nothing was chosen.
                chooserModel.filePathCallback!!.onReceiveValue(results)
                // Cleared so that later events cannot answer the same request a second time.
                chooserModel.filePathCallback = null
            }

            // The temporary capture file is removed, unless its own URI was handed on.
            chooserModel.cameraFile?.delete()
            chooserModel.cameraFile = null
        }
    }

    /**
     * Nothing is done here; EasyPermissions goes on to show the system permission prompt.
     */
    override fun onRationaleAccepted(requestCode: Int) {}

    /**
     * Declining the rationale ends the request in the same way a denial does.
     */
    override fun onRationaleDenied(requestCode: Int) {
        chooserModel.filePathCallback?.onReceiveValue(null)
        chooserModel.filePathCallback = null
        chooserModel.cameraFile?.delete()
        chooserModel.cameraFile = null
    }

    /**
     * EasyPermissions can report a partial grant, in which case onPermissionsDenied is also
     * called. The chooser starts only when every required permission is held.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Timber.d("onPermissionsGranted permissions=[${perms.joinToString()}]")
        if (EasyPermissions.hasPermissions(
                        requireContext(),
                        *getRequiredPermissions()
                )
        ) {
            startChooser()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Timber.d("onPermissionsDenied permissions=[${perms.joinToString()}]")

        // The request is answered with null on any denial, whether or not the settings dialog
        // follows.
        chooserModel.filePathCallback?.onReceiveValue(null)
        chooserModel.filePathCallback = null

        // Go to app settings
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            val dialogRationale = requireArguments().getString(KEY_APP_SETTINGS_DIALOG_RATIONALE)
            val dialogTitle = requireArguments().getString(KEY_APP_SETTINGS_DIALOG_TITLE)
            val dialogPositiveBtn = requireArguments().getString(KEY_APP_SETTINGS_DIALOG_POSITIVE_BTN)
            val dialogNegativeBtn = requireArguments().getString(KEY_APP_SETTINGS_DIALOG_NEGATIVE_BTN)

            AppSettingsDialog.Builder(this)
                    .setRationale(dialogRationale)
                    .setTitle(dialogTitle)
                    .setPositiveButton(dialogPositiveBtn)
                    .setNegativeButton(dialogNegativeBtn)
                    .setRequestCode(1)
                    .build()
                    .show()
        }
    }

    /**
     * Only results for this fragment's permission code reach EasyPermissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        }
    }

}
