/*
 * Checks the card details locally, then on a SwingWorker tokenises the card, creates an uncaptured
 * single-installment payment and polls it while it is under review. Back on the event thread,
 * concluir either reports a status that was not approved and re-enables the form, or records the
 * payment in the session, asks StatusPedidoHttp to set the order to "w" and closes. setInfo must
 * supply the amount before Pagar is used. Afterwards getEnvia tells the caller whether the order
 * went through, and Cancelar clears the view's payment choice and the card keys.
 */
package br.com.norlavik.beans;

import br.com.norlavik.controller.StatusPedidoHttp;
import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.ValidadorDocumento;
import br.com.norlavik.view.PainelThumbsPedido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mercadopago.MercadoPagoConfig;
import com.mercadopago.client.MercadoPagoClient;
import com.mercadopago.client.common.IdentificationRequest;
import com.mercadopago.client.payment.PaymentClient;
import com.mercadopago.client.payment.PaymentCreateRequest;
import com.mercadopago.client.payment.PaymentPayerRequest;
import com.mercadopago.exceptions.MPApiException;
import com.mercadopago.exceptions.MPException;
import com.mercadopago.net.HttpMethod;
import com.mercadopago.resources.payment.Payment;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credit card payment of the order's total through MercadoPago. The card is tokenised and the
 * amount reserved (capture false: the store captures it when it takes the order); a payment the
 * issuer has not approved after a short wait is cancelled and reported. On approval the session
 * holds the payment for the order's status "w", and "cancelacc" its id for CancelaMercadoPago.
 */
