/*
 * Stand-in for the Airbridge SDK's Product, which no registry here serves: it keeps what it is
 * given.
 */
package co.ab180.airbridge.event.model;

public class Product {
    private String id;
    private String name;
    private String currency;
    private int quantity;
    private int position;
    private double price;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "Product{id=" + id + ", name=" + name + ", price=" + price + " " + currency
                + ", quantity=" + quantity + ", position=" + position + "}";
    }
}
