/*
 * Builds a Retrofit client and exposes the APICalls interface, plus one suspend call that fetches
 * trending wallpapers. The base URL comes from remote config "api_url", with a fixed fallback when
 * that value is null or empty. The config is read only once, in init, so a later change to api_url
 * does not affect an instance that already exists.
 */
package unnamed

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.belnenor.wallpapers.koin.APICalls
import com.belnenor.wallpapers.models.UserModel
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.concurrent.TimeUnit

class ApiService {
    var retrofit: Retrofit
    val api: APICalls

    init {
        // Read and write timeouts are 120 seconds each, and the connect timeout keeps OkHttp's
        // default.
        val client: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(if(RemoteConfig.getInstance().config.getString("api_url")
                    .isNullOrEmpty()) "https://api.example" else RemoteConfig.getInstance().config.getString(
                    "api_url"
                ))
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(client)
            .build()

        api = retrofit.create(APICalls::class.java)
    }

    suspend fun getTrendingWallpapers(): WallpaperResponse? {
        // The map carries a version code, the device's country code and the user id, which becomes
        // an empty string when UserModel.obtain() or its user_id is null. Any failure from await
        // is rethrown to the caller.
        val response = api.get(
            "trending",
            hashMapOf(
                "VERSION-CODE" to 28.toString(),
                "REGION-CODE" to Locale.getDefault().getCountry(),
                "USER-ID" to (UserModel.obtain()?.user_id ?: "")
            ),
            HashMap()
        ).await()

        // Only JSON parsing is guarded, so a malformed body returns null while network errors
        // still propagate.
        return try {
            Gson().fromJson(response, WallpaperResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
