/*
 * Callback for a login attempt, receiving the parsed response or a bare failure.
 */
package pupa.android.listeners;

import pupa.android.models.RegisterResponse;

public interface LoginResultListener {

    void onSuccess(RegisterResponse userAuthResponse);
    void onFailure();

}
