package weldevel.models;

import com.alibaba.fastjson.JSONArray;

import lombok.Getter;
import lombok.Setter;

/** A product of GET /rest/V1/products/{sku}; options are its custom options, kept as JSON. */
@Getter
@Setter
public class Product {
    /**
     * Left null by fastjson when the reply has no options key.
     */
    private JSONArray options;
}
