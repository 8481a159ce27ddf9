// Stand-in for the platform's NullObject: stands for a null result on the wire.
package kd.bos.mservice.common;

import java.io.Serializable;

public class NullObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final NullObject instance = new NullObject();
}
