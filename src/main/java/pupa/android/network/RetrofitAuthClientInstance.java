/*
 * Builds one lazily created Retrofit service for the shop host, with 60-second timeouts. A mutable
 * token is added to every request as the Authorization header.
 */
package pupa.android.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitAuthClientInstance {
	/**
	 * Double-checked locking creates the instance at most once under the class lock.
	 */
	private static RetrofitAuthClientInstance sInstance;
	private final PupaWebService service;
	/**
	 * While null, requests carry no Authorization header.
	 */
	private String authToken = null;

	public static RetrofitAuthClientInstance getInstance() {
		if (sInstance == null) {
			synchronized (RetrofitAuthClientInstance.class) {
				if (sInstance == null) {
					sInstance = new RetrofitAuthClientInstance();
				}
			}
		}

		return sInstance;
	}

	private RetrofitAuthClientInstance() {
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
			.connectTimeout(60, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS);
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		// With level NONE the logger records nothing.
		interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

		// The token is read when each request is made, so one set after construction is sent too.
		okHttpClientBuilder.addInterceptor(chain -> {
			Request.Builder requestBuilder = chain.request().newBuilder();

			if (authToken != null) {
				requestBuilder.addHeader("Authorization", authToken);
			}

			return chain.proceed(requestBuilder.build());
		});

		// Because it runs after the token interceptor, this logger would see the added
		// Authorization header if logging were enabled.
		okHttpClientBuilder.addInterceptor(interceptor);

		// The host comes from the pupa.shop.url system property and falls back to the default when
		// that property is unset.
		service = new Retrofit.Builder()
			.baseUrl(System.getProperty("pupa.shop.url", "https://www.shop.example/"))
			.addConverterFactory(GsonConverterFactory.create())
			.client(okHttpClientBuilder.build())
			.build()
			.create(PupaWebService.class);
	}

	public PupaWebService getService() {
		return service;
	}

	/**
	 * The value is sent verbatim, so it must include its scheme, and passing null stops the
	 * header.
	 */
	public void setAuthToken(String token) {
		authToken = token;
	}
}
