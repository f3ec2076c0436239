/*
 * Callback for registration, receiving the response or the Throwable that caused failure.
 */
package pupa.android.listeners;

import pupa.android.models.RegisterResponse;

public interface RegisterResultListener {

    void onSuccess(RegisterResponse registerResponse);
    void onFailure(Throwable failureCause);

}
