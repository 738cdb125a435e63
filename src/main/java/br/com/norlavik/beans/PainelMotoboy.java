package br.com.norlavik.beans;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.DistanciaWS;
import br.com.norlavik.view.PainelThumbsPedido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Motoboy delivery: the delivery address (PainelCorreio's form), the driving distance from the
 * chosen store (session "ceporigem", set by the order view) through DistanciaWS, and the freight
 * from it, handed to the view for that store. Cancelling clears the view's delivery choice.
 */
public class PainelMotoboy extends PainelCorreio {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PainelMotoboy.class);
    /** The freight: a fixed part plus a price a kilometre of the route. */
    private static final double TAXA_FIXA = 7.00, POR_KM = 1.50;

    public PainelMotoboy(PainelThumbsPedido parent, boolean modal) {
        super(parent, modal, "Entrega por Motoboy");
    }

    @Override
    protected boolean confirma() {
        String endereco = enderecoTexto();
        String distancia = DistanciaWS.calcular(endereco);
        // The freight is rounded to cents. For example, "3.4 km" gives 7.00 + 1.50 × 3.4 = 12.10.
        double frete = Math.round((TAXA_FIXA + POR_KM * km(distancia)) * 100) / 100.0;
        LOGGER.info("Motoboy até {}: {}, frete {}", endereco, distancia, frete);
        gravaEndereco(endereco + " (" + distancia + ")");
        // One origin CEP stores the freight through setvalorMotoBoyPcd. Every other origin, an
        // unset one included, goes to setvalorMotoBoyPcf.
        if ("30112-020".equals(ConfigSessao.getPropriedade("ceporigem"))) {
            painel.setvalorMotoBoyPcd(frete);
        } else {
            painel.setvalorMotoBoyPcf(frete);
        }
        return true;
    }

    /** Kilometres of a distance as Google writes it: "3.4 km", "1,204 km", "850 m". */
    static double km(String distancia) {
        // Commas are taken as thousands separators, so "1,204 km" reads as 1204. A text with no
        // digits makes parseDouble throw NumberFormatException.
        String d = distancia.trim().toLowerCase().replace(",", "");
        double valor = Double.parseDouble(d.replaceAll("[^0-9.]", ""));
        // Anything not ending in "km" is metres, so "850 m" gives 0.85.
        return d.endsWith("km") ? valor : valor / 1000;
    }
}
