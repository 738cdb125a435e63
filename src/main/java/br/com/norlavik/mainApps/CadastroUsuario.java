/*
 * Fills one text field per session key from ConfigSessao, plus a state combo, and on Confirmar
 * checks them all before writing anything back. Only when every check passes does confirmar copy
 * the fields into the session, mirror the address keys into their "s" keys, split the document
 * into CPF or CNPJ with TIPO, order the phones into CELULAR and TELEFONE, and set the state by
 * region id. The caller reads getConfirma once the dialog has been disposed.
 */
package br.com.norlavik.mainApps;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.ValidadorDocumento;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Shows the account data AutenticaUser found wanting (code 2: missing data, code 3: invalid
 * phones) and lets the user correct it for this session. Confirmar closes the dialog only when
 * every field is valid; Cancelar or closing the window leaves getConfirma() false.
 */
public class CadastroUsuario extends JDialog {

    private static final long serialVersionUID = 1L;
    // Session keys edited here; the address keys also have the "s" copy AutenticaUser writes.
    private static final String[] KEYS = {"NOME", "SOBRE", "DOC", "PRINCIPAL", "OPCIONAL", "CEP", "ENDERECO", "NUMERO", "BAIRRO", "COMPLEMENTO", "CIDADE"};
    private static final String[] LABELS = {"Nome", "Sobrenome", "CPF ou CNPJ", "Telefone principal", "Telefone opcional", "CEP", "Endereço", "Número", "Bairro", "Complemento", "Cidade"};
    // In the order of the region ids 485 to 511 (ConfigSessao.setEstadoPorRegionId).
    private static final String[] UFS = "AC AL AP AM BA CE ES GO MA MT MS MG PA PB PR PE PI RJ RN RS RO RR SC SP SE TO DF".split(" ");

    /**
     * Parallel to KEYS and LABELS: campos[i] edits KEYS[i].
     */
    private final JTextField[] campos = new JTextField[KEYS.length];
    /**
     * The selected index becomes a region id as 485 plus the index, so UFS must keep its order.
     */
    private final JComboBox<String> estado = new JComboBox<>(UFS);
    private boolean confirma;

    public CadastroUsuario(PhotoKiosk parent, boolean modal, int code) {
        super(parent, "Atualize seu cadastro", modal);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Any code other than 3 gets the incomplete-data notice.
        String aviso = code == 3
                ? "Telefone(s) inválido(s). Use (00) 0000-0000 ou (00) 90000-0000."
                : "Seu cadastro está incompleto. Preencha os dados abaixo.";
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < KEYS.length; i++) {
            // DOC has no session key of its own; it shows CPF unless that is blank, then CNPJ.
            String valor = "DOC".equals(KEYS[i])
                    ? ConfigSessao.getPropriedade("CPF", "").isBlank() ? ConfigSessao.getPropriedade("CNPJ", "") : ConfigSessao.getPropriedade("CPF")
                    : ConfigSessao.getPropriedade(KEYS[i], "");
            campos[i] = new JTextField(valor, 22);
            form.add(new JLabel(LABELS[i]));
            form.add(campos[i]);
        }
        // A non-editable combo ignores a value not in UFS and keeps its first entry.
        estado.setSelectedItem(ConfigSessao.getPropriedade("ESTADOCODE", "SP"));
        form.add(new JLabel("Estado"));
        form.add(estado);

        JButton btConfirmar = new JButton("Confirmar");
        btConfirmar.addActionListener(e -> confirmar());
        JButton btCancelar = new JButton("Cancelar");
        btCancelar.addActionListener(e -> dispose());
        JPanel botoes = new JPanel();
        botoes.add(btConfirmar);
        botoes.add(btCancelar);

        JLabel label = new JLabel(aviso);
        label.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        add(label, BorderLayout.NORTH);
        add(form, BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private String campo(String key) {
        // The key must be in KEYS; any other gives index -1 and throws.
        return campos[List.of(KEYS).indexOf(key)].getText().trim();
    }

    private void confirmar() {
        List<String> erros = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            // Every field but COMPLEMENTO is required.
            if (!"COMPLEMENTO".equals(KEYS[i]) && campos[i].getText().isBlank()) {
                erros.add(LABELS[i]);
            }
        }
        String doc = campo("DOC");
        // An empty document was already reported as blank above, so it is not checked twice.
        if (!doc.isEmpty() && !ValidadorDocumento.validarDocumento(doc)) {
            erros.add("CPF ou CNPJ inválido");
        }
        String principal = campo("PRINCIPAL");
        String opcional = campo("OPCIONAL");
        // The same phone rules AutenticaUser applies at login.
        if (!AutenticaUser.validaPrincipal(principal) || !AutenticaUser.validaOpcional(opcional)) {
            erros.add("Telefones: use (00) 0000-0000 ou (00) 90000-0000");
        }
        // Accepts "12345-678" and "12345678".
        if (!campo("CEP").isEmpty() && !campo("CEP").matches("\\d{5}-?\\d{3}")) {
            erros.add("CEP: use 00000-000");
        }
        if (campo("BAIRRO").chars().anyMatch(Character::isDigit)) {
            erros.add("Bairro sem números");
        }
        // On any error the session stays untouched and the dialog stays open for another try.
        if (!erros.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Corrija:\n" + String.join("\n", erros), "Cadastro", JOptionPane.WARNING_MESSAGE);
            return;
        }
        for (String key : List.of("NOME", "SOBRE")) {
            ConfigSessao.setPropriedade(key, campo(key));
        }
        for (String key : List.of("CEP", "ENDERECO", "NUMERO", "BAIRRO", "COMPLEMENTO", "CIDADE")) {
            ConfigSessao.setPropriedade(key, campo(key));
            ConfigSessao.setPropriedade("s" + key, campo(key));
        }
        // Counts digits only, so "12.345.678/0001-95" gives 14 and is stored as CNPJ with TIPO
        // "j"; any other length is stored as CPF with TIPO "f".
        boolean cnpj = doc.replaceAll("\\D", "").length() == 14;
        ConfigSessao.setPropriedade(cnpj ? "CNPJ" : "CPF", doc);
        ConfigSessao.setPropriedade("TIPO", cnpj ? "j" : "f");
        // The mobile number (15 characters) is CELULAR, the landline TELEFONE.
        boolean troca = principal.length() == 14 && opcional.length() == 15;
        ConfigSessao.setPropriedade("CELULAR", troca ? opcional : principal);
        ConfigSessao.setPropriedade("TELEFONE", troca ? principal : opcional);
        ConfigSessao.setPropriedade("PRINCIPAL", principal);
        ConfigSessao.setPropriedade("OPCIONAL", opcional);
        // DF, at index 26, gives region id 511.
        ConfigSessao.setEstadoPorRegionId(485 + estado.getSelectedIndex());
        // Set only here, after all checks pass and the session is written.
        confirma = true;
        dispose();
    }

    public boolean getConfirma() {
        return confirma;
    }
}
