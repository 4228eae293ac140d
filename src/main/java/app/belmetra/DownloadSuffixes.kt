/*
 * URL endings that send a visited link to the file viewer.
 */
package app.belmetra

object DownloadSuffixes {
    val downloadSuffixes = arrayOf(
            ".pdf",
            "/file?download=true",
            "/image?download=true"
    )
}
