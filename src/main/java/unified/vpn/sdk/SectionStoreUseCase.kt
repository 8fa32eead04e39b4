package unified.vpn.sdk

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores section payloads either as text or as files inside a fixed directory.
 */
class SectionStoreUseCase(
    private val root: File,
) {

    private suspend fun saveToFile(section: String, version: String, stream: InputStream): String =
        withContext(Dispatchers.IO) {
            // The name joins section and version with an underscore, so saving the same pair again
            // overwrites the earlier file.
            val file = File(root, "${section}_$version")
            // The output stream is opened before input is read, so a failed copy can leave a
            // partial file behind.
            FileOutputStream(file).use { out ->
                stream.use { inputStream ->
                    inputStream.copyTo(out)
                }
            }
            // The absolute path is returned so callers can reopen the file without knowing root.
            file.absolutePath
        }

    /**
     * Stores section payload and returns its source or reference.
     *
     * Text payloads are returned as the source string.
     *
     * File payloads are copied to disk and the absolute file path is returned.
     *
     * @param section section name.
     * @param version loaded section version.
     * @param file whether payload must be stored as a file.
     * @param stream source payload stream.
     * @return section source or section file path.
     */
    suspend fun store(
        section: String,
        version: String,
        file: Boolean,
        stream: InputStream
    ): String = withContext(Dispatchers.IO) {
        if (file) {
            saveToFile(section, version, stream)
        } else {
            // The stream is closed after reading on both branches, so callers must not reuse it.
            stream.use { args ->
                args.bufferedReader().readText()
            }
        }
    }
}
