package br.com.norlavik.controller;

import br.com.norlavik.model.CartCalculationModel;

import java.io.IOException;
import java.util.Map;

/** Prices the order file (PEDIDOCFG) through CartCalculationModel for the order view. */
public class CartCalculationController {

    private final CartCalculationModel model = new CartCalculationModel();

    /** Reads and prices every line of the order file; throws when the file cannot be read. */
    public void processCartCalculation() throws IOException {
        model.calculateCart();
    }

    /**
     * This only reads the model. It answers what the last processCartCalculation left.
     */
    public double getTotalPrice() {
        return model.getTotalPrice();
    }

    /** One record a size and SKU, as CartCalculationModel describes it. */
    public Map<String, String> getSummary() {
        return model.getSummary();
    }
}
