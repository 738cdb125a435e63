/*
 * Holds the fields fastjson fills from the customer reply; Lombok generates the getters and
 * setters. The field names keep the API's snake_case so that they map by name.
 */
package weldevel.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The customer as GET /rest/V1/customers/me answers it (Magento 2 customer-data-customer).
 */
@Getter
@Setter
public class Account {
    private long id;
    private long group_id;
    private long store_id;
    private long website_id;
    private int gender;
    private String default_billing;
    private String default_shipping;
    private String email;
    private String firstname;
    private String lastname;
    private String dob;
    private String taxvat;
    private List<Address> addresses;
    private List<CustomAttribute> custom_attributes;
}
