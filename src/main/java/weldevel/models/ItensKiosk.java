package weldevel.models;

import com.alibaba.fastjson.JSONArray;

import lombok.Getter;
import lombok.Setter;

/** The customer's cart items, each kept as JSON so its custom options can be read. */
@Getter
@Setter
public class ItensKiosk {
    /**
     * Never null after getCartItens, and empty when the store refuses.
     */
    private JSONArray items;
}
