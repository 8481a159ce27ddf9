// Stand-in for the platform's NeverSampler: samples nothing.
package kd.bos.trace.sampler;

import java.util.function.BooleanSupplier;

public class NeverSampler implements BooleanSupplier {

    public static final NeverSampler INSTANCE = new NeverSampler();

    @Override
    public boolean getAsBoolean() {
        return false;
    }
}
