/*
 * Collects a delivery address and checks its CEP, then logs into the store as the customer, opens
 * a fresh quote and reads the quote's shipping methods to find the Sedex price. The address is
 * saved to the session and the price is passed to PainelThumbsPedido only after a price is found.
 * Subclasses replace the pricing step by overriding confirma and reuse enderecoTexto and
 * gravaEndereco. The Cancelar button and the window's close box both go through cancela.
 */
package br.com.norlavik.beans;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.view.PainelThumbsPedido;

import com.alibaba.fastjson.JSONObject;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import weldevel.WeldeVel;
import weldevel.models.Address;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sedex delivery: the delivery address (session s* keys, prefilled from the account) and the
 * freight the store estimates for it, handed to the order view. Cancelling or closing clears the
 * view's delivery choice. PainelMotoboy reuses the address form and prices by distance instead.
 */
public class PainelCorreio extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PainelCorreio.class);
    /**
     * ROTULOS and CHAVES are parallel arrays: index i labels field i and stores it. Index 0 must
     * stay the CEP, which cepValido and confirma read as campos[0].
     */
    private static final String[] ROTULOS = {"CEP", "Endereço", "Número", "Bairro", "Complemento", "Cidade"};
    private static final String[] CHAVES = {"sCEP", "sENDERECO", "sNUMERO", "sBAIRRO", "sCOMPLEMENTO", "sCIDADE"};
    // The carrier and method PainelThumbsPedido.setEntrega names for Sedex (codesedex/metodosedex).
    private static final String CARRIER = "correios", METODO = "correios03220";

    protected final transient PainelThumbsPedido painel;
    /**
     * There is one text field per CHAVES entry. confirma also relies on their order: 1 to 4 are
     * street lines and 5 is the city.
     */
    private final JTextField[] campos = new JTextField[CHAVES.length];

    public PainelCorreio(PainelThumbsPedido parent, boolean modal) {
        this(parent, modal, "Entrega por Sedex");
    }

    protected PainelCorreio(PainelThumbsPedido parent, boolean modal, String titulo) {
        // The owner is the window that holds the order panel. Modal blocks the whole application,
        // not just that window.
        super(SwingUtilities.getWindowAncestor(parent), titulo, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.painel = parent;
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 6));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < CHAVES.length; i++) {
            // Each field is prefilled from the session key, or left empty when the key is absent.
            campos[i] = new JTextField(ConfigSessao.getPropriedade(CHAVES[i], ""), 24);
            form.add(new JLabel(ROTULOS[i] + ":"));
            form.add(campos[i]);
        }
        JButton ok = new JButton("Confirmar");
        JButton cancela = new JButton("Cancelar");
        ok.addActionListener(e -> {
            // The CEP check runs first, so no store request is made for a malformed CEP. The
            // dialog closes only when both checks accept.
            if (cepValido() && confirma()) {
                dispose();
            }
        });
        cancela.addActionListener(e -> cancela());
        // Closing the window does nothing by itself; the listener below sends it to cancela, which
        // clears the delivery choice just as the Cancelar button does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancela();
            }
        });
        JPanel botoes = new JPanel();
        botoes.add(ok);
        botoes.add(cancela);
        add(form, BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        // The dialog is sized once here, since every field is added in this constructor.
        pack();
        setLocationRelativeTo(parent);
    }

    private void cancela() {
        painel.clearButtonEntrega();
        dispose();
    }

    /** The CEP as 00000-000; false (and a message) when it is not one. */
    private boolean cepValido() {
        // Only the digits are kept. For example, "12345 678" becomes "12345678", which passes and
        // is written back as "12345-678".
        String cep = campos[0].getText().replaceAll("\\D", "");
        if (cep.length() != 8) {
            JOptionPane.showMessageDialog(this, "Informe um CEP válido (00000-000).", "CEP", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        campos[0].setText(cep.substring(0, 5) + "-" + cep.substring(5));
        return true;
    }

    /** The address as typed, joined for the order's _endereco_entrega. */
    protected String enderecoTexto() {
        // Fields 1 to 5 are joined, blank ones skipped, with the formatted CEP last. For example,
        // Rua A, 10, Centro, a blank complement and Cidade give "Rua A, 10, Centro, Cidade,
        // 12345-678".
        List<String> partes = new ArrayList<>();
        for (int i = 1; i < campos.length; i++) {
            if (!campos[i].getText().isBlank()) {
                partes.add(campos[i].getText().trim());
            }
        }
        partes.add(campos[0].getText());
        return String.join(", ", partes);
    }

    /** Writes the typed address to the session's delivery keys. */
    protected void gravaEndereco(String entrega) {
        // The values are trimmed. The CEP written here is the one cepValido has already formatted.
        for (int i = 0; i < CHAVES.length; i++) {
            ConfigSessao.setPropriedade(CHAVES[i], campos[i].getText().trim());
        }
        ConfigSessao.setPropriedade("_endereco_entrega", entrega);
    }

    /** Asks the store for its Sedex price to the address; false keeps the dialog open. */
    protected boolean confirma() {
        // The address is built from the typed fields plus the session keys for state, country and
        // customer.
        Address endereco = new Address();
        endereco.setPostcode(campos[0].getText());
        // The street lines are the raw field texts, untrimmed and with blanks kept, in the order
        // address, number, bairro, complement.
        endereco.setStreet(Arrays.asList(campos[1].getText(), campos[2].getText(), campos[3].getText(), campos[4].getText()));
        endereco.setCity(campos[5].getText());
        endereco.setRegion(ConfigSessao.getPropriedade("sESTADO"));
        endereco.setRegion_id(ConfigSessao.getPropriedade("sESTADOID"));
        endereco.setRegion_code(ConfigSessao.getPropriedade("sESTADOCODE"));
        endereco.setCountry_id(ConfigSessao.getPropriedade("PAISID"));
        endereco.setFirstname(ConfigSessao.getPropriedade("NOME"));
        endereco.setLastname(ConfigSessao.getPropriedade("SOBRE"));
        endereco.setEmail(ConfigSessao.getPropriedade("email"));
        endereco.setTelephone(ConfigSessao.getPropriedade("PRINCIPAL"));
        // frete stays null unless a matching method is found. A runtime failure in any store call
        // also leaves it null, and the failure is reported.
        Double frete = null;
        try {
            WeldeVel client = new WeldeVel("https://loja.example");
            client.loginAsClient(ConfigSessao.getPropriedade("email"), ConfigSessao.getPropriedade("senha"));
            client.myCart().newQuote(null);
            List<Object> metodos = client.myCart().getShippingMethods(endereco);
            // A null method list is treated as empty.
            for (Object o : metodos == null ? List.of() : metodos) {
                JSONObject m = (JSONObject) o;
                // Both the carrier code and the method code must match. If several methods match,
                // the last one's amount is used.
                if (CARRIER.equals(m.getString("carrier_code")) && METODO.equals(m.getString("method_code"))) {
                    frete = m.getDouble("amount");
                }
            }
            client.logout();
        } catch (RuntimeException e) {
            BugsnagManager.notify(e);
        }
        // With no price the dialog stays open and nothing is saved.
        if (frete == null) {
            LOGGER.info("Sedex sem preço para o CEP {}", campos[0].getText());
            JOptionPane.showMessageDialog(this, "Não foi possível calcular o Sedex para este CEP.\nConfira o endereço ou escolha outra entrega.", "Sedex", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // The address is saved only once a price exists, so a failed lookup leaves the session's
        // address keys unchanged.
        gravaEndereco(enderecoTexto());
        painel.setvalorSedex(frete);
        return true;
    }
}
