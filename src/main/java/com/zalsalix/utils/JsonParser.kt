package com.zalsalix.utils

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class JsonParser {

    /**
     * Sends every entry of params form-urlencoded with the given method and returns the reply
     * parsed as JSON. Any failure (network, HTTP error, unparsable reply) gives null.
     */
    fun makeHttpRequest(url: String, method: String, params: Map<String, Any>): JSONObject? {
        return try {
            // An empty map gives an empty body. Key and value are encoded separately, so '&' or
            // '=' inside them cannot split a pair.
            val body = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // An HTTP error status makes inputStream throw, so such replies end in the catch and
            // give null.
            val reply = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            JSONObject(reply)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
