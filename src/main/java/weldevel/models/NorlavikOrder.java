package weldevel.models;

import lombok.Getter;
import lombok.Setter;

/** An order of GET /rest/V1/orders/{id}. */
@Getter
@Setter
public class NorlavikOrder {
    /**
     * increment_id is the order number shown to customers. quote_id is the cart the order came
     * from.
     */
    private String increment_id;
    private long quote_id;
}
