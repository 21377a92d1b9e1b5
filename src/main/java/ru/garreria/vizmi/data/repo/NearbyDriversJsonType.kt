/*
 * Captures List<JsonObject> as a Gson TypeToken subclass, so the element type survives erasure.
 */
package ru.garreria.vizmi.data.repo

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

private class NearbyDriversJsonType :
    TypeToken<List<JsonObject>>()
