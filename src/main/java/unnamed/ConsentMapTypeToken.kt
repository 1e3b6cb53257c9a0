package unnamed

import com.google.gson.reflect.TypeToken

/**
 * The value of a "write" action: a JSON object of keys to store.
 */
class ConsentMapTypeToken : TypeToken<Map<String, Any?>>()
