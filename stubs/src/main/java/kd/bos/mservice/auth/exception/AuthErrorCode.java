// Stand-in for the platform's AuthErrorCode.
package kd.bos.mservice.auth.exception;

public enum AuthErrorCode {
    DATA_INVALID("auth.dataInvalid"), UNAUTHORIZED("auth.unauthorized");

    private final String code;

    AuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
