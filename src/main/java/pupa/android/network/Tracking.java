/*
 * Sends analytics events and runs guest-token, registration, login and password-reset calls
 * through Retrofit. Each tracking method builds a map holding an "event" label. Where it has data,
 * it adds a nested "extra" map of coordinates and other fields. It then enqueues the map on the
 * service from RetrofitClientInstance with empty callbacks, so the caller never learns the
 * outcome. The auth methods use the service from RetrofitAuthClientInstance and report through
 * listener objects. guestAuthHeader also stores the returned Authorization header on that instance
 * through setAuthToken. No state lives in this class, and each method returns once its call is
 * enqueued.
 */
package pupa.android.network;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import pupa.android.listeners.GetTokenListener;
import pupa.android.listeners.LoginResultListener;
import pupa.android.listeners.RegisterResultListener;
import pupa.android.models.ErrorResponse;
import pupa.android.models.GuestAuthRequest;
import pupa.android.models.LoginAuthRequest;
import pupa.android.models.PasswordResetRequest;
import pupa.android.models.RegisterRequest;
import pupa.android.models.RegisterResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Declared final and holding only static methods, so it works as a namespace of calls rather than
 * an object with fields.
 */
public final class Tracking {

    /**
     * Posts a "News open" event for newsId. With a location at latitude 45.0 and longitude 9.0,
     * the map is {event=News open, extra={latitude=45.0, longitude=9.0}}. With a null location it
     * is just {event=News open}, because the "extra" key is never added.
     */
    public static void sendNewsOpenEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "News open");
        // The null check lets callers without a position fix still send the event. The extra map
        // is created and attached only when there are coordinates to put in it.
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        // newsId travels as its own argument to sendTrackingEventNews, not inside the map. Every
        // news and video event therefore shares one service method and differs only by its event
        // label.
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        // Both callbacks are empty. The call runs asynchronously, and neither its response nor a
        // network failure reaches the caller or triggers a retry.
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same body shape and endpoint as sendNewsOpenEvent; only the label "News push open" differs.
     */
    public static void sendNewsPushOpenEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "News push open");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        // Same service method as the other news events, so the server can tell this event apart
        // only by its label.
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same body shape and endpoint as sendNewsOpenEvent, labelled "News more link".
     */
    public static void sendNewsMoreLinkEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "News more link");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The label "News share: start" records only the start of a share. No matching completion
     * event is sent from this class.
     */
    public static void sendNewsShareEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "News share: start");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Video events go through the same sendTrackingEventNews call with the news id, labelled
     * "Video push open" here.
     */
    public static void sendNewsVideoPushOpenEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Video push open");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same body shape as the other news events, labelled "Video play".
     */
    public static void sendNewsVideoPlayEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Video play");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Like sendNewsShareEvent, only the start of a video share is recorded, labelled "Video share:
     * start".
     */
    public static void sendNewsVideoShareEvent(int newsId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Video share: start");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventNews(newsId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Coupon events carry no label and no location. The map holds only the id, so couponId 42
     * gives {id=42}. The event type is chosen by which service method is called.
     */
    public static void sendCouponOpenEvent(int couponId) {
        // Typed Map<String, Integer> because the id is the only entry; couponId is autoboxed on
        // put.
        Map<String, Integer> jsonParams = new HashMap<>();
        jsonParams.put("id", couponId);
        // The coupon-open endpoint is chosen here; the body alone does not say which coupon event
        // this is.
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventCouponOpen(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same single-id body as sendCouponOpenEvent, sent to the coupon push-open endpoint.
     */
    public static void sendCouponPushOpenEvent(int couponId) {
        Map<String, Integer> jsonParams = new HashMap<>();
        jsonParams.put("id", couponId);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventCouponPushOpen(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same single-id body, sent to the coupon share endpoint.
     */
    public static void sendCouponShareEvent(int couponId) {
        Map<String, Integer> jsonParams = new HashMap<>();
        jsonParams.put("id", couponId);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventCouponShare(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same single-id body, sent to the coupon more-link endpoint.
     */
    public static void sendCouponMoreLinkEvent(int couponId) {
        Map<String, Integer> jsonParams = new HashMap<>();
        jsonParams.put("id", couponId);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventCouponMoreLink(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same single-id body, sent to the coupon copy endpoint.
     */
    public static void sendCouponCopyEvent(int couponId) {
        Map<String, Integer> jsonParams = new HashMap<>();
        jsonParams.put("id", couponId);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventCouponCopy(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Store events take a String id, passed to sendTrackingEventStore beside the map, the way
     * newsId is passed for news. This one is labelled "Store select".
     */
    public static void sendStoreSelectEvent(String storeId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Store select");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        // Select and navigate share this service method, so their labels are what distinguish
        // them.
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventStore(storeId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same shape and endpoint as sendStoreSelectEvent, labelled "Store navigate".
     */
    public static void sendStoreNavigateEvent(String storeId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Store navigate");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventStore(storeId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Unlike most events here, the extra map is always created because city_name is always added.
     * A null location with cityName "Torino" gives {event=Stores by city name,
     * extra={city_name=Torino}}.
     */
    public static void sendStoreByCityEvent(Location location, String cityName) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Stores by city name");
        Map<String, Object> extra = new HashMap<>();
        if (location != null) {
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
        }
        // Added after the location check, so the city is sent whether or not coordinates are
        // known.
        extra.put("city_name", cityName);
        jsonParams.put("extra", extra);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventStoreByCity(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Carries no store id. With a null location the body holds only the label, so the event gives
     * no position at all.
     */
    public static void sendStoreNearbyEvent(Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Stores nearby");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventStoreNearby(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The result string is always put in extra, beside optional coordinates. A null location with
     * result "5" gives extra={result=5}.
     */
    public static void sendAppRatingEvent(Location location, String result) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "App rating");
        Map<String, Object> extra = new HashMap<>();
        if (location != null) {
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
        }
        extra.put("result", result);
        jsonParams.put("extra", extra);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventAppRating(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The product id is passed beside the map, as with the other product events. The link is
     * always added to extra, even when no location is given.
     */
    public static void sendProductVideoTutorialEvent(String productId, Location location, String link) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Product video");
        Map<String, Object> extra = new HashMap<>();
        if (location != null) {
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
        }
        // Placed after the location check so the link is recorded regardless of position.
        extra.put("link", link);
        jsonParams.put("extra", extra);
        // Product video, share and open events share sendTrackingEventProduct and differ by label
        // and extra fields.
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventProduct(productId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same shape as the news events: coordinates only, and no extra key when location is null.
     */
    public static void sendProductShareEvent(String productId, Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Product share");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventProduct(productId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The legacy flag is always sent in extra, autoboxed to Boolean. For example, legacy true with
     * no location gives extra={legacy=true}.
     */
    public static void sendProductOpenEvent(String productId, Location location, boolean legacy) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Product open");
        Map<String, Object> extra = new HashMap<>();
        if (location != null) {
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
        }
        extra.put("legacy", legacy);
        jsonParams.put("extra", extra);
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventProduct(productId, jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The three button events share sendTrackingEventButton and carry no id, so the label alone
     * names the button.
     */
    public static void sendSearchScanButtonEvent(Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Search page barcode button");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventButton(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same body shape and endpoint as sendSearchScanButtonEvent, labelled "Products page barcode
     * button".
     */
    public static void sendScanButtonEvent(Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Products page barcode button");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventButton(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Same body shape and endpoint, labelled "Products promotions".
     */
    public static void sendPromotionButtonEvent(Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "Products promotions");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventButton(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The only event that also sends precision, taken from Location.getAccuracy(). That is a float
     * radius in meters, and it is 0.0 when the fix has no accuracy.
     */
    public static void sendPositionEvent(Location location) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("event", "User location");
        if (location != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("latitude", location.getLatitude());
            extra.put("longitude", location.getLongitude());
            // Sits inside the null check, so precision is present exactly when latitude and
            // longitude are.
            extra.put("precision", location.getAccuracy());
            jsonParams.put("extra", extra);
        }
        Call<Void> callSendEvent = RetrofitClientInstance.getInstance().getService().sendTrackingEventPosition(jsonParams);
        callSendEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Requests a guest token by posting an empty GuestAuthRequest. The token comes back in a
     * response header, not the body, which is why the call is typed Call<Void>.
     */
    public static void guestAuthHeader(GetTokenListener getTokenListener) {
        Call<Void> callGuestAuthHeader = RetrofitAuthClientInstance.getInstance().getService().guestAuthHeader(new GuestAuthRequest());
        callGuestAuthHeader.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only a 2xx response is checked for the header. Any other status, or a 2xx
                // without the header, goes to getTokenListener.onFailure().
                if (response.isSuccessful()) {
                    // OkHttp header lookup ignores case, so an "authorization" header also
                    // matches.
                    String auth = response.headers().get("Authorization");
                    if (auth != null) {
                        // The token is stored on the auth client before the listener runs, so
                        // listener code that reads that instance already sees it.
                        RetrofitAuthClientInstance.getInstance().setAuthToken(auth);
                        getTokenListener.onSuccess(auth);
                    } else {
                        getTokenListener.onFailure();
                    }
                } else {
                    getTokenListener.onFailure();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A transport failure such as no network is logged and then reported the same way
                // as a bad status or a missing header.
                t.printStackTrace();
                getTokenListener.onFailure();
            }
        });
    }

    /**
     * Registers a customer using a bearerToken supplied by the caller, for example one obtained
     * from guestAuthHeader. A 2xx result hands the parsed RegisterResponse to onSuccess; other
     * statuses are turned into an Exception message.
     */
    public static void register(RegisterRequest registerRequest, String bearerToken, RegisterResultListener registerResultListener) {
        Call<RegisterResponse> callRegister = RetrofitAuthClientInstance.getInstance().getService().registerAuth(registerRequest, bearerToken);
        callRegister.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                if (response.isSuccessful()) {
                    registerResultListener.onSuccess(response.body());
                } else {
                    // Reading and parsing the error body sit inside this try. Malformed JSON, or a
                    // null parse result from an empty body, ends in the catch below.
                    try {
                        if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            // A TypeToken of a non-generic class gives the same Type as
                            // ErrorResponse.class.
                            Type type = new TypeToken<ErrorResponse>(){}.getType();
                            // charStream reads the error body once; it cannot be read again after
                            // this.
                            ErrorResponse errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                            // An error body without a fault or fault type still reaches the
                            // listener, with the generic "Error!" message.
                            if (errorResponse.getFault() != null && errorResponse.getFault().getType() != null) {
                                // Each known fault type maps to one fixed message, matched by
                                // exact, case-sensitive equals. For example,
                                // "LoginAlreadyInUseException" produces the already-in-use
                                // message. Any other type falls through to "Unknown Error
                                // Exception!".
                                if (errorResponse.getFault().getType().equals("CustomerAlreadyRegisteredException")) {
                                    registerResultListener.onFailure(new Exception("La risorsa è richiamata con un JWT che rappresenta un cliente già registrato.") );
                                } else if (errorResponse.getFault().getType().equals("MissingEmailException")) {
                                    registerResultListener.onFailure(new Exception("Il campo e-mail è obbligatorio."));
                                } else if (errorResponse.getFault().getType().equals("MissingLastNameException")) {
                                    registerResultListener.onFailure(new Exception("Il campo cognome è obbligatorio."));
                                } else if (errorResponse.getFault().getType().equals("MissingPhoneNumberException")) {
                                    registerResultListener.onFailure(new Exception("Il numero di telefono è obbligatorio."));
                                } else if (errorResponse.getFault().getType().equals("MissingLoginException")) {
                                    registerResultListener.onFailure(new Exception("Il campo nome utente (login) è obbligatorio."));
                                } else if (errorResponse.getFault().getType().equals("LoginAlreadyInUseException")) {
                                    registerResultListener.onFailure(new Exception("Il nome utente è già in uso."));
                                } else if (errorResponse.getFault().getType().equals("InvalidLoginException")) {
                                    registerResultListener.onFailure(new Exception("Il nome utente (login) non soddisfa i criteri di accettazione."));
                                } else if (errorResponse.getFault().getType().equals("InvalidPasswordException")) {
                                    registerResultListener.onFailure(new Exception("La password non soddisfa i criteri di accettazione"));
                                } else if (errorResponse.getFault().getType().equals("MissingPasswordException")) {
                                    registerResultListener.onFailure(new Exception("La password non è stata fornita nello scenario JWT."));
                                } else if (errorResponse.getFault().getType().equals("InvalidAuthorizationHeaderException")) {
                                    registerResultListener.onFailure(new Exception("La richiesta non è autorizzata. Nell'intestazione 'Authorization', ci si aspetta '<access token> Bearer'."));
                                } else if (errorResponse.getFault().getType().equals("HookStatusException")) {
                                    registerResultListener.onFailure(new Exception("HookStatusException."));
                                } else {
                                    registerResultListener.onFailure(new Exception("Unknown Error Exception!"));
                                }
                            } else {
                                registerResultListener.onFailure(new Exception("Error!"));
                            }
                        }
                    } catch (Exception e) {
                        // The listener is told before the stack trace is printed, with the same
                        // generic message as a fault that has no type.
                        registerResultListener.onFailure(new Exception("Error!"));
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                // Unlike server errors, a transport failure passes the original Throwable to the
                // listener rather than a new Exception.
                t.printStackTrace();
                registerResultListener.onFailure(t);
            }
        });
    }

    /**
     * Logs in with the given Basic Authorization header value. The request body only says that the
     * header holds credentials, so the header is what identifies the user. A successful response is
     * parsed as a RegisterResponse, the same model that register returns.
     */
    public static void login(String basicHeaderValue, LoginResultListener loginResultListener) {
        Call<RegisterResponse> callLogin = RetrofitAuthClientInstance.getInstance().getService().login(new LoginAuthRequest(), basicHeaderValue);
        callLogin.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                // Unlike register, the error body is not read. Any non-2xx status calls
                // onFailure() with no detail about the cause.
                if (response.isSuccessful()) {
                    loginResultListener.onSuccess(response.body());
                } else {
                    loginResultListener.onFailure();
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                // Network failures and bad statuses look the same to the listener, since onFailure
                // takes no argument.
                t.printStackTrace();
                loginResultListener.onFailure();
            }
        });
    }

    /**
     * Reuses LoginResultListener and the RegisterResponse model, so success hands whatever body
     * the server returns to onSuccess.
     */
    public static void passwordReset(String login, LoginResultListener loginResultListener) {
        // Only the login string is sent, wrapped in PasswordResetRequest. Unlike login and
        // register, this call passes no authorization value.
        Call<RegisterResponse> callPasswordReset = RetrofitAuthClientInstance.getInstance().getService().reset(new PasswordResetRequest(login));
        callPasswordReset.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                if (response.isSuccessful()) {
                    loginResultListener.onSuccess(response.body());
                } else {
                    // As in login, any non-2xx status reports a failure without detail.
                    loginResultListener.onFailure();
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                t.printStackTrace();
                loginResultListener.onFailure();
            }
        });
    }
}
