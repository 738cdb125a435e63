package weldevel.models;

import lombok.Getter;
import lombok.Setter;

/** One item of GET /rest/V1/carts/mine/items. */
@Getter
@Setter
public class CartItemKiosk {
    /**
     * The id that ends the URL of deleteItemInCart.
     */
    private long item_id;
}
