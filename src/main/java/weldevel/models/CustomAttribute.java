package weldevel.models;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

/** One entry of an account's custom_attributes (cpf, cnpj, rg, codloja...). */
@Getter
@Setter
public class CustomAttribute {
    /**
     * Binds the reply's attribute_code key to this camel-case field.
     */
    @JSONField(name = "attribute_code")
    private String attributeCode;
    private String value;
}
