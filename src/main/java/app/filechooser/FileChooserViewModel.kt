/*
 * Holds FileChooserFragment's pending callback and capture file. When cleared, it answers the
 * callback with null and deletes the file.
 */
package app.filechooser

import android.net.Uri
import android.webkit.ValueCallback
import androidx.lifecycle.ViewModel
import java.io.File

class FileChooserViewModel : ViewModel() {

    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var cameraFile: File? = null

    override fun onCleared() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        cameraFile?.delete()
        cameraFile = null
    }
}
