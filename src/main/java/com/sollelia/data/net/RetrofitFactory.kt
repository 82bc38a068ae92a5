/*
 * Builds one shared Retrofit instance and hands out the service interfaces created from it. Its
 * OkHttp client logs traffic and puts the common JSON and auth headers on each request. The
 * instance is built on first use of the object, and that reads the application through
 * AndroidApplication.getInstance, so a value must exist by then. Headers are worked out again for
 * each request from UserPreferences.token.
 */
package com.sollelia.data.net

import android.content.pm.ApplicationInfo
import com.sollelia.app.AndroidApplication
import com.sollelia.core.UserPreferences
import com.sollelia.data.services.AuthenticateService
import com.sollelia.data.services.ScanService
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitFactory {

    private const val BASE_URL = "https://scanner-api.example/api/"

    /**
     * Retrofit uses the first call adapter that accepts a return type: methods returning Deferred
     * go through the coroutine adapter, and RxJava types go through the RxJava 2 adapter.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(makeOkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    fun provideAuthenticateService() =
        retrofit.create(AuthenticateService::class.java)!!

    fun provideFaceScanService() =
        retrofit.create(ScanService::class.java)!!

    private fun makeOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(makeLoggingInterceptor())
            .addInterceptor(makeAuthInterceptor())
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(9, TimeUnit.SECONDS)
            .build()
    }

    private fun makeLoggingInterceptor(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor()
        // Bodies carry passwords, social tokens and auth tokens, so they are logged only by a
        // debuggable build; a release build logs nothing.
        val debuggable = AndroidApplication.getInstance()!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        logging.level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        logging.redactHeader("USER-AUTH")
        return logging
    }

    private fun makeAuthInterceptor(): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // The token is read on each request, so a token saved or cleared after startup
                // takes effect from the next call.
                val headers = getHeaders()
                val builder = chain.request().newBuilder()
                // Replaces all request headers with the common set
                builder.headers(headers)
                return chain.proceed(builder.build())
            }
        }
    }

    private fun getHeaders(): Headers {
        val token = UserPreferences.token
        // A null, empty or whitespace-only token sends only the two JSON headers; any other value
        // adds USER-AUTH as well.
        return if (token.isNullOrBlank()) {
            Headers.of(RequestUtilsOptions.getRequestHeaders())
        } else {
            Headers.of(RequestUtilsOptions.getRequestHeadersWithToken(token))
        }
    }
}
