package hr.valrorel.prototype

import android.content.Context
import android.content.SharedPreferences
import okhttp3.OkHttpClient

/**
 * The sign-in token, kept in the app's own storage so that it outlives a restart, and the client
 * of every backend call, which sends the token as a bearer when there is one.
 */
object FlowAccount {
    private lateinit var prefs: SharedPreferences

    /** Opens the storage; each of the app's entry points calls it before the first backend call. */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("flow_account", Context.MODE_PRIVATE)
    }

    fun signedIn(): Boolean = token() != null

    fun save(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()

    private fun token(): String? = prefs.getString("token", null)

    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val token = token()
        chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }.build()
}
