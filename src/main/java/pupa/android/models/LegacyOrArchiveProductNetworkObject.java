/*
 * Holder for one LegacyOrArchiveProduct under the field name product, read and replaced through
 * its getter and setter.
 */
package pupa.android.models;

public class LegacyOrArchiveProductNetworkObject {

    private LegacyOrArchiveProduct product;

    public LegacyOrArchiveProduct getProduct() {
        return product;
    }

    public void setProduct(LegacyOrArchiveProduct product) {
        this.product = product;
    }
}
