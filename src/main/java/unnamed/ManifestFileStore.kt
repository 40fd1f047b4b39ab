/*
 * Saves and loads records as one file through AtomicFile, with the RecordCodec turning lists of
 * value maps into bytes and back. Save and load are synchronized on the store instance, so they do
 * not interleave on it. Errors are logged through LoggerHolder rather than thrown. A failed read
 * therefore yields an empty list, and a failed write leaves the previously finished file in place.
 */
package unnamed

import android.support.v4.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * File-based [RecordStore] that writes records through a [RecordCodec].
 */
class ManifestFileStore(
        fileDirectory: File,
        fileName: String,
        private val recordFactory: (id: Int) -> Record,
        private val converter: RecordCodec
) : RecordStore {

    private val file = AtomicFile(File(fileDirectory, fileName))

    override
    @Synchronized
    fun save(records: Collection<Record>) {
        val dataList = records.map { record -> record.getValues(false) }
        val stream: FileOutputStream = try {
            file.startWrite()
        } catch (e: Exception) {
            LoggerHolder.logger?.logError(e, TAG, "Failed to open output file")
            return
        }
        try {
            converter.writeTo(dataList, stream)
        } catch (e: Exception) {
            LoggerHolder.logger?.logError(e, TAG, "Failed to write manifest to file")
            // failWrite discards the partial output, so the last finished file stays readable.
            // finishWrite below is reached only when writeTo succeeded.
            file.failWrite(stream)
            return
        }
        file.finishWrite(stream)
    }

    override
    @Synchronized
    fun load(): Collection<Record> {
        try {
            val bytes = file.readFully()
            if (bytes.isEmpty()) {
                // Nothing stored, return empty
                return emptyList()
            }
            val dataInfoList = converter.decode(bytes)
            return dataInfoList.mapNotNull { dataMap ->
                val typeId = (dataMap[4L] as Number).toInt()
                try {
                    val record = recordFactory(typeId)
                    record.applyValues(dataMap)
                    record
                } catch (e: IllegalArgumentException) {
                    LoggerHolder.logger?.logError(e, TAG, "Unknown record type $typeId")
                    null
                }
            }
        } catch (e: Exception) {
            LoggerHolder.logger?.logError(e, TAG, "Failed to read manifest file")
            return emptyList()
        }
    }

    companion object {
        private val TAG = "AtomicFileDiskIO"
    }
}
