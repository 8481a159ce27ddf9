// Stand-in for the platform's sign-in service (not rebuilt here): it accepts any context that carries a token
// and refuses one without.
package kd.bos.mservice.auth.intercept;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.util.StringUtils;

public class AuthServiceFactory {

    public static void doAuth(AuthContext authContext) {
        if (StringUtils.isEmpty(authContext.getToken())) {
            throw new KDException(new ErrorCode(AuthErrorCode.UNAUTHORIZED.getCode(), "auth token is empty"));
        }
    }
}
