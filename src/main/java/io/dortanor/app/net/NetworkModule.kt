package io.dortanor.app.net

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import io.dortanor.app.storage.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

// Hand-rolled DI: a single Retrofit instance backed by a single OkHttpClient with
// the AuthInterceptor already installed. Call NetworkModule.init(context) once
// from Application.onCreate; afterwards `api` and `okHttp` are available.
object NetworkModule {

    @Volatile private var apiCached: DortanorApi? = null

    @Volatile private var clientCached: OkHttpClient? = null

    // Permissive Json config: unknown keys are ignored and nulls are not written.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun init(context: Context) {
        // Only the first call builds anything. Later calls return here, whatever context they
        // pass.
        if (apiCached != null) return
        synchronized(this) {
            // Checked again under the lock because another thread may have finished init while
            // this one waited. Without this check, a second client and api would be built.
            if (apiCached != null) return
            val store = SessionStore.get(context)
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .addInterceptor(AuthInterceptor(store))
                .build()
            // Set before apiCached. Both are volatile, so any thread that sees api non-null also
            // sees okHttp set.
            clientCached = client

            // Retrofit base URL must end in `/` to satisfy its construction
            // check.
            val baseUrl = if (io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.endsWith("/")) {
                io.dortanor.app.BuildConfig.DORTANOR_BASE_URL
            } else {
                io.dortanor.app.BuildConfig.DORTANOR_BASE_URL + "/"
            }

            apiCached = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(DortanorApi::class.java)
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    val api: DortanorApi
        get() = apiCached
            ?: error("NetworkModule.init(context) must be called from Application.onCreate")

    // Underlying OkHttpClient, with the AuthInterceptor installed.
    val okHttp: OkHttpClient
        get() = clientCached
            ?: error("NetworkModule.init(context) must be called from Application.onCreate")
}
