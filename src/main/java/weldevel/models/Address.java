package weldevel.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An address of the customer (customers/me) and the address sent with the cart's shipping,
 * billing and payment calls. region is text: the account's region object arrives as its JSON.
 */
@Getter
@Setter
public class Address {
    private long id;
    private String region;
    private String region_id;
    private String region_code;
    private String country_id;
    /**
     * Street lines in order. The cart test sends street, number, district and an empty line.
     */
    private List<String> street;
    private String company;
    private String telephone;
    private String fax;
    private String postcode;
    private String city;
    private String firstname;
    private String lastname;
    private String email;
}
