package cn.belmedex.mtclab.di

import android.content.Context
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.api.ApiService
import cn.belmedex.mtclab.data.repository.AuthRepository
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.ServerAddress
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * App-wide singletons: the stored-login repository, the REST client [ApiService] (Retrofit + Gson
 * on `ServerAddress.api`, its OkHttp sending `Authorization: Token <token>` and reporting 401s to
 * [SessionGuard]) and the repositories built on it. Each `provide…` has its factory in this
 * package (`AppModule_Provide…Factory`).
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideDataStoreRepository(@ApplicationContext context: Context): DataStoreRepository =
        DataStoreRepository(context)

    /** Adds `Authorization: Token <token>` when a token is stored. Runs on OkHttp's threads. */
    @Provides
    @Singleton
    fun provideAuthInterceptor(dataStoreRepository: DataStoreRepository): Interceptor = Interceptor { chain ->
        val token = runBlocking { dataStoreRepository.token.first() }
        val builder = chain.request().newBuilder()
        if (!token.isNullOrEmpty()) builder.header("Authorization", "Token $token")
        chain.proceed(builder.build())
    }

    @Provides
    @Singleton
    fun provideApiService(authInterceptor: Interceptor): ApiService {
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(SessionGuard.interceptor)
            .addInterceptor(authInterceptor)
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(ServerAddress.api)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    @Provides
    @Singleton
    fun provideAuthRepository(apiService: ApiService, dataStoreRepository: DataStoreRepository): AuthRepository =
        AuthRepository(apiService, dataStoreRepository)

    @Provides
    @Singleton
    fun provideMainRepository(apiService: ApiService): MainRepository = MainRepository(apiService)
}
