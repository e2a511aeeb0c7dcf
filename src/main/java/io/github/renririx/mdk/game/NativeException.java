/*
 * Unchecked exception that carries a separate type name; SetupActivity shows this name instead of
 * the Java class name.
 */
package io.github.renririx.mdk.game;

public final class NativeException extends RuntimeException {
    private final String typeName;

    public NativeException(String typeName, String message) {
        super(message);
        this.typeName = typeName;
    }

    public String typeName() {
        return typeName;
    }
}
