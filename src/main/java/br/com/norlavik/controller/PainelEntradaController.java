/*
 * Controls the envelope-entry panel. When the phone field loses focus, it looks up that customer's
 * open envelopes. When the final button is pressed, it validates the form, inserts or updates the
 * envelope row in a DBF table, checks the "Envelope" file under PATH_OS, copies it to the server,
 * optionally runs a remote receipt script, and shows a message carrying a Pix copy-and-paste code.
 * Blocking work runs as tasks on one static single-thread executor, and view updates made from
 * those tasks are posted back through SwingUtilities.invokeLater. The EnvelopeData field is the
 * shared state: construction fills server, table and envelope prefix from the session ip, the
 * handlers copy form values into it, and each database step reads from it, while ensureConnection
 * opens the DBF connection lazily and may first mount an NFS share with sudo.
 */
package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.EnvelopeData;
import br.com.norlavik.util.CRC16CCITT;
import br.com.norlavik.util.ConectaDBF;
import br.com.norlavik.util.ConectaFtp;
import br.com.norlavik.util.DigitoVerificador;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.util.Utils;
import br.com.norlavik.view.PainelEntradaView;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * setView must be called before either handler runs, because handlers, validation and error
 * reporting call view methods directly; only show() checks for a null view.
 */
public class PainelEntradaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PainelEntradaController.class);
    /**
     * Static, so all controller instances share one worker thread. Tasks run one at a time in
     * submit order, which keeps a phone lookup and a save from touching data or condbf at the same
     * moment.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Instance initializers run before the constructor body, so this array is ready when the
     * constructor reaches testNfs. "sudo -S" reads the password from standard input, which
     * executeMountCommand writes; element 5 is the remote export and is reused in the manual-mount
     * hint.
     */
    private final String[] MOUNT_COMMAND = {
            "sudo", "-S", "mount", "-t", "nfs", ConfigSessao.getPropriedade("ip") + ":/sistema/dbfg", "/dbfg_bahia"
    };
    /**
     * Upper bound on distinct envelope numbers listed by buscarEnvelopesPorTelefone; repeated
     * NOENV values do not count toward it.
     */
    private static final int MAX_ENVELOPES = 5;
    /**
     * Number of consecutive failed reservation inserts fetchNextEnvelope accepts before it returns
     * a number without a reserved row.
     */
    private static final int MAX_RESERVAS = 3;

    private PainelEntradaView view;
    private final EnvelopeData data = new EnvelopeData();
    private final Propertie properties = new Propertie();
    /**
     * Null until ensureConnection first runs, and may remain null when the share or driver is
     * unavailable.
     */
    private Connection condbf;
    private final String sudoPassword;
    /**
     * Set to true only at the end of a fully successful final-button run; together with
     * data.isUpdate it is what isPronto reports.
     */
    private boolean isConfirmed;
    /**
     * Shared across recursive fetchNextEnvelope calls so the retry limit spans the whole
     * recursion; both of that method's normal exits set it back to 0.
     */
    private int falhasReserva;

    /**
     * Runs initializeData on the caller's thread, including the NFS mount attempt, so construction
     * can block for about three seconds of retry pauses plus the time taken by sudo processes.
     */
    public PainelEntradaController() {
        this.view = null;
        this.isConfirmed = false;
        this.sudoPassword = ConfigSessao.getPropriedade("pwdr");
        LOGGER.info("63 Inicializando controlador. Senha para NFS configurada.");
        initializeData();
    }

    public void setView(PainelEntradaView view) {
        this.view = view;
    }

    private void initializeData() {
        data.setNumeroOs(ConfigSessao.getPropriedade("_numero_os"));
        // 10,800,000 ms is 3 h, so the date part follows the clock three hours earlier; at 01:30
        // it still holds the previous day. This value later fills DE and DTSI.
        data.setDataSql(new java.sql.Date(new java.util.Date().getTime() - 10800000)); // 3h de defasagem
        // Formatted from the unshifted clock, so HE does not carry the three-hour offset applied
        // to the date above.
        data.setHoraMin(new SimpleDateFormat("HH:mm").format(new java.util.Date()));
        data.setEmailCliente(ConfigSessao.getPropriedade("email"));
        // Must run before the log line below, which prints the server, table and envelope prefix
        // this call sets.
        configureServerSettings();
        data.setUpdate(false);
        LOGGER.info("78 Dados iniciais configurados: Servidor={}, Tabela={}, Noenv={}", data.getServidor(),
                data.getTabela(), data.getNoenv());
        // The result is ignored; salvarOuAtualizarEnvelope and reiniciarConexaoDBF call testNfs
        // again when they need the share.
        testNfs();
    }

    private void configureServerSettings() {
        // The session "ip" property must be present, or contains throws NullPointerException
        // during construction. A match selects server 01, table envelogv and LIKE pattern "6%";
        // anything else selects server 02, enveloba and "1%".
        if (ConfigSessao.getPropriedade("ip").contains("192.168.253")) {
            data.setServidor("01");
            data.setTabela("envelogv");
            data.setNoenv("6%");
        } else {
            data.setServidor("02");
            data.setTabela("enveloba");
            data.setNoenv("1%");
            // Only the second branch rewrites urldbf in the session; server 01 keeps whatever
            // urldbf value the session already holds.
            ConfigSessao.setPropriedade("urldbf", "jdbc:dbf:smb://" + ConfigSessao.getPropriedade("ip") + "/tableos");
        }
    }

    public void show() {
        if (view != null) {
            view.setVisible(true);
        } else {
            LOGGER.info("99 View não inicializada.");
        }
    }

    public boolean isPronto() {
        LOGGER.info("isConfirmed={}, data.isUpdate={}", isConfirmed, data.isUpdate());
        // onFinalButtonClicked clears both flags before it validates, so this stays false while a
        // save is running and after any failed one.
        return isConfirmed && data.isUpdate(); // Só processa se confirmado e atualizado
    }

    public void onTelefoneFocusLost(String telefone) {
        // The raw text is stored at once, before validation, so data.tel can hold an invalid
        // number until the final button copies the field again.
        data.setTel(telefone);
        // Validation and the database lookup run on the executor, so the focus handler returns
        // without waiting for the query.
        EXECUTOR.submit(() -> {
            if (validarTelefone(telefone)) {
                buscarEnvelopesPorTelefone(telefone);
            } else {
                SwingUtilities.invokeLater(() -> view.showError(
                        "Telefone inválido. Use (xx) 9xxxx-xxxx para celular ou (xx) xxxx-xxxx para fixo.",
                        view.getJFormattedTextTel()));
            }
        });
        LOGGER.info("117 vrSinal {} ", ConfigSessao.getPropriedade("vrSinal"));
        // vrPedido must be a number with a comma or dot decimal, or parseDouble throws to the
        // caller after the lookup task is already queued. For example, "12,5" parses as 12.5 and
        // is shown as "12,50".
        double valor = Double.parseDouble(ConfigSessao.getPropriedade("vrPedido").replace(",", "."));
        DecimalFormat df = new DecimalFormat("0.00");
        String valorFormatado = df.format(valor).replace(".", ",");
        view.setJFormattedTextSinal(valorFormatado);
    }

    /**
     * Counts digits only. "(31) 98765-4321" gives 11 digits with 9 after the area code, so it is
     * accepted; "(31) 3456-7890" gives 10 digits without it, so it is accepted; "3198765432" has
     * 10 digits but a 9 after the area code, so it is rejected.
     */
    private boolean validarTelefone(String telefone) {
        String cleanedTel = telefone.replaceAll("[^0-9]", "");
        // Aceita 10 (fixo) ou 11 dígitos (celular)
        if (cleanedTel.length() < 10 || cleanedTel.length() > 11)
            return false;
        // Safe to cut two characters because the length check above guarantees at least 10 digits.
        String numero = cleanedTel.substring(2); // Ignora DDD
        return (numero.startsWith("9") && cleanedTel.length() == 11 && Pattern.matches("\\d{2}9\\d{4}\\d{4}", cleanedTel))
                ||
                (!numero.startsWith("9") && cleanedTel.length() == 10 && Pattern.matches("\\d{2}\\d{4}\\d{4}",
                        cleanedTel));
    }

    /**
     * Runs on the executor thread. It queries nce00200 rather than data's table, so it sees
     * envelopes from both servers whose prefix is 1, 2, 6 or 9 and that have no CUPOM and no NC.
     */
    private void buscarEnvelopesPorTelefone(String telefone) {
        ensureConnection();
        Set<String> envelopesUnicos = new HashSet<>();
        List<String> envelopesFormatados = new ArrayList<>();
        String maisRecente = null;
        String codCliLoja = null;

        try (PreparedStatement stmt = condbf.prepareStatement(
                "SELECT NOENV, DE, CODCLI, DS FROM nce00200 WHERE TEL LIKE ? " +
                        "AND (NOENV LIKE '1%' OR NOENV LIKE '2%' OR NOENV LIKE '6%' OR NOENV LIKE '9%') " +
                        "AND CUPOM IS NULL AND NC IS NULL " +
                        "ORDER BY DE DESC")) {
            // TEL is matched as a substring of the formatted phone, so a row only matches when its
            // TEL is stored in the same "(xx) xxxxx-xxxx" layout.
            stmt.setString(1, "%" + formatarTelefoneParaBusca(telefone) + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                int count = 0;
                while (rs.next() && count < MAX_ENVELOPES) {
                    String env = rs.getString("NOENV");
                    if (envelopesUnicos.add(env)) { // Evita duplicatas com Set
                        String dataEntrada = rs.getString("DE") != null ? rs.getString("DE") : "Sem data";
                        envelopesFormatados.add(dataEntrada + " - " + env);
                        // With DE descending, the first distinct row is the newest, and it alone
                        // supplies the envelope and store code chosen for the form.
                        if (maisRecente == null) {
                            maisRecente = env;
                            codCliLoja = rs.getString("CODCLI");
                        }
                        count++;
                    }
                }
            }
            // Called even when no row matched; the empty list is what makes the view switch to a
            // new envelope.
            updateViewWithEnvelopes(envelopesFormatados, maisRecente, codCliLoja);
        } catch (SQLException e) {
            LOGGER.info("166 buscarEnvelopesPorTelefone {} ", e);
            handleSQLException("Erro ao buscar envelopes por telefone", e);
        }
    }

    /**
     * Rebuilds the display layout from the digits: "31987654321" becomes "(31) 98765-4321",
     * "3134567890" becomes "(31) 3456-7890", and any other length is returned as bare digits.
     */
    private String formatarTelefoneParaBusca(String telefone) {
        String cleanedTel = telefone.replaceAll("[^0-9]", "");
        return cleanedTel.length() == 11 ?
                "(" + cleanedTel.substring(0, 2) + ") " + cleanedTel.substring(2, 7) + "-" + cleanedTel.substring(7) :
                cleanedTel.length() == 10 ? "(" + cleanedTel.substring(0, 2) + ") " + cleanedTel.substring(2, 6) + "-" + cleanedTel.substring(6) : cleanedTel;
    }

    private void updateViewWithEnvelopes(List<String> envelopes, String maisRecente, String codCliLoja) {
        SwingUtilities.invokeLater(() -> {
            // This whole block runs on the Swing thread, so in the empty case getEnvelope's
            // queries, and possibly a reservation insert, run there too.
            if (envelopes.isEmpty()) {
                view.setUltimosEnvelopes("Envelope Novo!");
                data.setCodCliLoja(""); // a new customer has no store code of its own
                view.setCodCliLoja("");
                // getEnvelope also stores the number in data, so the new-customer path needs no
                // separate setEnvelope call.
                view.setEnvelopeText(getEnvelope()); // Carrega novo envelope

            } else {
                List<String> updatedEnvelopes = new ArrayList<>();
                updatedEnvelopes.add(
                        "<font color='red'>É preciso localizar o envelope e encaminhá-lo ao laboratório.<br></font>");
                updatedEnvelopes.addAll(envelopes);
                view.setUltimosEnvelopes("<html>" + String.join("<br>", updatedEnvelopes) + "</html>");
                // maisRecente is the raw NOENV from nce00200, without the "/digit" suffix
                // getEnvelope adds. The save steps take split("/")[0], which returns the whole
                // string when there is no slash.
                view.setEnvelopeText(maisRecente);
                // A blank CODCLI leaves the previous store code in data and the view untouched.
                if (codCliLoja != null && !codCliLoja.trim().isEmpty()) {
                    data.setCodCliLoja(codCliLoja);
                    view.setCodCliLoja(codCliLoja);
                }
                data.setEnvelope(maisRecente);
            }
        });
    }

    /**
     * Copies the form into data and clears the ready flags on the caller's thread, then does the
     * rest on the executor. Only failure paths call reenableButton; the success path leaves the
     * button as it was.
     */
    public void onFinalButtonClicked(String nome, String tel, String codv, String sinal, String codigoloja,
            JButton button, Runnable onComplete) {
        // Garante que os dados sejam definidos antes da validação
        data.setNome(nome);
        data.setTel(tel);
        data.setCodv(codv);
        data.setSinal(sinal);
        data.setCodCliLoja(Utils.strZero(codigoloja));
        isConfirmed = false;
        data.setUpdate(false);
        // The default uses a dot; validarSinal later rewrites it as "0,00".
        if (data.getSinal() == null || data.getSinal().trim().isEmpty()) {
            data.setSinal("0.00");
        }
        EXECUTOR.submit(() -> {
            try {
                // validarDadosEntrada has already queued its own message, so this path only gives
                // the button back.
                if (!validarDadosEntrada()) {
                    SwingUtilities.invokeLater(() -> reenableButton(button));
                    return;
                }

                // Runs after validarSinal has normalised the value, so "12,50" parses as 12.5 and
                // forces the receipt; with zero, the checkbox decides.
                boolean imprimirCupom = Double.parseDouble(data.getSinal().replace(",", ".")) > 0.0
                        || view.getJCheckBoxPrintCupom();
                // GARANTE que o envelope está definido
                if (data.getEnvelope() == null || data.getEnvelope().isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        view.showError("Envelope não definido.", null);
                        reenableButton(button);
                    });
                    return;
                }

                // Salva ou atualiza o envelope e, se bem-sucedido, transfere e emite cupom
                // Assumimos que salvarOuAtualizarEnvelope() insere o envelope se não existir
                boolean salvou = salvarOuAtualizarEnvelope();
                boolean gravou = salvou && salvarEnvelope();
                if (gravou && transferirEEmitirCupom(imprimirCupom)) {
                    isConfirmed = true;
                    data.setUpdate(true);
                    LOGGER.info("237 Operação concluída com sucesso.");

                    // Gera código QR
                    String textodoCodigo;
                    // A zero deposit makes the Pix code charge the whole order value from
                    // vrPedido; otherwise it charges the deposit. For example, "0,00" uses
                    // vrPedido and "20,00" uses 20.0.
                    if (Double.parseDouble(data.getSinal().replaceAll(",", ".")) == 0) {
                        textodoCodigo = qrcode(
                                Double.parseDouble(ConfigSessao.getPropriedade("vrPedido").replace(",", ".")));
                    } else {
                        textodoCodigo = qrcode(Double.parseDouble(data.getSinal().replace(",", ".")));
                    }
                    // qrcode returns null only for a negative or NaN amount.
                    if (textodoCodigo == null) {
                        SwingUtilities.invokeLater(() -> {
                            view.showError("Falha ao gerar código QR.", null);
                            reenableButton(button);
                        });
                        return;
                    }
                    // Prepara a mensagem final
                    LocalDateTime now = LocalDateTime.now();

                    // Determina saudação
                    int horaAtual = now.getHour();
                    String saudacao;
                    // Hours 6 to 11 greet with "Bom dia", 12 to 17 with "Boa tarde", and
                    // everything else, including 05:59, with "Boa noite".
                    if (horaAtual >= 6 && horaAtual < 12) {
                        saudacao = "Bom dia";
                    } else if (horaAtual >= 12 && horaAtual < 18) {
                        saudacao = "Boa tarde";
                    } else {
                        saudacao = "Boa noite";
                    }
                    // Calcula horário de pronto
                    LocalDateTime horaProntoDate = now.plusHours(2);

                    // Verifica se o dia gerado é domingo ou se passou das 16:00
                    DateTimeFormatter sdfDia = DateTimeFormatter.ofPattern("EEEE", Locale.of("pt", "BR"));
                    // The day name matches "domingo" only because the formatter is fixed to pt-BR
                    // and the result is lowercased.
                    String diaSemana = horaProntoDate.format(sdfDia).toLowerCase();
                    // From 16:00 on, or when the date two hours ahead is a Sunday, the ready time
                    // moves to 11:00 of the next day, and one day further when that day is a
                    // Sunday.
                    if (horaAtual >= 16 || (diaSemana.equals("domingo") && horaAtual >= 0)) {
                        // Worked cases: Friday 17:30 plus 17 h is Saturday 10:30, which becomes
                        // Saturday 11:00. Saturday 16:10 plus 17 h is Sunday 09:10, which moves to
                        // Monday 11:00. Sunday 10:00 plus 2 h is still Sunday, so plus 17 h gives
                        // Monday 03:00, then Monday 11:00.
                        horaProntoDate = now.plusHours(17);
                        // Se for domingo, ajustar para segunda-feira
                        if (horaProntoDate.format(sdfDia).toLowerCase().equals("domingo")) {
                            horaProntoDate = horaProntoDate.plusDays(1);
                        }
                        // Definir horário de pronto como 11:00
                        horaProntoDate = horaProntoDate.withHour(11).withMinute(0).withSecond(0).withNano(0);
                    }

                    // Formatar data e hora final
                    DateTimeFormatter sdfDataHora = DateTimeFormatter.ofPattern("dd/MM HH:mm");
                    String horaPronto = horaProntoDate.format(sdfDataHora);

                    String envelope = (data.getEnvelope() != null && !data.getEnvelope().isEmpty()) ? data.getEnvelope()
                            : getEnvelope();
                    String dados = saudacao + " " + data.getNome() +
                            "\nServiço enviado para produção e ficará pronto até às " + horaPronto +
                            "\nEnvelope: " + envelope +
                            "\nOrdem de serviço: " + ConfigSessao.getPropriedade("_numero_os") +
                            "\n*Valor do Pedido:* " + ConfigSessao.getPropriedade("vrPedido") +
                            "\n*Valor do Sinal:* " + data.getSinal() +
                            "\nPix: " +
                            "\n" + textodoCodigo;

                    // Executa callback
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    // Exibe a mensagem de sucesso com botão de cópia
                    SwingUtilities.invokeLater(() -> {
                        JDialog dialog = new JDialog(view, "Sucesso", true);
                        dialog.setLayout(new BorderLayout());
                        dialog.setSize(400, 300);

                        // Área de texto para exibir os dados
                        JTextArea textArea = new JTextArea(dados);
                        textArea.setEditable(false);
                        textArea.setLineWrap(true);
                        textArea.setWrapStyleWord(true);
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        dialog.add(scrollPane, BorderLayout.CENTER);

                        // Botão de cópia
                        JButton copyButton = new JButton("Copiar");
                        copyButton.addActionListener(e -> {
                            StringSelection stringSelection = new StringSelection(dados);
                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                            clipboard.setContents(stringSelection, null);
                            JOptionPane.showMessageDialog(dialog, "Texto copiado para a área de transferência!",
                                    "Sucesso",
                                    JOptionPane.INFORMATION_MESSAGE);
                        });

                        JPanel buttonPanel = new JPanel();
                        buttonPanel.add(copyButton);
                        dialog.add(buttonPanel, BorderLayout.SOUTH);

                        dialog.setLocationRelativeTo(view);
                        dialog.setVisible(true);
                    });

                } else {
                    // When the message shows true for both save steps, the failure came from
                    // transferirEEmitirCupom, whose own result is not part of the text.
                    SwingUtilities
                            .invokeLater(() -> {
                                // The message shows the results the save steps gave above.
                                view.showError(
                                        "Erro em uma das etapas do processo. Atualizar \n"
                                                + salvou
                                                + "\n" + gravou + "\n" + imprimirCupom,
                                        null);
                                reenableButton(button);
                            });
                }
            } catch (RuntimeException e) {
                LOGGER.info("Erro inesperado na operação: {}", e.getMessage(), e);
                SwingUtilities.invokeLater(() -> {
                    view.showError("Erro inesperado: " + e.getMessage(), null);
                    reenableButton(button);
                });
            }
        });
    }

    /**
     * Every caller invokes this from an invokeLater block, so the button is only touched on the
     * Swing thread.
     */
    private void reenableButton(JButton button) {
        if (button != null) {
            button.setEnabled(true);
        }
    }

    /**
     * Order matters: the store code is defaulted first, and the && chain stops at the first
     * failing field, so only one error is shown. validarSinal, which rewrites data.sinal, runs
     * only once name, phone and code have passed.
     */
    private boolean validarDadosEntrada() {
        // Define valor padrão para CodCliLoja, se necessário
        if (data.getCodCliLoja() == null || data.getCodCliLoja().trim().length() < 4) {
            // A missing code or one shorter than four characters becomes "09903" on server 02 and
            // "09902" otherwise, which then satisfies the final length check.
            data.setCodCliLoja(data.getServidor().equals("02") ? "09903" : "09902");
        }

        return checkField(data.getNome(), data.getNome() != null && data.getNome().trim().length() >= 2, "Nome",
                view.getJTextNome()) &&
                checkField(data.getTel(), validarTelefone(data.getTel()), "Telefone", view.getJFormattedTextTel()) &&
                checkField(data.getCodv(), data.getCodv() != null && data.getCodv().trim().length() == 2, "Código",
                        view.getJTextSeuCodigo()) &&
                checkField(data.getSinal(), validarSinal(), "Sinal", view.getJFormattedTextSinal()) &&
                checkField(data.getCodCliLoja(), // Inclui CodCliLoja na validação
                        data.getCodCliLoja() != null && data.getCodCliLoja().trim().length() >= 4,
                        "Código da loja", null);
    }

    /**
     * value is checked for null as well as condition, so a null field fails even where condition
     * ignores it. The component, which may be null, is passed to showError with the message.
     */
    private boolean checkField(Object value, boolean condition, String fieldName, JComponent component) {
        if (value != null && condition)
            return true;
        LOGGER.info("360 inválido {} ", fieldName);
        SwingUtilities.invokeLater(() -> view.showError(String.format("Digite um %s válido.", fieldName), component));
        return false;
    }

    /**
     * Side effects: it rewrites data.sinal in comma form and queues a checkbox update, and both
     * happen before the caller reads imprimirCupom.
     */
    private boolean validarSinal() {
        try {
            // 1. Normalizar string (remover espaços e converter vírgula)
            String sinalStr = data.getSinal() != null ? data.getSinal().trim() : "0";
            // Only the comma is converted, so "1.234,56" becomes "1.234.56", throws, and ends in
            // the catch below with "0,00".
            double valor = Double.parseDouble(sinalStr.replace(",", "."));

            // 2. Validar valor negativo
            if (valor < 0) {
                SwingUtilities.invokeLater(() -> view.showError(
                        "Sinal não pode ser negativo.",
                        view.getJFormattedTextSinal()));
                return false;
            }

            // 3. Arredondar para 2 casas decimais
            valor = Math.round(valor * 100.0) / 100.0;

            // 4. Atualizar data.setSinal() corretamente
            final double valorSinal = valor;

            // String.format uses the default locale, which may already give a comma; the replace
            // only handles the dot case.
            data.setSinal(String.format("%.2f", valor).replace(".", ","));
            SwingUtilities.invokeLater(() -> view.setJCheckBoxPrintCupom(valorSinal > 0));
            return true;

        } catch (NumberFormatException ex) {
            LOGGER.warn("378 NumberFormatException {} ", ex);
            data.setSinal("0,00"); // Define valor padrão
            SwingUtilities.invokeLater(() -> view.showError(
                    "Sinal inválido. Usando 0,00.",
                    view.getJFormattedTextSinal()));
            return false;
        }
    }

    /**
     * Looks for a row of this OS first, so reopening the same order reuses its envelope. OS is
     * matched with ILIKE and no added wildcards, which acts as a case-insensitive equality unless
     * the OS itself holds % or _.
     */
    private String getEnvelope() {
        ensureConnection();

        try (PreparedStatement ps = condbf.prepareStatement(
                "SELECT NOENV, OS FROM " + data.getTabela() + " WHERE OS ILIKE ?",
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            ps.setString(1, data.getNumeroOs());
            try (ResultSet rs = ps.executeQuery()) {
                // There is no ORDER BY, so "last" is simply the final row the driver returns; the
                // scrollable result type is what allows last().
                if (rs.last()) {
                    int env = Integer.parseInt(rs.getString("NOENV").trim());
                    // parseInt drops padding, so a stored " 0601" becomes 601. The check digit
                    // from DigitoVerificador is appended after a slash, as "601/d".
                    String envelope = env + "/" + DigitoVerificador.calcula(String.valueOf(env));
                    data.setEnvelope(envelope);
                    SwingUtilities.invokeLater(() -> view.setEnvelopeText(envelope));
                    return envelope;
                }
            }

            // Se não encontrou envelope pela OS, obtém o próximo
            return fetchNextEnvelope();

        } catch (SQLException e) {
            LOGGER.info("402 sql {} ", e);
            handleSQLException("Erro ao verificar envelope", e);
            // An SQL error here does not stop the flow; it falls through to allocating a new
            // number.
            return fetchNextEnvelope(); // Recomeça com o próximo envelope
        }
    }

    /**
     * Takes the NOENV that sorts last among rows with the server's prefix and adds one; with no
     * matching row it starts at 1. For example, a last value of "60457" gives 60458 and "60458/d".
     */
    private String fetchNextEnvelope() {
        ensureConnection();
        try (PreparedStatement ps = condbf.prepareStatement(
                "SELECT NOENV FROM " + data.getTabela() + " WHERE NOENV ILIKE ? ORDER BY NOENV ASC",
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            ps.setString(1, data.getNoenv());
            try (ResultSet rs = ps.executeQuery()) {
                int env = rs.last() ? Integer.parseInt(rs.getString("NOENV").trim()) + 1 : 1;
                String envelope = env + "/" + DigitoVerificador.calcula(String.valueOf(env));
                // Stored in data before the reservation attempt, so the number stays in data even
                // when every attempt fails.
                data.setEnvelope(envelope);

                // Garante que o envelope seja inserido (reservado) na tabela
                if (insertPartialEnvelope(env)) {
                    falhasReserva = 0;
                    SwingUtilities.invokeLater(() -> view.setEnvelopeText(envelope));
                    return envelope;
                } else {
                    LOGGER.info("428 Falha ao reservar envelope {}. Tentando novamente.", envelope);
                    // A failed insert is retried up to MAX_RESERVAS times in a row; then the
                    // number is returned unreserved, as on a query error below.
                    if (++falhasReserva >= MAX_RESERVAS) {
                        falhasReserva = 0;
                        return envelope;
                    }
                    return fetchNextEnvelope(); // Recursão para tentar outro envelope
                }
            }
        } catch (SQLException e) {
            LOGGER.info("433 sql {} ", e);
            handleSQLException("Erro ao obter próximo envelope", e);
            // This exit does not touch falhasReserva and returns the envelope already in data, or
            // "1/1" when there is none.
            return data.getEnvelope() != null ? data.getEnvelope() : "1/1";
        }
    }

    /**
     * Reserves the number by inserting a row with identifiers only; the full row is written later
     * by insertEnvelope's UPDATE branch, which finds it by NOENV and OS. NOENV is stored without
     * the check digit.
     */
    private boolean insertPartialEnvelope(int env) {
        ensureConnection();
        try (PreparedStatement pstmt = condbf.prepareStatement(
                "INSERT INTO " + data.getTabela() + " (CODCLI, LE, CODCLIS, EMAIL, NOENV, OS) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Define valores mínimos para evitar campos nulos
            pstmt.setString(1, data.getCodCliLoja() != null ? data.getCodCliLoja() : "09902"); // CodCliLoja
            pstmt.setString(2, data.getServidor() != null ? data.getServidor() : "01"); // Definido em configureServerSettings
            pstmt.setString(3, ConfigSessao.getPropriedade("CUSTOMERID") != null
                    ? ConfigSessao.getPropriedade("CUSTOMERID")
                    : ""); // CodCliS
            pstmt.setString(4, data.getEmailCliente() != null ? data.getEmailCliente() : ""); // Email
            pstmt.setString(5, String.valueOf(env)); // NOENV
            pstmt.setString(6, data.getNumeroOs() != null ? data.getNumeroOs() : ""); // OS
            pstmt.execute();
            return true;
        } catch (SQLException e) {
            LOGGER.info("452 sql {} ", e);
            handleSQLException("Erro ao reservar envelope parcialmente", e);
            // Each failed attempt also shows its own error dialog through handleSQLException, so a
            // run of retries can produce several messages.
            return false;
        }
    }

    private boolean salvarOuAtualizarEnvelope() {
        // The DBF share must be mounted first; this can take up to three one-second retry pauses.
        if (!testNfs()) {
            LOGGER.info("455 testNfs false ");
            return false;
        }

        ensureConnection();
        try (PreparedStatement stmt = condbf.prepareStatement(
                "SELECT NOENV FROM " + data.getTabela()
                        + " WHERE NOENV = ? AND OS = ?")) {

            // The caller has already checked that the envelope is set, so split cannot see null
            // here. Only the part before "/" is compared, matching how NOENV is stored.
            stmt.setString(1, data.getEnvelope().split("/")[0]);
            stmt.setString(2, data.getNumeroOs());
            try (ResultSet rs = stmt.executeQuery()) {
                // A row found here is usually the reservation from insertPartialEnvelope, so the
                // full data is written with UPDATE; a number taken from the phone lookup may have
                // no row for this OS and gets an INSERT.
                if (!rs.next()) {
                    LOGGER.info(
                            "470 Envelope parcial não encontrado para NOENV={} e OS={}. Tentando inserção.",
                            data.getEnvelope().split("/")[0], data.getNumeroOs());
                    return insertEnvelope("INSERT");
                } else {
                    LOGGER.info(
                            "474 Envelope parcial encontrado para NOENV={} e OS={}. Tentando UPDATE.",
                            data.getEnvelope().split("/")[0], data.getNumeroOs());
                    return insertEnvelope("UPDATE");
                }
            }
        } catch (SQLException e) {
            LOGGER.info("478 sql {} ", e);
            handleSQLException("Erro ao verificar envelope", e);
            return false;
        }
    }

    /**
     * Both statements list the same thirteen values in the same order, so one binding sequence
     * serves both; in UPDATE, the last two become the WHERE keys NOENV and OS.
     */
    private boolean insertEnvelope(String operation) {
        // Obtém o valor como String e trata nulo/vazio
        String sinalStr = data.getSinal() != null ? data.getSinal().trim() : "0";
        LOGGER.warn("485 Valor para SINAL: {} ", sinalStr);
        ensureConnection();
        // Accepts "60458/d" or a bare "60458"; either way, only the number is written.
        String noenv = (data.getEnvelope() != null && data.getEnvelope().contains("/")) ? data.getEnvelope().split("/")[0]
                : data.getEnvelope();
        LOGGER.info("490 operation {} para NOENV= {} e OS= {} ", operation, noenv, data.getNumeroOs());
        String sql;
        if ("INSERT".equals(operation))
            sql = "INSERT INTO " + data.getTabela()
                    + " (CODCLI, DE, HE, LE, CODCLIS, EMAIL, DTSI, SINAL, CVE, NOME, TEL, NOENV, OS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        else {
            sql = "UPDATE " + data.getTabela()
                    + " SET CODCLI = ?, DE = ?, HE = ?, LE = ?, CODCLIS = ?, EMAIL = ?, DTSI = ?, SINAL = ?, CVE = ?, NOME = ?, TEL = ? "
                    + "WHERE NOENV = ? AND OS = ? ";
        }

        try (PreparedStatement pstmt = condbf.prepareStatement(sql)) {
            // Converte a String para double
            double valor;
            try {
                // A malformed deposit is saved as 0.0 instead of failing the save; "12,50" becomes
                // 12.5.
                valor = Double.parseDouble(sinalStr.replace(",", "."));
                // Arredonda para 2 casas decimais
                valor = Math.round(valor * 100.0) / 100.0;
            } catch (NumberFormatException e) {
                LOGGER.warn("510 Valor inválido para SINAL: {}. Usando 0.0.", sinalStr);
                valor = 0.0;
            }
            LOGGER.info("517  operation {}  valor {} ", operation, valor);
            pstmt.setString(1, data.getCodCliLoja()); // 01
            // Example: a deposit of "0,00" leaves DE empty, while "20,00" stores the shifted date
            // from initializeData. DTSI gets that date in both cases.
            pstmt.setDate(2, (valor == 0) ? null : data.getDataSql()); // 02 DE - Faz DE ficar sem data
            pstmt.setString(3, data.getHoraMin()); // 03
            pstmt.setString(4, data.getServidor()); // 04 LE
            pstmt.setString(5, ConfigSessao.getPropriedade("CUSTOMERID")); // 05
            pstmt.setString(6, data.getEmailCliente()); // 06 Email
            pstmt.setDate(7, data.getDataSql()); // 07 DTSI
            pstmt.setDouble(8, valor); // 08 SINAL
            pstmt.setString(9, data.getCodv()); // 09
            pstmt.setString(10, data.getNome()); // 10
            pstmt.setString(11, data.getTel()); // 11
            pstmt.setString(12, noenv); // 12 NOENV
            if ("UPDATE".equals(operation)) {
                pstmt.setString(13, data.getNumeroOs()); // 13
                // UPDATE counts as success only if at least one row with this NOENV and OS
                // changed; INSERT succeeds whenever execute does not throw.
                int rowsAffected = pstmt.executeUpdate();
                LOGGER.info("529 Atualização afetou {} registros", rowsAffected);
                return rowsAffected > 0;
            } else {
                pstmt.setString(13, data.getNumeroOs()); // 13 OS
                pstmt.execute();
                return true;
            }
        } catch (SQLException e) {
            LOGGER.error("537 Erro ao " + operation + " envelope: {}", e.getMessage(), e);
            handleSQLException("Erro ao " + operation + " envelope", e);
            return false;
        }
    }

    /**
     * Reconnects only when there is no connection or it is closed; when that fails the user is
     * told, and condbf may still be null afterwards.
     */
    private void ensureConnection() {
        try {
            if (condbf == null || condbf.isClosed()) {
                reiniciarConexaoDBF();
            }
            // Sending the still-null case through the catch reports it like a driver error. The
            // method returns normally either way, so callers cannot tell from it whether condbf is
            // usable.
            if (condbf == null) {
                throw new SQLException("sem conexão com o banco de envelopes");
            }
        } catch (SQLException ex) {
            LOGGER.info("534 Erro conexão DBF. {} ", ex);
            handleSQLException("Erro conexão DBF", ex);
        }
    }

    /**
     * Closes any old connection before asking ConectaDBF for a new one. If that fails, it remounts
     * the share and tries exactly once more. Failures are only logged here; ensureConnection is
     * what tells the user.
     */
    private void reiniciarConexaoDBF() {
        try {
            closeDBFConnection();
            LOGGER.info("541 Tentando reiniciar conexão DBF.");
            condbf = ConectaDBF.getConn();
            if (condbf == null || condbf.isClosed()) {
                LOGGER.info("544 Conexão DBF ainda nula ou fechada após reinício. Reconfigurando URL DBF.");
                testNfs(); // Remonta o NFS
                condbf = ConectaDBF.getConn(); // Tenta novamente
            }
            if (condbf != null) {
                LOGGER.info("549 Conexão DBF reiniciada com sucesso.");
            } else {
                LOGGER.info("551 Falha ao reiniciar conexão DBF.");
            }
        } catch (SQLException ex) {
            LOGGER.info("554 sql {} ", ex);
            LOGGER.info("Erro ao reiniciar conexão DBF: {}", ex.getMessage());
        }
    }

    /**
     * Each failed mount is followed by a one-second pause, so three failures cost about three
     * seconds. An interrupt during or after a pause ends the loop early, and the catch restores
     * the thread's interrupt flag.
     */
    private boolean testNfs() {
        int maxRetries = 3;
        for (int i = 0; i < maxRetries; i++) {
            if (montarNfs()) {
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOGGER.info("567 Interrupção durante espera de montagem: {}", e.getMessage());
                Thread.currentThread().interrupt();
                return false;
            }
            if (Thread.currentThread().isInterrupted())
                return false;
        }
        return false;
    }

    /**
     * The directory is created with sudo when missing. An existing mount short-circuits the "||",
     * so mount is never run twice on the same point.
     */
    private boolean montarNfs() {
        File nfsDir = new File("/dbfg_bahia");
        if (!nfsDir.exists() && !createDirectory(nfsDir))
            return false;
        return isMontado(nfsDir) || executeMountCommand();
    }

    /** True when the folder is already a mount point in /proc/mounts, so it is not mounted again. */
    private boolean isMontado(File dir) {
        try {
            return java.nio.file.Files.readAllLines(java.nio.file.Path.of("/proc/mounts")).stream()
                    .anyMatch(linha -> linha.split(" ")[1].equals(dir.getPath()));
        } catch (IOException e) {
            return false;
        }
    }

    private boolean createDirectory(File dir) {
        try {
            // mkdir -p succeeds even when the directory already exists; the password plus a
            // newline answers sudo -S, and only the exit status is used.
            Process p = new ProcessBuilder("sudo", "-S", "mkdir", "-p", dir.getPath())
                    .redirectErrorStream(true).start();
            p.getOutputStream().write((sudoPassword + "\n").getBytes());
            p.getOutputStream().flush();
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            LOGGER.info("593 Falha ao criar diretório {}: {}", dir.getPath(), e.getMessage());
            return false;
        }
    }

    private boolean executeMountCommand() {
        LOGGER.info("599 executeMountCommand ");
        try {
            Process p = new ProcessBuilder(MOUNT_COMMAND).redirectErrorStream(true).start();
            p.getOutputStream().write((sudoPassword + "\n").getBytes());
            p.getOutputStream().flush();
            // Reading until end of stream also waits for mount to finish writing, so waitFor below
            // returns promptly; the collected text is shown in the failure dialog.
            String output = new BufferedReader(new InputStreamReader(p.getInputStream()))
                    .lines().reduce("", (acumulado, linha) -> acumulado + linha + "\n");
            int exitCode = p.waitFor();
            if (exitCode == 0)
                return true;
            // The dialog has no parent and is modal, so it blocks whichever thread called this,
            // whether the constructor's or the executor's.
            JOptionPane.showMessageDialog(null,
                    "Falha ao montar NFS. Execute manualmente: sudo mount -t nfs " + MOUNT_COMMAND[5] + " /dbfg_bahia\nDetalhes: "
                            + output,
                    "Erro", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (IOException | InterruptedException e) {
            LOGGER.info("613 Exceção ao montar NFS: {}", e.getMessage());
            return false;
        }
    }

    private boolean salvarEnvelope() {

        // PATH_OS is concatenated without a separator, so it must end with one for the path to
        // point inside that folder.
        File file = new File(ConfigSessao.getPropriedade("PATH_OS") + "Envelope");
        properties.setFilename(file.toString());
        // Eight keys go to the Propertie file and seven are mirrored into the session; the session
        // gets no ENVELOPE and gets an empty EMAILCLI, while the file keeps the customer's email.
        properties.setVariavel("ENVELOPE", data.getEnvelope());
        properties.setVariavel("CODCLIS", ConfigSessao.getPropriedade("CUSTOMERID"));
        properties.setVariavel("CODCLI", data.getCodCliLoja());
        properties.setVariavel("TELCLI", data.getTel());
        properties.setVariavel("EMAILCLI", data.getEmailCliente());
        properties.setVariavel("NOMECLI", data.getNome());
        properties.setVariavel("CODV", data.getCodv());
        properties.setVariavel("SINAL", data.getSinal());
        ConfigSessao.setPropriedade("CODCLIS", ConfigSessao.getPropriedade("CUSTOMERID"));
        ConfigSessao.setPropriedade("CODCLI", data.getCodCliLoja());
        ConfigSessao.setPropriedade("TELCLI", data.getTel());
        ConfigSessao.setPropriedade("EMAILCLI", "");
        ConfigSessao.setPropriedade("NOMECLI", data.getNome());
        ConfigSessao.setPropriedade("CODV", data.getCodv());
        ConfigSessao.setPropriedade("SINAL", data.getSinal());
        LOGGER.info("636 file.exists: {}  file.length: {}   ", file.exists(), file.length());
        // Success depends only on the file existing with a non-zero length, not on anything the
        // Propertie calls return.
        return file.exists() && file.length() > 0;
    }

    private boolean transferirEEmitirCupom(boolean imprimirCupom) {
        LOGGER.info("644 imprimirCupom: {}  ", imprimirCupom);
        String origem = ConfigSessao.getPropriedade("PATH_OS") + "Envelope";
        String destino = "/home/webuser/" + ConfigSessao.getPropriedade("_numero_os");
        String ip = determineIp();
        LOGGER.info("644 ip: {}  Origem: {}  Destino: {} ", ip, origem, destino);
        // The destination is a folder named after the order number under the remote user's home,
        // on the same host as the DBF share.
        boolean transferSuccess = ip != null && transferirArquivo(origem, destino, ip);
        LOGGER.info("646 Transferência concluída: {}  imprimirCupom {} ", transferSuccess, imprimirCupom);
        // Computed independently of the transfer, so the receipt is still attempted when the copy
        // failed; the method succeeds only when both succeed.
        boolean cupomSuccess = !imprimirCupom || emitirCupom();
        LOGGER.info("648 Emissão de cupom concluída: {}", cupomSuccess);
        return transferSuccess && cupomSuccess;
    }

    private String determineIp() {

        return ConfigSessao.getPropriedade("ip");

    }

    private boolean transferirArquivo(String origem, String destino, String ip) {
        File file = new File(origem);
        if (!file.exists() || !file.isFile()) {
            LOGGER.info("659 Origem inválida ou inexistente: {}", origem);
            return false;
        }

        // SCP is tried first; FTP runs only when scp exits non-zero or cannot start.
        return transferirViaSCP(origem, destino, ip) || transferirViaFTP(origem, destino);
    }

    private boolean transferirViaSCP(String origem, String destino, String ip) {
        try {

            // sshpass -e reads the password from SSHPASS, so it is not on the command line.
            ProcessBuilder pb = new ProcessBuilder("sshpass", "-e", "scp", origem, "webuser@" + ip + ":" + destino);
            pb.environment().put("SSHPASS", "SCP_PASSWORD");
            Process p = pb.start();
            // No timeout is set, so this blocks the executor until scp ends; scp's output is not
            // read.
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            LOGGER.info("670 Erro na transferência via SCP para {}: {}", origem, e.getMessage());
        }
        return false;
    }

    private boolean transferirViaFTP(String origem, String destino) {
        try (FileInputStream input = new FileInputStream(origem)) {
            FTPClient ftp = ConectaFtp.getFtp();
            if (ftp != null && ftp.isConnected()) {
                // Changes into the destination folder, uses ASCII mode, and stores the file under
                // its local name "Envelope"; the client is disconnected only on this connected
                // branch.
                ftp.changeWorkingDirectory(destino);
                ftp.setFileType(FTP.ASCII_FILE_TYPE);
                boolean success = ftp.storeFile(new File(origem).getName(), input);
                ConectaFtp.Desconecta();
                return success;
            }
        } catch (IOException e) {
            LOGGER.info("687 Erro de I/O no FTP para {}: {}", origem, e.getMessage());
        }
        return false;
    }

    private boolean emitirCupom() {

        // Server 02 runs cupsinba1.sh and every other server runs cupsingv.sh, both from
        // NFS_GRANDE on the remote host.
        String script = data.getServidor().equals("02") ? "cupsinba1.sh" : "cupsingv.sh";

        LOGGER.info(
                "694 script: {}  envelope: {}  Servidor: {}  Sinal: {}  OS: {}  Nome: {}  Fone: {} codv {}",
                script, data.getEnvelope(), data.getServidor(), data.getSinal(), data.getNumeroOs(), data.getNome(),
                data.getTel(), data.getCodv());

        try {
            // Garante que strings não sejam nulas
            String noenv = data.getEnvelope() != null && data.getEnvelope().contains("/") ? data.getEnvelope().split("/")[0]
                    : (data.getEnvelope() != null ? data.getEnvelope() : "0000000");
            String lj = data.getServidor();
            String sinalStr = data.getSinal() != null ? data.getSinal().replace(",", "").replace(".", "") : "000";
            String os = data.getNumeroOs() != null ? data.getNumeroOs() : "0000";
            String nome = data.getNome() != null ? data.getNome().replace(" ", "*") : "Sem*Nome";
            String fone = data.getTel() != null ? data.getTel().replace("(", "").replace(")", "").replaceAll(" ", "")
                    : "0000000-0000";
            String codv = data.getCodv() != null ? data.getCodv() : "94";

            // Constrói VAR_EXTR com os formatos originais
            String varExtr = noenv + "=" + lj + "=" + sinalStr + "=" + os + "=" + nome + "=" + fone
                    + "=" + codv;
            LOGGER.info("697 VAR_EXTR construído: {}", varExtr);

            // Comando remoto com VAR_EXTR entre aspas simples para o shell remoto
            String argumento = "'" + varExtr.replace("'", "'\\''") + "'";
            String comando = NFS_GRANDE + "/" + script + " " + argumento;
            LOGGER.info("698 Comando de emissão de cupom: {}", comando);

            // Executa o comando
            ProcessBuilder pb = new ProcessBuilder("sshpass", "-e", "ssh", "operador@" + ConfigSessao.getPropriedade("ip"),
                    comando);
            pb.environment().put("SSHPASS", "SSH_PASSWORD");
            Process p = pb.redirectErrorStream(true).start();

            // Aguarda com timeout para evitar travamento
            boolean exited = p.waitFor(10, TimeUnit.SECONDS);
            if (!exited) {
                p.destroy();
                LOGGER.info("709 Tempo esgotado ao emitir cupom.");
                SwingUtilities.invokeLater(() -> view.showError("Tempo esgotado ao emitir cupom.", null));
                return false;
            }
            // Lê a saída do processo
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Output is read after the timed wait, so a process that hangs with its output open
            // is stopped at the 10 s limit.
            while ((line = reader.readLine()) != null) {
                LOGGER.info("704 Saída do processo: {}", line);
            }

            // exitValue cannot throw here because waitFor has already reported that the process
            // ended.
            int exitCode = p.exitValue();
            LOGGER.info("714 p.exitValue: {} p.info: {} ", exitCode, p.info().toString());

            if (exitCode != 0) {
                LOGGER.info("716 Erro ao emitir cupom. Código: {}", exitCode);
                SwingUtilities.invokeLater(() -> view.showError("Erro ao emitir cupom. Código de saída: " + exitCode, null));
                return false;
            }

            LOGGER.info("720 Cupom emitido com sucesso.");
            return true;

        } catch (IOException | InterruptedException e) {
            LOGGER.info("724 Erro ao emitir cupom: {}", e.getMessage(), e);
            return false;

        }

    }

    /**
     * Used by every SQL failure path, so each one is reported to BugsnagManager, logged, and shown
     * to the user as its own dialog.
     */
    private void handleSQLException(String message, SQLException e) {
        BugsnagManager.notify(message + ": " + e.getMessage());
        LOGGER.info("730 {}: {}", message, e.getMessage());
        SwingUtilities.invokeLater(() -> view.showError(message + ": " + e.getMessage(), null));
    }

    /**
     * The executor is static, so after this call every instance's later submit throws
     * RejectedExecutionException; tasks already queued still run.
     */
    public void shutdown() {
        EXECUTOR.shutdown();
        closeDBFConnection();
    }

    /**
     * The local handle is closed before ConectaDBF.fecharConexao runs. The outer catch exists
     * because isClosed itself can throw.
     */
    private void closeDBFConnection() {
        try {
            if (condbf != null && !condbf.isClosed()) {
                try {
                    condbf.close();
                    ConectaDBF.fecharConexao();
                    LOGGER.info("745 Conexão DBF fechada.");
                } catch (SQLException e) {
                    LOGGER.info("747 Erro ao fechar conexão DBF: {}", e.getMessage());
                }
            }
        } catch (SQLException ex) {
            LOGGER.info("751 sql {} ", ex);
        }
    }

    /*****************************************************************************
     * INCIO DA PARTE PIX
     ******************************************************************************/

    public String qrcode(double valor) {
        LOGGER.info("756 Iniciando geração de QR code para valor: {}", valor);
        String loja;
        String chave;
        String lj;
        String os = ConfigSessao.getPropriedade("_numero_os");

        // Configura as informações de loja e chave com base no CEP de origem
        if (ConfigSessao.getPropriedade("ceporigem").equals("30112-020")) {
            lj = "pcd";
            loja = "LOJA CENTRAL EXEMPLO";
            chave = "+5500000000000";
        } else {
            lj = "pcf";
            loja = "Comercio Exemplo SA";
            chave = "pix@loja.example";
        }
        // Validar o valor (não aceitar negativos ou NaN)
        if (valor < 0 || Double.isNaN(valor)) {
            LOGGER.info("773 Valor inválido para QR code: {}", valor);
            return null;
        }

        String osLengthFormatted = String.valueOf(os.length());
        if (os.length() < 10) {
            osLengthFormatted = "0" + os.length();
        }

        // Example with OS "12345": length 5 pads to "05", giving "050512345"; that is 9
        // characters, so field 62 becomes "6209050512345".
        String subField05 = "05" + osLengthFormatted + os;

        String totalField62LengthFormatted = String.valueOf(subField05.length());
        if (subField05.length() < 10) {
            totalField62LengthFormatted = "0" + subField05.length();
        }
        String field62 = "62" + totalField62LengthFormatted + subField05;

        String tlojaFormatted = String.valueOf(loja.length());

        if (loja.length() < 10) {
            tlojaFormatted = "0" + loja.length();
        }

        String tchaveFormatted = String.valueOf(chave.length());
        if (chave.length() < 10) {
            tchaveFormatted = "0" + chave.length();
        }
        LOGGER.info("806 vl {} ", valor);
        // The format may use a comma under the default locale; the replace forces a dot. For
        // example, 12.5 gives "12.50", five characters, so tvl is "05".
        String vl = String.format("%.2f", valor).replace(",", ".");
        LOGGER.info("808 vl {} ", vl);
        String tvl = String.valueOf(vl.length());
        if (vl.length() < 10) {
            tvl = "0" + vl.length();
        }
        // Monta o texto do QR code
        if (valor < 0 || Double.isNaN(valor)) {
            LOGGER.info("817 Valor inválido para QR code: {}", valor);
        }
        // Pix copy-and-paste payload built as EMV-style TLV fields: each field is a 2-digit id, a
        // 2-digit length and the value. Field 26 holds the Pix key, 54 the amount, 59 the merchant
        // name, 60 the city and 62 the reference.
        String field26 = "0014BR.GOV.BCB.PIX01" + tchaveFormatted + chave;
        // The amount's id 54 is the last two characters of the fixed literal, followed by tvl and
        // vl; with 12.5, that part reads "5405" then "12.50".
        String textodoCodigo = "00020126" + field26.length() + field26 +
                "52040000530398654" + tvl +
                vl + "5802BR59" +
                tlojaFormatted + loja +
                "6014Belo Horizonte" + field62 +
                "6304";

        // Gera o CRC16
        String crc = CRC16CCITT.crc16(textodoCodigo);
        textodoCodigo += crc;

        // Gera a imagem QR code
        CRC16CCITT.gravaQrCode(textodoCodigo);

        LOGGER.info("837 Texto do QR code gerado: \n{}", textodoCodigo);
        return textodoCodigo;

    }

    /**
     * Remote folder holding the receipt scripts; it is the same path that MOUNT_COMMAND exports
     * over NFS.
     */
    private static final String NFS_GRANDE = "/sistema/dbfg";

}
