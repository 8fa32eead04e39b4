/*
 * Turns events into newline-separated single-line JSON for upload, numbering them in sequence and
 * capping each batch by count and size. The batch method calls the single-event serializer per
 * event, records uploaded ids in the caller's list and returns the text with the next sequence
 * number.
 */
package unified.vpn.sdk

import com.google.gson.Gson

class EventsSerializer(private val gson: Gson) {

    fun serialize(event: JsonEvent): String {
        // Strip escaped and raw line breaks and tabs so each event stays on one line
        return gson.toJson(event).let {
            it.replace("\\\\t", "")
                .replace("\\\\r", "")
                .replace("\\\\n", "")
                .replace("\\t", "")
                .replace("\\r", "")
                .replace("\\n", "")
        }.replace("[\r\n\t]".toRegex(), "")
    }

    fun serialize(
        startReq: Int,
        eventList: MutableList<JsonEvent>,
        uploadIds: MutableList<String>
    ): SerializeResult {
        val stringBuilder = StringBuilder(MAX_UPLOAD_LENGTH)
        var iteration = 0
        var seq = startReq

        for (event in eventList) {
            // Limits are checked before appending, so up to 101 events fit and the last one may
            // push the text past MAX_UPLOAD_LENGTH.
            if (iteration > MAX_UPLOAD_COUNT || stringBuilder.length > MAX_UPLOAD_LENGTH) {
                break
            }

            // Writes the number into the caller's event, changing it in place.
            event.properties["seq_no"] = seq

            stringBuilder
                .append(serialize(event))
                .append("\n")

            iteration += 1
            seq += 1
            uploadIds.add(event.id)
        }
        val data = stringBuilder.toString()
        // seq is the next unused number: startReq 5 with three events gives seq_no 5, 6, 7 and
        // returns 8.
        return SerializeResult(data, seq)
    }

    class SerializeResult(val data: String, val seq: Int) {
        override fun toString(): String {
            return "SerializeResult{" +
                    "data='" + data + '\'' +
                    ", seq=" + seq +
                    '}'
        }
    }

    companion object {
        private const val MAX_UPLOAD_COUNT = 100
        private const val MAX_UPLOAD_LENGTH = 3 * 1024 * 1024
    }
}
