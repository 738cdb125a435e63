package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

/**
 * Grandes formatos: a roll or area paper as CartCalculationModel prices it, a size in whole cm
 * whose smaller side fits the widest roll the paper has (110 cm, or 60 cm where the model knows
 * no 110 cm SKU), colour and quantity.
 */
public class PainelConfigGrandesFormatos extends PainelConfigBase {

    private static final long serialVersionUID = 1L;
    /** Papers CartCalculationModel.fineArtGf prices on the 60 cm roll only (their 110 SKU is "XXX"). */
    private static final List<String> SO_ROLO_60 = List.of("German", "RagBright", "Museum", "Torchon");

    private final JComboBox<String> papel;
    private final JSpinner largura;
    private final JSpinner altura;
    private final JComboBox<String> cor;
    private final JSpinner quantidade;

    public PainelConfigGrandesFormatos(MainPhoto parent, boolean modal) {
        this(parent, modal, "Grandes formatos", "Lustre", "Matte", "Lona", "Vinil", "FoamBranco", "FoamPreto",
                "Foam Kraft", "Ima", "Pet", "Adesivo");
    }

    protected PainelConfigGrandesFormatos(MainPhoto parent, boolean modal, String titulo, String... papeis) {
        super(parent, modal, titulo);
        papel = combo("Papel", papeis);
        largura = numero("Largura (cm)", 30, 1, 1000);
        altura = numero("Altura (cm)", 40, 1, 1000);
        cor = combo("Cor", CORES);
        quantidade = numero("Quantidade", 1, 1, 999);
        // Cancelling leaves MainPhoto's quantity as it was.
        quant = parent.getQuant() == null ? "1" : parent.getQuant();
    }

    @Override
    protected boolean confirma() {
        int l = (Integer) largura.getValue();
        int a = (Integer) altura.getValue();
        // Only the smaller side is checked, so 50x500 passes on a 60 cm roll. The longer side is
        // bounded only by the spinner's 1000.
        int rolo = SO_ROLO_60.contains(valor(papel)) ? 60 : 110;
        if (Math.min(l, a) > rolo) {
            JOptionPane.showMessageDialog(this, "O menor lado deve ter até " + rolo + " cm para o papel "
                    + valor(papel) + ".", "Atenção", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        // Width first, e.g. "30x40". The same text goes to PADRAO_T and to setTamanhoBig.
        String t = l + "x" + a;
        grava("gf", t, valor(papel), valor(cor), "");
        parent.setTamanhoBig(t);
        // Unlike PainelConfigProduto, the quantity is not handed to MainPhoto here. Callers read
        // it through getQuant.
        quant = String.valueOf(quantidade.getValue());
        return true;
    }
}
