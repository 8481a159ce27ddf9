// Stand-in for the platform's AuthContext: the credentials a call carries.
package kd.bos.mservice.auth.api;

import java.io.Serializable;

public class AuthContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String token;

    public AuthContext(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
