// Stand-in for the Braze SDK's JSON helper, which can't be resolved here.
package com.braze.support

import org.json.JSONObject

object JsonUtils {
    @JvmStatic
    fun convertJSONObjectToMap(jsonObject: JSONObject): Map<String, Any?> =
        jsonObject.keys().asSequence().associateWith { jsonObject.get(it) }
}
