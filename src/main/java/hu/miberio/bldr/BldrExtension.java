/*
 * Holds the list of parts that a build script assigns to the plugin's bldr extension.
 */
package hu.miberio.bldr;

public class BldrExtension {
    private BldrExtensionPart[] parts;

    public BldrExtensionPart[] getParts() {
        return parts;
    }

    public void setParts(BldrExtensionPart[] parts) {
        this.parts = parts;
    }
}
