/*
 * Stand-in for the Airbridge SDK's SemanticAttributes, which no registry here serves: it keeps
 * what it is given.
 */
package co.ab180.airbridge.event.model;

import java.util.List;

public class SemanticAttributes {
    private String productListId;
    private List<Product> products;

    public void setProductListId(String productListId) {
        this.productListId = productListId;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public String toString() {
        return productListId == null && products == null ? "" : "list=" + productListId + " products=" + products;
    }
}
