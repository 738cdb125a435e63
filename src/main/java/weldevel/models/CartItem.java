package weldevel.models;

import lombok.Getter;
import lombok.Setter;

/** A product to put in the customer's cart (WeldeVel.MyCart.addItemToCart). */
@Getter
@Setter
public class CartItem {
    private String sku;
    /**
     * qty is a double. Nothing here checks that it is whole or positive.
     */
    private double qty;
}
