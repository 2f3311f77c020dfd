/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.version;

/** The installed product and its version, read from the manifest of the code it is loaded from. */
public final class Product {

    private static final Product PRODUCT = new Product(Product.class.getPackage().getImplementationVersion());

    private final String version;

    private Product(String version) {
        this.version = version != null ? version : "";
    }

    public static Product getProduct() {
        return PRODUCT;
    }

    public String getVersion() {
        return version;
    }
}
