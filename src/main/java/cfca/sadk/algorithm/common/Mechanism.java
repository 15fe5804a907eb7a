/*
 * Pairs an algorithm name with an optional parameter object such as a CBCParam; the one-argument
 * constructor leaves the parameter null, and toString yields only the name, which SessionExtend's
 * error messages print.
 */
package cfca.sadk.algorithm.common;

/**
 * 算法机制: 算法名称与可选的算法参数(如CBCParam)
 */
public class Mechanism {

    private final String mechanismType;
    private final Object param;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    @Override
    public String toString() {
        return mechanismType;
    }
}
