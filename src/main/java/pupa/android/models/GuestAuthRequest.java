/*
 * Request body whose only field fixes the authentication type to "guest".
 */
package pupa.android.models;

public class GuestAuthRequest {

    private String type = "guest";

}
