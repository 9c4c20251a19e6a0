// Stand-in for the jacob library (Java-COM bridge), used where Windows is not: see stubs/jacob/pom.xml.
package com.jacob.com;

/**
 * Stand-in for jacob's Variant (stubs/, used where Windows is not): holds one value, which may be
 * a Dispatch returned by a property or a call.
 */
public class Variant {

    private final Object value;

    public Variant(Object value) {
        this.value = value instanceof Variant ? ((Variant) value).value : value;
    }

    public Dispatch toDispatch() {
        if (value instanceof Dispatch) {
            return (Dispatch) value;
        }
        throw new IllegalStateException("Variant不是Dispatch：" + value);
    }

    Object getValue() {
        return value;
    }

    static Object valueOf(Object arg) {
        return arg instanceof Variant ? ((Variant) arg).value : arg;
    }
}
