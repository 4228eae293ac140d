/*
 * Describes which chooser state was missing when a result arrived, using flags in its message.
 */
package app.filechooser

class ChooserDataClearedException(isCallbackNull: Boolean, isFileNull: Boolean): Throwable(
        "File chooser data was cleared isCallbackNull=$isCallbackNull isFileNull=$isFileNull"
)
