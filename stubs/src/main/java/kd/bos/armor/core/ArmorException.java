// Stand-in for the platform's ArmorException: raised when the flow-control guard blocks a call.
package kd.bos.armor.core;

public class ArmorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ArmorException(String message, Throwable cause) {
        super(message, cause);
    }
}
