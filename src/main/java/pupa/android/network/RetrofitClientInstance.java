/*
 * Builds one lazily created Retrofit service for the API host, with 60-second timeouts. A mutable
 * token is added to every request as the Authorization header.
 */
package pupa.android.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientInstance {
	/**
	 * Double-checked locking creates the instance at most once under the class lock.
	 */
	private static RetrofitClientInstance sInstance;
	private final PupaWebService service;
	/**
	 * While null, requests carry no Authorization header.
	 */
	private String authToken = null;

	public static RetrofitClientInstance getInstance() {
		if (sInstance == null) {
			synchronized (RetrofitClientInstance.class) {
				if (sInstance == null) {
					sInstance = new RetrofitClientInstance();
				}
			}
		}

		return sInstance;
	}

	private RetrofitClientInstance() {
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
			.connectTimeout(60, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS);
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

		// Because it is added before the token interceptor, this logger sees requests without the
		// Authorization header.
		okHttpClientBuilder.addInterceptor(interceptor);

		// The token is read when each request is made, so one set after construction is sent too.
		okHttpClientBuilder.addInterceptor(chain -> {
			Request.Builder requestBuilder = chain.request().newBuilder();

			if (authToken != null) {
				requestBuilder.addHeader("Authorization", authToken);
			}

			return chain.proceed(requestBuilder.build());
		});

		// The host comes from the pupa.api.url system property and falls back to the default when
		// that property is unset.
		service = new Retrofit.Builder()
			.baseUrl(System.getProperty("pupa.api.url", "https://api.backend.example/"))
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
