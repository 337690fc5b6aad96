/*
 * One generic endpoint: the caller names the relative path, the headers and the query parameters,
 * and awaits a Deferred holding the raw JSON body, which is left for the caller to parse.
 */
package com.belnenor.wallpapers.koin

import com.google.gson.JsonElement
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path
import retrofit2.http.QueryMap

/** Retrofit interface of the wallpaper API: a GET of one path with headers and query; the body as JSON. */
interface APICalls {
    @GET("{path}")
    fun get(
        @Path("path") path: String,
        @HeaderMap headers: Map<String, String>,
        @QueryMap query: Map<String, String>
    ): Deferred<JsonElement>
}
