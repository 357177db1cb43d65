// Stand-in for the ACRCloud recognition SDK (not served; recognition is a remote service that is
// not rebuilt here): it answers from the file's own ID3v1 tag, else with "No result".
package com.acrcloud.utils

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.RandomAccessFile

class ACRCloudRecognizer(private val config: Map<String, Any>) {

    /**
     * Unlike the ACRCloud SDK, this stub ignores startSeconds and the config it is given.
     */
    fun recognizeByFile(path: String, startSeconds: Int): String {
        val tag = ByteArray(128)
        RandomAccessFile(path, "r").use { file ->
            if (file.length() >= tag.size) {
                file.seek(file.length() - tag.size)
                file.readFully(tag)
            }
        }
        fun field(offset: Int, length: Int) = String(tag, offset, length, Charsets.ISO_8859_1).trimEnd('\u0000', ' ')
        if (field(0, 3) != "TAG")
            return """{"status":{"msg":"No result","code":1001}}"""
        val music = mapOf("title" to field(3, 30), "artists" to listOf(mapOf("name" to field(33, 30))),
                "album" to mapOf("name" to field(63, 30)))
        return ObjectMapper().writeValueAsString(mapOf("status" to mapOf("msg" to "Success", "code" to 0),
                "metadata" to mapOf("music" to listOf(music))))
    }
}
