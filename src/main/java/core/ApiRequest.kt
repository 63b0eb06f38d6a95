package core

import org.json.JSONObject

/** A request to the graph API: its path, its object and a tag (for app events, their JSON). */
data class ApiRequest(val graphPath: String?, val graphObject: JSONObject?, val tag: Any?)
