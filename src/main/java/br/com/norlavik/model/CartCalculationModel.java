/*
 * Prices print orders and builds a summary of line items keyed by size and SKU. calculateCart
 * reads every line of the order file named in the session, while calculateItemPrice prices a
 * single item. Both first run the store check, which sets the divisor later applied to catalog
 * prices, so it must come before pricing. Each line's size is parsed into the shared width, length
 * and area fields, which the pricing methods then read. Lines are routed by paper to roll pricing,
 * area pricing, fixed sublimation SKUs or a catalog lookup on the size, and an entry with an
 * existing key is merged into it.
 */
package br.com.norlavik.model;

import br.com.norlavik.infra.BugsnagManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CartCalculationModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(CartCalculationModel.class);

    /**
     * Maps keys of the form size_sku, or size_EXTRA_sku for extras, to a semicolon record whose
     * fields are an identifier, quantity, unit price, line total, display label and SKU. Fields 1
     * and 3 are read back when entries merge and when totals are summed.
     */
    private final Map<String, String> summary;
    private double totalPrice;
    private final double unitPrice;
    /**
     * Divisor applied to catalog prices. It stays 1.0 unless applyStoreDiscount finds a store
     * email, so dividing by it leaves other customers' prices unchanged.
     */
    private double storeMultiplier;
    private boolean isStore;
    /**
     * Width and length in cm and area in m² are shared state. calculateDimensions writes them, and
     * fineArtGf, porArea, adjustPersonalizedSize and the extra-service step read them, so a line
     * must be measured before it is priced.
     */
    private double area;
    private String[] dimensions;
    private double width;
    private double length;
    /**
     * Result of the last fineArtGf or porArea call, exposed by getPrecoFinal and getPrecoBase.
     */
    private double precoFinalItem = 0;
    private double precoBase = 0;
    private String size;

    /**
     * Session property whose value is the path of the order file.
     */
    private static final String PEDIDO = "PEDIDOCFG";

    public CartCalculationModel() {
        this.summary = new HashMap<>();
        this.storeMultiplier = 1.0;
        this.totalPrice = 0.0;
        this.unitPrice = 0.0;
        this.isStore = false;
        this.size = "";
    }

    /**
     * The store check runs first because porArea and soma divide by storeMultiplier and test
     * isStore while lines are priced. Entries are added to the existing summary, so calling this
     * twice on one instance merges the file in a second time.
     */
    public void calculateCart() throws IOException {
        applyStoreDiscount();
        readOrderFile();
    }

    /**
     * Only a quantity of "1" with type "gf" and a size of exactly two parts split on x or X, such
     * as "30X40", is priced; anything else sets precoFinalItem to 0. Pricing uses the same paper
     * switch as the order file, so the item is also merged into the summary.
     */
    public void calculateItemPrice(String quantity, String size, String paper, String emptyParam, String type) {
        if (!("1".equals(quantity)) || !("gf".equals(type))) {
            precoFinalItem = 0;
            return;
        }
        dimensions = size.replace("X", "x").split("x");
        if (dimensions.length != 2) {
            precoFinalItem = 0;
            return;
        }
        // The divisor must be set before fineArtGf or porArea divide by it.
        applyStoreDiscount();
        try {
            // A non-numeric side, or a catalog price that fails to parse during pricing, lands in
            // the catch and zeroes the result.
            width = Double.parseDouble(dimensions[0].trim());
            length = Double.parseDouble(dimensions[1].trim());
    
            calculateDimensions(size, type);
            handleFineArtOrArea(paper, size, Integer.parseInt(quantity));
        } catch (NumberFormatException e) {
            BugsnagManager.notify(e);
            precoFinalItem = 0;
        }
    }

    /**
     * State changes only for a session email containing one of the two store domains. Otherwise
     * storeMultiplier and isStore keep their current values. fator10 holds the divisor: a value of
     * 1.25 turns a price of 50 into 40.
     */
    private void applyStoreDiscount() {
        String email = ConfigSessao.getPropriedade("email");
        if (email != null && (email.contains("@store-a.example") || email.contains("@store-b.example"))) {
            storeMultiplier = Double.parseDouble(ConfigSessao.getPropriedade("fator10"));
            isStore = true;
        }
    }

    private void readOrderFile() throws IOException {
        String orderFile = ConfigSessao.getPropriedade(PEDIDO);
        // try-with-resources closes the reader even when a line throws. A missing file is reported
        // and rethrown as an IOException naming the path, and other read errors propagate
        // unchanged.
        try(BufferedReader reader = new BufferedReader(new FileReader(orderFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                processOrderLine(line);
            }
        } catch (FileNotFoundException e) {
            BugsnagManager.notify(e);
            throw new IOException("Arquivo de pedido não encontrado: " + orderFile, e);
        }
    }


    /**
     * Expects name=field;field;... with at least 18 fields, and silently skips lines without = or
     * with fewer fields. Field 1 is the quantity, 2 the size in cm, 4 the paper, 13 the type and
     * 17 an optional extra service.
     */
    private void processOrderLine(String line) {
        String[] parts = line.split("=", -1);
        if (parts.length < 2) return;

        String name = parts[0].trim();
        // -1 keeps trailing empty fields, so a line ending in blanks still reaches 18 parts and
        // field 17 may be empty.
        String[] serviceDetails = parts[1].split(";", -1);
        if (serviceDetails.length < 18) return;

        int quantity = parseQuantity(serviceDetails[1]);
        String originalSize = serviceDetails[2].trim();
        String paper = serviceDetails[4].trim();
        String type = serviceDetails[13].trim();
        String extraService = serviceDetails[17].trim();

        // encad lines whose name mentions estojo or capa and starts with a digit then a hyphen,
        // such as "2-capa", are dropped. The contains check ensures the name is long enough for
        // charAt(1).
        if (type.equals("encad") && (name.contains("estojo") || name.contains("capa"))) {
            boolean isFirstDigit = Character.isDigit(name.charAt(0));
            boolean isSecondHyphen = (name.charAt(1) == '-');

            if (isFirstDigit && isSecondHyphen) {
                return;
            }
        }

        adjustSizeForType(originalSize, type);

        // For "encad" the dimensions are left unchanged, so width, length and area still hold the
        // values from the previous line; an extra below measures the line's own size again.
        calculateDimensions(originalSize, type);

        // Any paper not listed, including Silk or an empty field, falls to the catalog lookup on
        // the size.
        switch (paper) {
            case "Lustre":
            case "Matte":
            case "Lona":
            case "Vinil":
            case "FoamBranco":
            case "FoamPreto":
            case "Foam Kraft":
            case "PhotoRag":
            case "Albrecht":
            case "MatteFibra":
            case "RagUltraSmotch":
            case "RagBright":
            case "German":
            case "RagBaryta":
            case "WTurner":
            case "ArtCanvas":
            case "Bamboo":
            case "RagSatin":
            case "Torchon":
            case "Museum":
            case "Ima":
            case "Pet":
            case "Adesivo":
                handleFineArtOrArea(paper, originalSize, quantity);
                break;
            case "Sublimacao":
                handleSublimation(originalSize, quantity);
                break;
            default:
                handleDefaultCase(originalSize, type, paper, quantity);
                break;
        }

        // The area materials FoamBranco, FoamPreto, Ima, Pet and Adesivo never get an extra. An
        // extra name outside the five mapped by getExtraServiceSku is ignored.
        if (!extraService.isEmpty() && !"FoamBranco".equals(paper) && !"FoamPreto".equals(paper) && !"Ima".equals(paper) && !"Pet".equals(paper) && !"Adesivo".equals(paper)) {
            String skuExtra = getExtraServiceSku(extraService);
            if (skuExtra != null) {
                // This line's own area, raw: not an encad line's leftover nor porArea's floor.
                calculateDimensions(originalSize, "");
                // The extra is priced per m² after the store divisor. For example, 30x40 (0.12
                // m²), quantity 2 and base 50 give 2 × 0.12 × 50 = 12.
                double basePriceExtra = Double.parseDouble(ListaHashMap.getPriceIndice(skuExtra)) / storeMultiplier;
                double itemPriceExtra = quantity * area * basePriceExtra;

                // The floor comes after the price, so a 5x5 piece (0.0025 m²) is charged on 0.0025
                // but counted as 0.005 in the quantity.
                if (area < 0.00501) area = 0.005;
                double totalQtyExtra = area * quantity;
                String keyExtra = originalSize + "_EXTRA_" + skuExtra;
                String existingExtra = summary.get(keyExtra);

                // A merge adds both quantity and total to the stored entry and keeps the latest
                // unit price.
                if (existingExtra != null) {
                    String[] partsExtra = existingExtra.split(";");
                    double currentQtyExtra = Double.parseDouble(partsExtra[1]);
                    double currentPriceExtra = Double.parseDouble(partsExtra[3].replace(",", "."));
                    totalQtyExtra += currentQtyExtra;
                    itemPriceExtra += currentPriceExtra;
                }

                summary.put(keyExtra, skuExtra + ";" + totalQtyExtra + ";" + basePriceExtra + ";" + itemPriceExtra + ";" + originalSize + " (" + extraService + ");" + skuExtra);
            }
        }
    }

    /**
     * A blank or non-numeric quantity is reported and becomes 0, so the line is still processed
     * but adds no quantity.
     */
    private int parseQuantity(String quantityStr) {
        try {
            return Integer.parseInt(quantityStr.trim());
        } catch (NumberFormatException e) {
            BugsnagManager.notify(e);
            return 0;
        }
    }

    /**
     * Only pers sizes are replaced by a band code. Every other type stores the size unchanged in
     * the size field.
     */
    private String adjustSizeForType(String originalSize, String type) {
        if ("pers".equals(type)) {
            return adjustPersonalizedSize(originalSize);
        }
        size = originalSize;
        return size;
    }

    /**
     * Sizes are in cm and area is in m². For example, 30x40 gives 1200 / 10000 = 0.12. A size that
     * is not two numbers, such as "30", gives 0 for all three.
     */
    private void calculateDimensions(String size, String type) {
        // encad lines keep the width, length and area already set. A size with more parts, such as
        // 30x40x5, uses the first two, and Double.parseDouble ignores spaces around each number.
        if (!"encad".equals(type)) {
            dimensions = size.replace("X", "x").split("x");
            try {
                width = Double.parseDouble(dimensions[0]);
                length = Double.parseDouble(dimensions[1]);
                area = (width * length) / 10000.0;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                BugsnagManager.notify(e);
                width = 0;
                length = 0;
                area = 0;
            }
        }
    }

    /**
     * The two SKUs passed to fineArtGf become its sku60 and sku110. porArea prices sheet materials
     * per m². A paper not listed here leaves the summary and the result fields untouched.
     */
    private void handleFineArtOrArea(String paper, String originalSize, int quantity) {
        switch (paper) {
            case "Lustre":
                fineArtGf("P58", "P57", originalSize, quantity);
                break;
            case "Matte":
                fineArtGf("P55", "P56", originalSize, quantity);
                break;
            case "MatteFibra":
                fineArtGf("P48", "P50", originalSize, quantity);
                break;
            case "PhotoRag":
                fineArtGf("X63", "X16", originalSize, quantity);
                break;
            case "ArtCanvas":
                fineArtGf("X26", "X22", originalSize, quantity);
                break;
            case "RagUltraSmotch":
                fineArtGf("X70", "X18", originalSize, quantity);
                break;
            case "RagBaryta":
                fineArtGf("X20", "X23", originalSize, quantity);
                break;
            case "Albrecht":
                fineArtGf("X74", "X72", originalSize, quantity);
                break;
            case "German":
                fineArtGf("X68", "XXX", originalSize, quantity);
                break;
            case "RagBright":
                fineArtGf("X65", "XXX", originalSize, quantity);
                break;
            case "WTurner":
                fineArtGf("X62", "X15", originalSize, quantity);
                break;
            case "Museum":
                fineArtGf("X44", "XXX", originalSize, quantity);
                break;
            case "Torchon":
                fineArtGf("X45", "XXX", originalSize, quantity);
                break;
            case "RagSatin":
                fineArtGf("X66", "X19", originalSize, quantity);
                break;
            case "Bamboo":
                fineArtGf("X43", "X71", originalSize, quantity);
                break;
            case "Lona":
                porArea("P11", originalSize, quantity);
                break;
            case "Vinil":
                porArea("P12", originalSize, quantity);
                break;
            case "FoamBranco":
                porArea("F00", originalSize, quantity);
                break;
            case "FoamPreto":
                porArea("F01", originalSize, quantity);
                break;
            case "Foam Kraft":
                porArea("F02", originalSize, quantity);
                break;
            case "Ima":
                porArea("I01", originalSize, quantity);
                break;
            case "Pet":
                porArea("L01", originalSize, quantity);
                break;
            case "Adesivo":
                porArea("A00", originalSize, quantity);
                break;
        }
    }
    
    /**
     * Sizes match only as exact strings, so 20.1x29.1 maps to a fixed SKU but 20.10x29.10 goes to
     * the catalog lookup. A null or empty SKU adds nothing.
     */
    private void handleSublimation(String originalSize, int quantity) {
        String sku = switch (originalSize) {
            case "20.1x29.1" -> "C67";
            case "20.2x29.2" -> "C69";
            case "20.3x29.3" -> "A04";
            case "20.4x29.4" -> "A05";
            case "20.5x29.5" -> "A06";
            case "22.0x11.0", "22.1x11.1", "22.2x11.2" -> "C84";
            case "21.0x9.7" -> "C81";
            case "21.0x9.6" -> "C96";
            case "21.0x9.8" -> "C83";
            case "21.0x15.1" -> "C87";
            case "25.1x9.2" -> "C80";
            case "20.9x9.7" -> "C89";
            case "21.0x9.0" -> "C97";
            case "20.9x15.1" -> "C86";
            case "20.9x9.6" -> "C79";
            case "17.7x14.0" -> "C98";
            case "27.2x19.0" -> "C99";
            case "27.2x19.1" -> "C90";
            case "19.8x14.5" -> "R21";
            default -> ListaHashMap.getIndiceSku(originalSize);
        };

        if (sku != null && !sku.isEmpty()) {
            // Empty type and paper mean soma applies no pers rule and consolida no Silk fallback.
            consolida(originalSize, sku, quantity, originalSize, "", "");
        }
    }

    /**
     * Silk looks up the size with an s prefix and otherwise uses the prefixed size as the SKU, so
     * Silk 20x30 with no match is stored under key 20x30_s20x30. pers uses the area band code, and
     * any other size except "-" falls back to itself.
     */
    private void handleDefaultCase(String originalSize, String type, String paper, int quantity) {
        String sku;
        if (paper.equals("Silk")) {
            sku = ListaHashMap.getIndiceSku("s" + originalSize);
            if (sku == null) sku = "s" + originalSize;
        } else if ("pers".equals(type)) {
            sku = adjustPersonalizedSize(originalSize);
        } else if (!"-".equals(originalSize)) {
            sku = ListaHashMap.getIndiceSku(originalSize);
            if (sku == null) sku = originalSize;
        } else if ("encad".equals(type)) {
            sku = ListaHashMap.getIndiceSku(originalSize);
        } else {
            sku = originalSize;
        }
    
        consolida(originalSize, sku, quantity, originalSize, type, paper);
    }

    /**
     * Uses width × length in cm², not the m² area field. 10x15 = 150 gives D06, 15x20 = 300 gives
     * D05, and 40x30 = 1200 exceeds every band and keeps the original size.
     */
    private String adjustPersonalizedSize(String originalSize) {
        double calculatedArea = width * length;

        if (calculatedArea <= 155.045) {
            size = "D06";
        } else if (calculatedArea <= 328.325) {
            size = "D05";
        } else if (calculatedArea <= 619.155) {
            size = "D08";
        } else if (calculatedArea <= 774.705) {
            size = "D02";
        } else if (calculatedArea <= 930.255) {
            size = "D03";
        } else {
            size = originalSize;
        }

        return size;
    }

    /**
     * Replaces any entry for key with total = quantity × price, so the cumulative quantity from
     * consolida is repriced at the current price. For stores, the sizes 10.2x15.2 and 15.2x21.6
     * divide by fator20 unless the item is pers. With fator20 2.0, price 10 and quantity 3, the
     * total is 15.
     */
    public void soma(String key, double quantity, double price, String displaySize, String type) {

        if (isStore) {
            if ("pers".equals(type)) {
                price /= storeMultiplier;
            } else {
                String[] keyParts = key.split("_");
                String size = keyParts[0];
                switch (size) {
                    case "10.2x15.2", "15.2x21.6" -> 
                            price /= Double.parseDouble(ConfigSessao.getPropriedade("fator20"));
                    default -> price /= storeMultiplier;
                }
            }
        }
        double total = quantity * price;
        // The last field is the key text after its first underscore, which is the SKU when the
        // size has no underscore.
        summary.put(key, "null;" + quantity + ";" + price + ";" + total + ";" + displaySize + ";" + key.split("_")[1]);
    }

    /**
     * A zero catalog price falls back to the price of the s-prefixed size for Silk, or of the raw
     * size otherwise. The quantity is added to the stored field 1, so 0.4 stored plus 0.8 new
     * passes 1.2 to soma, which applies the store divisor.
     */
    public void consolida(String originalSize, String sku, double quantity, String originalSizeForDisplay, String type, String paper) {
        String key = originalSize + "_" + sku;
        String existing = summary.get(key);
        double newQty = quantity;
        double newValue;
        double price = Double.parseDouble(ListaHashMap.getPriceIndice(sku));
        if (price == 0.0) {
            if ("Silk".equals(paper)) {
                price = Double.parseDouble(ListaHashMap.getPriceIndice("s" + originalSize));
            } else {
                price = Double.parseDouble(ListaHashMap.getPriceIndice(originalSize));
            }
        }
    
        newValue = newQty * price; 
    
        if (existing != null) {
            String[] parts = existing.split(";");
            newQty += Double.parseDouble(parts[1]); 
            newValue += Double.parseDouble(parts[3]);
        }
    
        soma(key, newQty, price, originalSizeForDisplay, type);
    }

    /**
     * basePrice is the per-m² catalog price after the store divisor. As in the extra-service step,
     * the total uses the raw area and the quantity uses the floored one. For example, 20x30 (0.06
     * m²), qty 3 and base 40 give 7.2. After a merge, precoFinalItem holds the key's running
     * total.
     */
    public void porArea(String sku, String originalSize, int qty) {
        double basePrice = Double.parseDouble(ListaHashMap.getPriceIndice(sku)) / storeMultiplier;
        double itemPrice = qty * area * basePrice;
        if (area < 0.00501) area = 0.005;
        double totalQty = area * qty;
        String key = originalSize + "_" + sku;
        String existing = summary.get(key);
        if (existing == null) {
            summary.put(key, sku + ";" + totalQty + ";" + basePrice + ";" + itemPrice + ";" + originalSize + ";" + sku);
        } else {
            String[] parts = existing.split(";");
            totalQty += Double.parseDouble(parts[1]);
            itemPrice += Double.parseDouble(parts[3].replace(",", "."));
            summary.put(key, sku + ";" + totalQty + ";" + basePrice + ";" + itemPrice + ";" + originalSize + ";" + sku);
        }
        precoBase = basePrice;
        precoFinalItem = itemPrice;
    }

    /**
     * Prices a roll print by length. The chosen SKU's price is multiplied by copies × the charged
     * side in metres, and consolida records that length as the quantity. precoBase and
     * precoFinalItem are divided by storeMultiplier here, while the summary entry gets its divisor
     * in soma.
     */
    public void fineArtGf(String sku60, String sku110, String originalSize, int qty) {
        double price60 = Double.parseDouble(ListaHashMap.getPriceIndice(sku60));
        double price110 = Double.parseDouble(ListaHashMap.getPriceIndice(sku110));

        double total60 = 0;
        double total110 = 0;

        // Orientation does not matter, because the branches compare the short and long sides.
        double Menor = Math.min(width, length);
        double Maior = Math.max(width, length);

        // Both sides are under 60.1, so only the short side is charged: 40x50 with 2 copies
        // records 2 × 0.4 = 0.8 of sku60.
        if (Menor < 60.1 && Maior < 60.1) {
            total60 = qty * price60 * (Menor / 100);
            precoBase = price60;
            consolida(originalSize, sku60, qty * (Menor / 100), originalSize, "", "");
        } else if (Menor < 60.1 && Maior > 110) {
            total60 = qty * price60 * (Maior / 100);
            precoBase = price60;
            consolida(originalSize, sku60, qty * (Maior / 100), originalSize, "", "");
        } else if (Menor < 60.1 && Maior > 60 && Maior < 110.1) {
            total60 = qty * price60 * (Maior / 100);
            total110 = qty * price110 * (Menor / 100);
            // A tie or a zero 60 price falls through to the 110 roll; a zero 110 price (no such
            // roll) keeps the 60 roll.
            if (total60 > 0 && (total110 <= 0 || total60 < total110)) {
                precoBase = price60;
                consolida(originalSize, sku60, qty * (Maior / 100), originalSize, "", "");
            } else {
                total60 = 0;
                total110 = qty * price110 * (Menor / 100);
                precoBase = price110;
                consolida(originalSize, sku110, qty * (Menor / 100), originalSize, "", "");
            }
        } else if (Menor > 60 && Maior > 60) {
            total110 = qty * price110 * ((Maior > 110 ? Maior : Menor) / 100);
            precoBase = price110;
            consolida(originalSize, sku110, qty * ((Maior > 110 ? Maior : Menor) / 100), originalSize, "", "");
        } else if (Menor < 110.1 && Maior >= Menor) {
            total110 = qty * price110 * (Maior / 100);
            precoBase = price110;
            consolida(originalSize, sku110, qty * (Maior / 100), originalSize, "", "");
        }

        // The item price is the smaller of two positive totals, or the only positive one. Totals
        // of 30 and 0 give 30, which becomes 24 with storeMultiplier 1.25.
        precoFinalItem = (total60 > 0 && total110 > 0) ? Math.min(total60, total110) : (total60 > 0 ? total60 : total110);
        precoFinalItem /= storeMultiplier;
        precoBase /= storeMultiplier;
        if (precoFinalItem <= 0.0) {
            precoFinalItem = Math.max(total60 / storeMultiplier, total110 / storeMultiplier);
        }
    }

    public double getPrecoFinal() {
        return precoFinalItem;
    }

    public double getPrecoBase() {
        return precoBase;
    }

    /**
     * The five extras reuse the SKUs that handleFineArtOrArea gives the same materials.
     */
    private String getExtraServiceSku(String extraService) {
        return switch (extraService) {
            case "Adesivo" -> "A00";
            case "Pet" -> "L01";
            case "FoamBranco" -> "F00";
            case "FoamPreto" -> "F01";
            case "Ima" -> "I01";
            default -> null; // Retorna null se não houver serviço extra mapeado
        };
    }

    /**
     * Recomputed on each call by summing field 3 of every entry, extras included. An empty summary
     * gives 0, and a comma in a stored total is read as a decimal point.
     */
    public double getTotalPrice() {
        totalPrice = 0.0;
        for (String value : summary.values()) {
            String[] parts = value.split(";");
            totalPrice += Double.parseDouble(parts[3].replace(",", "."));
        }
        return totalPrice;
    }

    /**
     * unitPrice is final and set to 0.0 in the constructor, so this returns 0.0.
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    public Map<String, String> getSummary() {
        return new HashMap<>(summary); // Retorna uma cópia para evitar modificações externas
    }
}
