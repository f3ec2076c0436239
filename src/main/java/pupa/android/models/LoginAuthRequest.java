/*
 * Request body whose only field fixes the authentication type to "credentials".
 */
package pupa.android.models;

public class LoginAuthRequest {

    private String type = "credentials";

}
