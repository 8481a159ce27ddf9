// Stand-in for the platform's RpcException and its kinds.
package kd.bos.mservice.common.exception;

public class RpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The provider failed to serve the call. */
    public static class RpcServerException extends RpcException {

        private static final long serialVersionUID = 1L;

        public RpcServerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** No instance can serve the call. */
    public static class RpcServiceUnavailableException extends RpcException {

        private static final long serialVersionUID = 1L;

        public RpcServiceUnavailableException(String message) {
            super(message, null);
        }
    }
}
