package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The frame shared by the step-2 configuration dialogs: a column of labelled fields, OK and
 * Cancelar. OK writes only when confirma() accepts; Cancelar and closing write nothing.
 */
public abstract class PainelConfigBase extends JDialog {

    private static final long serialVersionUID = 1L;
    protected static final String[] CORES = {"Original", "P&B", "Sepia"};

    protected final transient MainPhoto parent;
    private final JPanel form = new JPanel(new GridLayout(0, 2, 8, 6));
    /** "0" until OK is accepted. */
    protected String quant = "0";

    protected PainelConfigBase(MainPhoto parent, boolean modal, String titulo) {
        super(parent, titulo, modal);
        this.parent = parent;
        // Closing the window acts like Cancelar: confirma is not called and nothing is written.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton ok = new JButton("OK");
        JButton cancela = new JButton("Cancelar");
        // Only an accepted confirma closes. When it returns false, the fields keep what was typed.
        ok.addActionListener(e -> {
            if (confirma()) {
                dispose();
            }
        });
        cancela.addActionListener(e -> dispose());
        JPanel botoes = new JPanel();
        botoes.add(ok);
        botoes.add(cancela);
        add(form, BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    /** Checks the choices and writes them; false keeps the dialog open. */
    protected abstract boolean confirma();

    @Override
    public void setVisible(boolean b) {
        // Laid out on first show, after the subclass has added all its fields.
        if (b && !isDisplayable()) {
            // isDisplayable is false before the first pack and again after dispose, so a dialog
            // reopened after dispose is laid out anew.
            pack();
            setLocationRelativeTo(getParent());
        }
        super.setVisible(b);
    }

    /** Adds a labelled field, named after its label. */
    protected <T extends JComponent> T campo(String rotulo, T c) {
        c.setName(rotulo);
        form.add(new JLabel(rotulo));
        form.add(c);
        return c;
    }

    protected JComboBox<String> combo(String rotulo, String... itens) {
        return campo(rotulo, new JComboBox<>(itens));
    }

    protected JSpinner numero(String rotulo, int valor, int min, int max) {
        return campo(rotulo, new JSpinner(new SpinnerNumberModel(valor, min, max, 1)));
    }

    protected static String valor(JComboBox<String> c) {
        // Combos built with items start on the first item, so this is null only if the selection
        // has been cleared.
        return (String) c.getSelectedItem();
    }

    /**
     * Writes SERVICO, every PADRAO_* key verificaPadrao checks and MODELO through MainPhoto, the
     * keys that do not apply as "Sem ..." or "". A binding configured before is dropped, as
     * MainPhoto warns before opening any other configuration over it.
     */
    protected void grava(String servico, String t, String p, String c, String b, String m, String cm,
            String f, String cf, String modelo) {
        Propertie config = new Propertie();
        config.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        // The binding is cleared only when moving away from encad. Saving encad again keeps
        // CONFIG_ENCAD as written.
        if ("encad".equals(config.getVariavel("SERVICO")) && !"encad".equals(servico)) {
            PainelConfigEncad.limpa();
            parent.setLiberacaoEncad(false);
        }
        String[] chaves = {"SERVICO", "PADRAO_T", "PADRAO_P", "PADRAO_C", "PADRAO_B", "PADRAO_M", "PADRAO_CM",
            "PADRAO_F", "PADRAO_CF", "MODELO"};
        // valores must follow the order of chaves: valores[i] is written under chaves[i].
        String[] valores = {servico, t, p, c, b, m, cm, f, cf, modelo};
        for (int i = 0; i < chaves.length; i++) {
            parent.setPadrao(chaves[i], valores[i]);
        }
    }

    /** A work with neither border, margin nor filete. */
    protected void grava(String servico, String t, String p, String c, String modelo) {
        // B, M and F get their "Sem ..." texts, while CM and CF are written empty.
        grava(servico, t, p, c, "Sem borda", "Sem margem", "", "Sem filete", "", modelo);
    }

    public String getQuant() {
        return quant;
    }
}
