/*
 * Decodes a Base64 string as a whole into JSON and checks a "token" field in that JSON.
 */
package com.milavio.utils

import android.util.Base64
import android.util.Log
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class JwtUtils {
    companion object {

        private val tag = "JwtUtils"

        /**
         * The whole input is decoded at once, not split on dots; decoding or JSON errors are
         * logged and give null, as does empty decoded data.
         */
        fun parseJwt(tokenBase64: String?): JSONObject? {
            var result: JSONObject? = null
            try {
                val decoded =
                    Base64.decode(tokenBase64?.toByteArray(Charset.forName("UTF-8")),
                        Base64.DEFAULT)
                if (decoded.isNotEmpty()) {
                    result = JSONObject(String(decoded, Charset.forName("UTF-8")))
                }
            } catch (e: Exception)
            {
              Log.e(tag, "parseJwt", e)
            }

            return result
        }

        @Throws(JSONException::class)
        fun isSocialUser(tokenBase64: String?): Boolean? {
            val userTokenJsonObject = parseJwt(tokenBase64)
            return userTokenJsonObject != null && userTokenJsonObject.get("token").toString().length> 0
        }
    }
}
