package weldevel.models;

import lombok.Getter;
import lombok.Setter;

/** A custom option of a product. */
@Getter
@Setter
public class CustonOption {
    /**
     * Passed to addItemToCart as option. Callers narrow it to int.
     */
    private long option_id;
}
