/*
 * Declares the HTTP endpoints as a Retrofit interface. Each method returns a lazy Call that sends
 * nothing until it is executed or enqueued. Paths are relative and resolve against the base URL of
 * whichever client instance created the service, and the two client classes use different hosts.
 * Fetch methods return Gson-converted models or lists, while likes, tracking events and several
 * posts return Call<Void>, which exposes only status and headers. The customer endpoints add fixed
 * JSON Accept and client-id headers.
 */
package pupa.android.network;

import java.util.List;
import java.util.Map;

import pupa.android.models.Coupon;
import pupa.android.models.CouponNetworkObject;
import pupa.android.models.GuestAuthRequest;
import pupa.android.models.LegacyOrArchiveProductNetworkObject;
import pupa.android.models.LoginAuthRequest;
import pupa.android.models.News;
import pupa.android.models.NewsNetworkObject;
import pupa.android.models.PasswordResetRequest;
import pupa.android.models.RegisterRequest;
import pupa.android.models.RegisterResponse;
import pupa.android.models.SearchNetworkObject;
import pupa.android.models.Store;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PupaWebService {
	/**
	 * Page and w are appended after the fixed image=link query, so page 2 with width 720 requests
	 * news?image=link&page=2&w=720.
	 */
	@GET("news?image=link")
	@Headers("Accept: application/json")
	Call<NewsNetworkObject> getNews(@Query("page") int page, @Query("w") int width, @Header("DeviceID") String deviceId);

	@GET("coupons")
	@Headers("Accept: application/json")
	Call<CouponNetworkObject> getCoupons(@Header("DeviceID") String deviceId);

	@GET("news/{id}")
	@Headers("Accept: application/json")
	Call<News> getNewsById(@Path("id") int id, @Header("DeviceID") String deviceId);

	/**
	 * A news like puts the id in the path, for example news/7/like.
	 */
	@POST("news/{id}/like")
	Call<Void> setLike(@Path("id") int id, @Header("DeviceID") String deviceId);

	/**
	 * A coupon like sends the id as a query instead, so id 5 becomes coupons/like?id=5.
	 */
	@POST("coupons/like")
	Call<Void> setCouponLike(@Query("id") int id, @Header("DeviceID") String deviceId);

	@GET("coupons/{id}")
	@Headers("Accept: application/json")
	Call<Coupon> getCouponById(@Path("id") int id, @Header("DeviceID") String deviceId);

	/**
	 * Gson serializes the map into the JSON object body, with one property per entry.
	 */
	@POST("events/news/{id}")
	Call<Void> sendTrackingEventNews(@Path("id") int id, @Body Map<String, Object> body);

	/**
	 * Each coupon event posts the same Integer-valued map shape, and only the path tells the
	 * server which action happened.
	 */
	@POST("coupons/view")
	Call<Void> sendTrackingEventCouponOpen(@Body Map<String, Integer> body);

	@POST("coupons/open")
	Call<Void> sendTrackingEventCouponMoreLink(@Body Map<String, Integer> body);

	@POST("coupons/share")
	Call<Void> sendTrackingEventCouponShare(@Body Map<String, Integer> body);

	@POST("coupons/push")
	Call<Void> sendTrackingEventCouponPushOpen(@Body Map<String, Integer> body);

	@POST("coupons/copy")
	Call<Void> sendTrackingEventCouponCopy(@Body Map<String, Integer> body);

	@GET("stores/outlets")
	@Headers("Accept: application/json")
	Call<List<Store>> getOutlets();

	/**
	 * This uses the same path as getOutlets, and a null city drops the query, which makes the
	 * request identical to getOutlets.
	 */
	@GET("stores/outlets")
	@Headers("Accept: application/json")
	Call<List<Store>> getOutletsByCity(@Query("city") String city);

	@GET("stores/outlets")
	@Headers("Accept: application/json")
	Call<List<Store>> getOutletsByName(@Query("name") String name);

	/**
	 * Coordinates are written as decimal text, so 45.46 and 9.19 give
	 * stores/nearby?lat=45.46&lng=9.19.
	 */
	@GET("stores/nearby")
	@Headers("Accept: application/json")
	Call<List<Store>> getStoresNearby(@Query("lat") double lat, @Query("lng") double lng);

	@GET("stores/city")
	@Headers("Accept: application/json")
	Call<List<Store>> searchStoreByCity(@Query("q") String searchKey);

	/**
	 * The store name is sent as the q search term, the same way searchStoreByCity sends the city.
	 */
	@GET("stores/name")
	@Headers("Accept: application/json")
	Call<List<Store>> searchStoreByName(@Query("q") String name);

	@POST("events/stores/nearby")
	Call<Void> sendTrackingEventStoreNearby(@Body Map<String, Object> body);

	@POST("events/stores/city")
	Call<Void> sendTrackingEventStoreByCity(@Body Map<String, Object> body);

	/**
	 * The string id is URL-encoded into a single path segment.
	 */
	@POST("events/stores/{id}")
	Call<Void> sendTrackingEventStore(@Path("id") String id, @Body Map<String, Object> body);

	@POST("events/position")
	Call<Void> sendTrackingEventPosition(@Body Map<String, Object> body);

	/**
	 * The scanned code is URL-encoded into the path before the request is sent.
	 */
	@GET("barcode/{code}")
	@Headers("Accept: application/json")
	Call<LegacyOrArchiveProductNetworkObject> getProductInfoByBarcode(@Path("code") String code);

	@POST("events/products/{id}")
	Call<Void> sendTrackingEventProduct(@Path("id") String id, @Body Map<String, Object> body);

	@POST("events/products/buttons")
	Call<Void> sendTrackingEventButton(@Body Map<String, Object> body);

	@GET("stores/search")
	@Headers("Accept: application/json")
	Call<SearchNetworkObject> searchFor(@Query("q") String query, @Query("search_type") String searchType);

	@POST("events/app-rate")
	Call<Void> sendTrackingEventAppRating(@Body Map<String, Object> body);

	/**
	 * The nested map serializes to a JSON object whose values are themselves objects of string
	 * fields.
	 */
	@POST("review")
	Call<Void> sendReview(@Body Map<String, Map<String, String>> body);

	/**
	 * Unlike registerAuth, this posts a flat string map and discards the response body.
	 */
	@POST("register")
	Call<Void> register(@Header("DeviceID") String deviceId, @Body Map<String, String> body);

	/**
	 * The caller supplies the complete Authorization value, including its scheme.
	 */
	@Headers({
		"Accept: application/json",
		"x-dw-client-id: YOUR_DW_CLIENT_ID"
	})
	@POST("s/PUPA_IT/dw/shop/v20_8/customers/auth")
	Call<RegisterResponse> login(@Body LoginAuthRequest data, @Header("Authorization") String basicHeaderValue);

	/**
	 * Because the result is Call<Void>, the caller gets only the response status and headers, not
	 * a body.
	 */
	@Headers({
		"Accept: application/json",
		"x-dw-client-id: YOUR_DW_CLIENT_ID"
	})
	@POST("s/PUPA_IT/dw/shop/v20_8/customers/auth?locale=it-IT")
	Call<Void> guestAuthHeader(@Body GuestAuthRequest body);

	/**
	 * The bearer token is passed per call and sent verbatim as the Authorization header.
	 */
	@Headers({
		"Accept: application/json",
		"x-dw-client-id: YOUR_DW_CLIENT_ID"
	})
	@POST("s/PUPA_IT/dw/shop/v20_8/customers?locale=it-IT")
	Call<RegisterResponse> registerAuth(@Body RegisterRequest request, @Header("Authorization") String bearerToken);

	/**
	 * This method has no Authorization parameter, so any token can come only from the client's
	 * interceptor.
	 */
	@Headers({
		"Accept: application/json",
		"x-dw-client-id: YOUR_DW_CLIENT_ID"
	})
	@POST("s/PUPA_IT/dw/shop/v20_8/customers/password_reset?locale=it-IT")
	Call<RegisterResponse> reset(@Body PasswordResetRequest body);

}
