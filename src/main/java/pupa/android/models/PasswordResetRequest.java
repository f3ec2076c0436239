/*
 * Password-reset request carrying the given identification, with its type fixed to "email".
 */
package pupa.android.models;

public class PasswordResetRequest {

    private String identification;
    private String type;

    public PasswordResetRequest(String identification) {
        this.identification = identification;
        this.type = "email";
    }

}