public class PainelMercadoPago extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PainelMercadoPago.class);
    /** How often, and how many times, a payment still in review is read again before it is cancelled. */
    private static final int ESPERA_MS = 2000, CONSULTAS = 10;

    private final PainelThumbsPedido painelThumbsPedido;
    private final String tipo;
    private boolean envia;
    /**
     * valor is the amount pagamento charges; it is set only through setInfo.
     */
    private double valor;

    private final JLabel jLabelValor = new JLabel();
    private final JLabel jLabelStatus = new JLabel(" ");
    private final JTextField jTextNumero = new JTextField(20);
    private final JTextField jTextNome = new JTextField(20);
    private final JTextField jTextValidade = new JTextField(5);
    private final JPasswordField jPasswordCvv = new JPasswordField(4);
    /**
     * Prefilled from the session's CPF, and empty when the session has none.
     */
    private final JTextField jTextCpf = new JTextField(ConfigSessao.getPropriedade("CPF", ""), 14);
    private final JButton jButtonPagar = new JButton("Pagar");
    private final JButton jButtonCancelar = new JButton("Cancelar");

    public PainelMercadoPago(PainelThumbsPedido parent, boolean modal, String tipo) {
        super(SwingUtilities.getWindowAncestor(parent), "Pagamento com cartão de crédito - Mercado Pago",
                modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.painelThumbsPedido = parent;
        this.tipo = tipo;
        JPanel campos = new JPanel(new GridLayout(0, 2, 8, 8));
        campos.add(new JLabel("Número do cartão:"));
        campos.add(jTextNumero);
        campos.add(new JLabel("Nome impresso no cartão:"));
        campos.add(jTextNome);
        campos.add(new JLabel("Validade (MM/AA):"));
        campos.add(jTextValidade);
        campos.add(new JLabel("Código de segurança (CVV):"));
        campos.add(jPasswordCvv);
        campos.add(new JLabel("CPF/CNPJ do titular:"));
        campos.add(jTextCpf);
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botoes.add(jButtonCancelar);
        botoes.add(jButtonPagar);
        JPanel sul = new JPanel(new BorderLayout());
        sul.add(jLabelStatus, BorderLayout.NORTH);
        sul.add(botoes, BorderLayout.SOUTH);
        JPanel painel = new JPanel(new BorderLayout(8, 8));
        painel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        painel.add(jLabelValor, BorderLayout.NORTH);
        painel.add(campos, BorderLayout.CENTER);
        painel.add(sul, BorderLayout.SOUTH);
        setContentPane(painel);
        // Closing is only through Pagar or Cancelar, so cancelling always clears the choice.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        jButtonPagar.addActionListener(e -> pagar());
        jButtonCancelar.addActionListener(e -> cancelar());
        // The amount starts at zero until the caller passes the order total.
        setInfo(0);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * For example, 1234.5 is shown as "1,234.50" or "1.234,50", depending on the default locale.
     */
    public void setInfo(double valor) {
        this.valor = valor;
        jLabelValor.setText("Valor a pagar: R$ " + String.format("%,.2f", valor));
    }

    /**
     * True only after an approved payment whose status update also returned true; false after a
     * cancel.
     */
    public boolean getEnvia() {
        return envia;
    }

    private void pagar() {
        // Only the digits of the number and the document are kept, so input such as "4111 1111
        // 1111 1111" is accepted.
        String numero = jTextNumero.getText().replaceAll("\\D", "");
        String cvv = new String(jPasswordCvv.getPassword()).trim();
        String doc = jTextCpf.getText().replaceAll("\\D", "");
        String nome = jTextNome.getText().trim();
        String bandeira = bandeira(numero);
        // Accepts MM/YY or MM/YYYY, for example "08/27" or "08/2027"; matches() requires the whole
        // text to fit.
        Matcher validade = Pattern.compile("(\\d{2})/(\\d{2}|\\d{4})").matcher(jTextValidade.getText().trim());
        // Every check runs before anything is sent, and one message covers any field that fails.
        if (bandeira == null || !validade.matches() || nome.isEmpty() || !cvv.matches("\\d{3,4}") || !ValidadorDocumento.validarDocumento(doc)) {
            JOptionPane.showMessageDialog(this, "Confira os dados do cartão: número, nome, validade (MM/AA), código de segurança e CPF/CNPJ do titular.", "Dados do cartão", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int mes = Integer.parseInt(validade.group(1));
        // A two-digit year has 2000 added, so "08/27" gives mes 8 and ano 2027; a four-digit year
        // is kept as typed.
        int ano = Integer.parseInt(validade.group(2)) + (validade.group(2).length() == 2 ? 2000 : 0);
        // The access token comes from pcdk when the session's origin CEP is that one value. Any
        // other origin, including a missing ceporigem, uses pcfk.
        String token = ConfigSessao.getPropriedade("ceporigem", "").equals("30112-020") ? ConfigSessao.getPropriedade("pcdk") : ConfigSessao.getPropriedade("pcfk");
        // The inputs are locked before the worker starts, so Pagar cannot fire twice. Both the
        // failure path and the not-approved path unlock them again.
        habilita(false);
        jLabelStatus.setText("Processando pagamento, aguarde ...");
        // The network calls and the waits in pagamento run off the event thread. done() runs back
        // on the event thread, so it may update the components.
        new SwingWorker<Payment, Void>() {
            @Override
            protected Payment doInBackground() throws Exception {
                return pagamento(token, numero, cvv, mes, ano, nome, doc, bandeira);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure in pagamento wrapped in an ExecutionException. The
                    // expiry date is formatted again as MM/YY, so ano 2027 becomes "08/27".
                    concluir(get(), token, nome, String.format("%02d/%02d", mes, ano % 100));
                } catch (InterruptedException | ExecutionException e) {
                    BugsnagManager.notify(e);
                    Throwable causa = e.getCause();
                    // An API error shows the response body MercadoPago returned; any other cause
                    // shows its string form.
                    String msg = causa instanceof MPApiException api ? api.getApiResponse().getContent() : String.valueOf(causa);
                    jLabelStatus.setText("Erro no pagamento.");
                    JOptionPane.showMessageDialog(PainelMercadoPago.this, "Não foi possível processar o pagamento.\n" + msg + "\nTente novamente ou escolha outra forma de pagamento.", "Erro", JOptionPane.ERROR_MESSAGE);
                    habilita(true);
                }
            }
        }.execute();
    }

    /** Tokenises the card, creates the payment and waits for the issuer; one still in review at the end is cancelled. */
    private Payment pagamento(String token, String numero, String cvv, int mes, int ano, String nome, String doc, String bandeira) throws MPException, MPApiException, InterruptedException {
        // The token is set on the SDK's static configuration, which the PaymentClient and
        // CardTokens created below use.
        MercadoPagoConfig.setAccessToken(token);
        // A 14-digit document is sent as a CNPJ, and any other length as a CPF.
        String tipoDoc = doc.length() == 14 ? "CNPJ" : "CPF";
        JsonObject identificacao = new JsonObject();
        identificacao.addProperty("type", tipoDoc);
        identificacao.addProperty("number", doc);
        JsonObject titular = new JsonObject();
        titular.addProperty("name", nome);
        titular.add("identification", identificacao);
        JsonObject cartao = new JsonObject();
        // The card data goes only into the token request; the payment itself carries just the
        // returned token.
        cartao.addProperty("card_number", numero);
        cartao.addProperty("security_code", cvv);
        cartao.addProperty("expiration_month", mes);
        cartao.addProperty("expiration_year", ano);
        cartao.add("cardholder", titular);
        PaymentClient client = new PaymentClient();
        // The amount is rounded half-up to cents, so 123.455 becomes 123.46. capture(false)
        // reserves the amount without capturing it.
        Payment payment = client.create(PaymentCreateRequest.builder()
                .transactionAmount(BigDecimal.valueOf(valor).setScale(2, RoundingMode.HALF_UP))
                .token(new CardTokens().create(cartao))
                .description("PKc " + ConfigSessao.getPropriedade("_numero_os"))
                .installments(1)
                .paymentMethodId(bandeira)
                .capture(false)
                .payer(PaymentPayerRequest.builder()
                        .email(ConfigSessao.getPropriedade("email"))
                        .identification(IdentificationRequest.builder().type(tipoDoc).number(doc).build())
                        .build())
                .build());
        LOGGER.info("Pagamento com cartão {}: {} ({})", payment.getId(), payment.getStatus(), payment.getStatusDetail());
        // The payment is read again up to CONSULTAS times, ESPERA_MS apart, stopping as soon as it
        // leaves review: at most about 20 seconds of waiting.
        for (int i = 0; i < CONSULTAS && emAnalise(payment); i++) {
            Thread.sleep(ESPERA_MS);
            payment = client.get(payment.getId());
        }
        return emAnalise(payment) ? client.cancel(payment.getId()) : payment;
    }

    private static boolean emAnalise(Payment payment) {
        // pending and in_process are the statuses still waiting for the issuer.
        return "pending".equals(payment.getStatus()) || "in_process".equals(payment.getStatus());
    }

    private void concluir(Payment payment, String token, String nome, String validade) {
        // Only authorized, an amount reserved without capture, or approved counts as paid. Any
        // other status leaves the form enabled for another try.
        if (!"authorized".equals(payment.getStatus()) && !"approved".equals(payment.getStatus())) {
            jLabelStatus.setText("Pagamento não aprovado: " + payment.getStatus());
            JOptionPane.showMessageDialog(this, "Pagamento não aprovado pelo Mercado Pago.\nSituação: " + payment.getStatus() + " (" + payment.getStatusDetail() + ")\nTente outro cartão ou escolha outra forma de pagamento.", "Pagamento não aprovado", JOptionPane.WARNING_MESSAGE);
            habilita(true);
            return;
        }
        String id = String.valueOf(payment.getId());
        ConfigSessao.setPropriedade("_pago", tipo);
        ConfigSessao.setPropriedade("_paymentid", id);
        ConfigSessao.setPropriedade("_returnmessage", payment.getStatus());
        ConfigSessao.setPropriedade("_reasonmessage", payment.getStatusDetail());
        ConfigSessao.setPropriedade("_status", payment.getStatus());
        ConfigSessao.setPropriedade("_autorizacao", payment.getAuthorizationCode());
        ConfigSessao.setPropriedade("_captura", String.valueOf(payment.isCaptured()));
        ConfigSessao.setPropriedade("_bandeira", payment.getPaymentMethodId());
        ConfigSessao.setPropriedade("_responsebody", payment.getResponse().getContent());
        // Formatted in the default locale, then a decimal comma is turned into a point, so 1234.5
        // becomes "1234.50".
        ConfigSessao.setPropriedade("_vr_cartao", String.format("%.2f", valor).replace(",", "."));
        ConfigSessao.setPropriedade("paymentmethod_code", tipo);
        ConfigSessao.setPropriedade("paymentmethod_titulo", "Cartão de Crédito");
        // Only the first six and the last four digits are stored, with the middle digits replaced
        // by asterisks.
        ConfigSessao.setPropriedade("CardNumber", payment.getCard().getFirstSixDigits() + "******" + payment.getCard().getLastFourDigits());
        ConfigSessao.setPropriedade("Usuario", nome);
        ConfigSessao.setPropriedade("Validade", validade);
        ConfigSessao.setPropriedade("basicAuthPassword", token);
        ConfigSessao.setPropriedade("cancelacc", id);
        // The dialog closes whether or not the status update succeeds; envia carries the result.
        envia = StatusPedidoHttp.statusPedido(painelThumbsPedido.mainPhoto, "w", "1");
        dispose();
    }

    /**
     * Only the keys in the list below are blanked; others that concluir writes, such as _pago and
     * cancelacc, are left as they are.
     */
    private void cancelar() {
        envia = false;
        painelThumbsPedido.clearButtonPgto();
        for (String chave : new String[] {"_paymentid", "_autorizacao", "_bandeira", "_status", "_captura", "_returnmessage", "_responsebody", "_vr_cartao", "CardNumber", "Usuario", "Validade"}) {
            ConfigSessao.setPropriedade(chave, "");
        }
        dispose();
    }

    private void habilita(boolean ativo) {
        // Cancelar is disabled too, and the close box does nothing, so the dialog cannot be closed
        // while a payment is in progress.
        for (javax.swing.JComponent c : new javax.swing.JComponent[] {jTextNumero, jTextNome, jTextValidade, jPasswordCvv, jTextCpf, jButtonPagar, jButtonCancelar}) {
            c.setEnabled(ativo);
        }
    }

    /** MercadoPago's payment_method_id from the card number's first digits; null for a card not accepted. */
    private static String bandeira(String numero) {
        // Only 13 to 19 digits are accepted; pagar has already removed spaces and dashes.
        if (!numero.matches("\\d{13,19}")) {
            return null;
        }
        // The order of the tests matters: Elo prefixes such as 4514 start with 4, so they must be
        // tested before Visa. For example, "4514…" gives elo, "4111…" gives visa, "2221…" gives
        // master and "6011…" gives null.
        return numero.matches("3[47].*") ? "amex"
                : numero.matches("(4011|4312|4389|4514|4576|5041|5066|5067|509|6277|6362|6363|650|6516|6550).*") ? "elo"
                : numero.matches("(606282|3841).*") ? "hipercard"
                : numero.startsWith("4") ? "visa"
                : numero.matches("(5[1-5]|2[2-7]).*") ? "master" : null;
    }

    /** Card tokenisation on the back end (POST /v1/card_tokens), which sdk-java 2.1 has no request type for. */
    private static final class CardTokens extends MercadoPagoClient {
        CardTokens() {
            super(MercadoPagoConfig.getHttpClient());
        }

        /**
         * Posts the card JSON and returns the "id" field of the reply, which the payment request
         * uses as its token.
         */
        String create(JsonObject cartao) throws MPException, MPApiException {
            return JsonParser.parseString(send("/v1/card_tokens", HttpMethod.POST, cartao, null).getContent()).getAsJsonObject().get("id").getAsString();
        }
    }
}
