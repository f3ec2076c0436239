/*
 * Callback for a token request: a token string on success, nothing on failure.
 */
package pupa.android.listeners;

public interface GetTokenListener {

    void onSuccess(String token);

    void onFailure();

}
