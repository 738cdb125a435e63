/*
 * Drives the running program through paying a sent order by Pix or by card, reusing EnvioTest's
 * start-up, window and teardown, and checking the payments and OS statuses that StoreServer
 * records. Every order is built by pedido, which presses ENVIAR and pauses the UpManagerS3 upload
 * so payment happens while the pictures are still pending. retomaEnvio later lifts the pause so
 * the order can finish, and novoPedido checks the final success dialog. The SAIR refund test runs
 * this class's main in a separate process, approves its card payment from outside and reads the
 * printed log. Helpers click through invokeLater and poll with StartTest.espera, because the
 * clicks open modal dialogs.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.beans.PainelMercadoPago;
import br.com.norlavik.beans.QrcodePix;
import br.com.norlavik.controller.UpManagerS3;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.view.EdicaoCpfCnpj;
import br.com.norlavik.view.PainelThumbsPedido;
import br.com.norlavik.view.QrcodePixView;

import com.alibaba.fastjson.JSONObject;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StoreServer;

/**
 * Paying the order by Pix (picked up at Loja Beta) or card through the MercadoPago
 * stand-in while its pictures still upload, FINALIZAR, SAIR's refusal while a Pix is pending and the
 * card's refund on SAIR -> Sair.
 */
class PagamentoTest {

    /**
     * Runs once for the class, before any test.
     */
    @BeforeAll
    static void inicia() throws Exception {
        EnvioTest.inicia();
    }

    /**
     * Runs after each test, so every test starts a new main window through pedido.
     */
    @AfterEach
    void fecha() throws Exception {
        new EnvioTest().fecha();
    }

    @Test
    void pixAboveOneThousandPaysShowsCodeAfterFinalizarAndBlocksSair() throws Exception {
        // Three pictures at quantity 265 give the total above one thousand that the test name
        // refers to.
        PainelThumbsPedido painel = pedido("265", "jRadioPcd");
        // With this CPF, choosing Pix first opens the CPF edit dialog, and cancelling it must
        // leave Pix unselected and create no payment.
        ConfigSessao.setPropriedade("CPF", "529.982.247-00");
        clica(painel, "jRadioQrPix");
        clica(janela(EdicaoCpfCnpj.class), "Cancelar");
        assertEquals("Processo cancelado.", EnvioTest.mensagem());
        AbstractButton pix = StartTest.campo(painel, "jRadioQrPix");
        StartTest.espera(() -> !pix.isSelected());
        String os = ConfigSessao.getPropriedade("_numero_os");
        assertEquals(0, pagamentos("PKp " + os).size());

        ConfigSessao.setPropriedade("CPF", "529.982.247-25");
        QrcodePix cancelado;
        // The cancelled dialog's label leaves its "Aguarde" text once the answer arrives. The
        // empty task on the event thread then lets queued events run, and no return message may be
        // left behind.
        synchronized (StoreServer.class) { // the payment's answer waits until Cancelar has closed the dialog
            clica(painel, "jRadioQrPix");
            cancelado = janela(QrcodePix.class);
            clica(cancelado, "Cancelar");
            StartTest.espera(() -> !cancelado.isShowing());
        }
        JLabel gerando = StartTest.campo(cancelado, "jLabel7");
        StartTest.espera(() -> !gerando.getText().startsWith("Aguarde"));
        StartTest.edt(() -> null);
        assertEquals("", ConfigSessao.getPropriedade("_returnmessage"));

        // The third attempt is the one that is expected to show a pending payment.
        clica(painel, "jRadioQrPix");
        QrcodePix dialogo = janela(QrcodePix.class);
        StartTest.espera(() -> StartTest.busca(dialogo, "Confirmar").isEnabled());
        JSONObject pago = pagamentos("PKp " + os).get(0);
        assertEquals("pending", pago.getString("status"));
        assertTrue(pago.getDoubleValue("transaction_amount") >= 1000);
        String codigo = pago.getJSONObject("point_of_interaction").getJSONObject("transaction_data").getString("qr_code");
        // The Pix code is also written to the user's home as QR_<os>.txt, with a non-empty PNG
        // beside it. While the upload is held the OS status is "w".
        assertTrue(codigo.contains("pix@loja-beta.example"), codigo);
        assertEquals("Gerador QR code Pix - Estúdio Aurora", ((JLabel) StartTest.campo(dialogo, "jLabel1")).getText());
        String home = ConfigSessao.getPropriedade("pv.user.home");
        assertEquals(codigo, Files.readString(Path.of(home, "QR_" + os + ".txt")));
        assertTrue(new File(home, "QR_" + os + ".png").length() > 0);
        assertEquals("w", EnvioTest.ultimoStatus(ConfigSessao.getPropriedade("_os")));
        clica(dialogo, "Confirmar");

        // SAIR is refused while a Pix payment is pending, which shows up as a timed notice.
        SwingUtilities.invokeLater(EnvioTest.main::clickBtSair);
        StartTest.espera(() -> aviso().contains("pagamento via Pix"));

        // Resuming the upload opens the QR code view from atualizaStatusOs on the event thread,
        // and moves the status to "p".
        retomaEnvio();
        QrcodePixView vista = janela(QrcodePixView.class);
        assertTrue(mostradoNoEvento("atualizaStatusOs"));
        String fone = "0002012636" + "0014BR.GOV.BCB.PIX0114+5554991234567" + "52040000" + "5303986" + "54071234.50" + "5802BR"
                + "5904LOJA" + "6014BELO HORIZONTE" + "6304"; // a phone key of area code 54
        // verificaValor must accept this code for 1234.50.
        assertTrue(vista.verificaValor(fone, new java.math.BigDecimal("1234.50")));
        assertEquals(codigo + "\n", ((JTextArea) StartTest.campo(vista, "jTextArea1")).getText());
        assertEquals("p", EnvioTest.ultimoStatus(ConfigSessao.getPropriedade("_os")));
        clica(vista, "Fechar");
        novoPedido("pix");
    }

    @Test
    void cardIsOnlyAcceptedOnceApprovedAndThenFinalizes() throws Exception {
        // A first payment is made without approval: it must be reported as not approved and
        // cancelled at the store. Closing the dialog then clears the card choice and hides
        // FINALIZAR.
        PainelThumbsPedido painel = pedido("2", "jRadioPcf");
        String os = ConfigSessao.getPropriedade("_numero_os");
        PainelMercadoPago cartao = paga(painel, "4509 9535 6623 3704");
        assertTrue(EnvioTest.mensagem().contains("não aprovado"));
        assertEquals("cancelled", pagamentos("PKc " + os).get(0).getString("status"));
        clica(cartao, "Cancelar");
        StartTest.espera(() -> !cartao.isShowing());
        assertFalse(((AbstractButton) StartTest.campo(painel, "jRadioPagarCc")).isSelected());
        assertFalse(painel.jButtonFinalizar.isVisible());

        // The approver thread must be started before the second payment is made, so it sees that
        // payment pending.
        aprovaDepois("PKc " + os);
        PainelMercadoPago aprovado = paga(painel, "4509 9535 6623 3704");
        // The card is accepted and the dialog closes, but the status stays "w" until the upload
        // resumes and it becomes "s".
        StartTest.espera(() -> !aprovado.isShowing() && "w".equals(EnvioTest.ultimoStatus(ConfigSessao.getPropriedade("_os"))));
        assertEquals("authorized", ConfigSessao.getPropriedade("_returnmessage"));
        retomaEnvio();
        StartTest.espera(() -> "s".equals(EnvioTest.ultimoStatus(ConfigSessao.getPropriedade("_os"))));
        novoPedido("cc");
    }

    @Test
    void sairAfterApprovedCardRefundsIt() throws Exception {
        // The child process writes its output to this log. The loop polls every 100 ms, up to 1500
        // times (about 150 s), until the child records a new card payment. That payment is then
        // approved so the child can go on to SAIR.
        File saida = File.createTempFile("sair", ".log");
        int antes = pagamentos("PKc ").size();
        Process p = EnvioTest.programa(PagamentoTest.class, saida);
        for (int i = 0; i < 1500 && p.isAlive() && pagamentos("PKc ").size() == antes; i++) {
            Thread.sleep(100);
        }
        JSONObject pago = pagamentos("PKc ").get(antes);
        StoreServer.approvePayment(pago.getLongValue("id"));
        // On failure the child's log is shown. The child prints "OSPAGO <os>"; the text after
        // those 7 characters, up to the next whitespace, is the OS whose final status must be "c".
        assertTrue(p.waitFor(180, TimeUnit.SECONDS) && p.exitValue() == 0, Files.readString(saida.toPath()));
        String log = Files.readString(saida.toPath());
        assertTrue(log.contains("ESTORNO Estorno do pagamento " + pago.get("id") + " realizado com sucesso"), log);
        assertEquals("cancelled", pagamentos("PKc ").get(antes).getString("status"));
        String os = log.substring(log.indexOf("OSPAGO ") + 7).split("\\s")[0];
        assertEquals("c", EnvioTest.ultimoStatus(os));
    }

    /** The program of the last test: pay an order by card, then SAIR -> Sair; the program ends itself. */
    public static void main(String[] args) throws Exception {
        // Runs in the child process started by sairAfterApprovedCardRefundsIt, which approves the
        // payment and then waits for this program to exit.
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("os", "Linux");
        paga(pedido("2", "jRadioPcf"), "4509 9535 6623 3704");
        StartTest.espera(() -> "authorized".equals(ConfigSessao.getPropriedade("_returnmessage")));
        // These printed lines are what the parent test parses.
        System.out.println("OSPAGO " + ConfigSessao.getPropriedade("_os"));
        StartTest.clicaDepois("Sair");
        SwingUtilities.invokeLater(EnvioTest.main::clickBtSair);
        System.out.println("ESTORNO " + EnvioTest.mensagem().split("\n")[1]);
        // If the program has not ended itself within 120 s, the exit code 1 makes the parent test
        // fail.
        Thread.sleep(120_000);
        System.exit(1);
    }

    /** Logs in, selects three pictures with that quantity, ENVIAR with the upload held, pickup at that store's button. */
    private static PainelThumbsPedido pedido(String quantidade, String loja) throws Exception {
        // Opens the main window, sets the quantity and selects the pictures. ENVIAR and the upload
        // pause run in one event-thread task, so no other event runs between them.
        EnvioTest.main = EnvioTest.abre(StartTest.ANA, "senha123");
        EnvioTest.main.setQuant(quantidade);
        EnvioTest.seleciona();
        StartTest.edt(() -> {
            EnvioTest.main.btEnviar.doClick();
            ((UpManagerS3) StartTest.campo(EnvioTest.main, "ups3")).setPaused(true);
            return null;
        });
        PainelThumbsPedido painel = EnvioTest.main.painelThumbPedido;
        // Waits until the store's pickup button is enabled; uncheck turns the reflective lookup's
        // checked exception into an unchecked one so it can be used in the lambda.
        StartTest.espera(() -> uncheck(painel, loja).isEnabled());
        clica(painel, loja);
        return painel;
    }

    /** The pictures finish uploading, so the order is finalised. */
    private static void retomaEnvio() throws Exception {
        ((UpManagerS3) StartTest.campo(EnvioTest.main, "ups3")).setPaused(false);
    }

    /** Chooses card payment and pays with that card number; the dialog stays open. */
    private static PainelMercadoPago paga(PainelThumbsPedido painel, String numero) throws Exception {
        clica(painel, "jRadioPagarCc");
        PainelMercadoPago d = janela(PainelMercadoPago.class);
        // The values and field names are paired by index.
        String[] valores = {numero, "ANA SOUZA", "11/30", "123"};
        String[] campos = {"jTextNumero", "jTextNome", "jTextValidade", "jPasswordCvv"};
        StartTest.edt(() -> {
            for (int i = 0; i < campos.length; i++) {
                ((JTextComponent) StartTest.campo(d, campos[i])).setText(valores[i]);
            }
            return null;
        });
        // Pagar is queued, not waited for, so the caller inspects the dialog's outcome.
        clica(d, "Pagar");
        return d;
    }

    /** The order is placed paid with that method; the success dialog's "Enviar novo pedido" starts the next. */
    private static void novoPedido(String metodo) throws Exception {
        // Waits for the dialog with this button text and checks it was opened from
        // finalizarPedidoComSucesso. The store order must carry the given payment method.
        JDialog sucesso = janela("Enviar novo pedido");
        assertTrue(mostradoNoEvento("finalizarPedidoComSucesso"));
        assertEquals(metodo, StoreServer.order(Integer.parseInt(ConfigSessao.getPropriedade("_ordermagento")))
                .getJSONObject("payment").getString("method"));
        clica(sucesso, "Enviar novo pedido");
        javax.swing.JSplitPane divisao = StartTest.campo(EnvioTest.main, "jSplitPane1");
        // The next order is ready once the dialog is gone, ENVIAR is enabled again and the split
        // pane's left side is empty.
        StartTest.espera(() -> !sucesso.isShowing() && EnvioTest.main.btEnviar.isEnabled() && divisao.getLeftComponent() == null);
    }

    /** The modal dialog that method opened waits for its answer on the event thread. */
    private static boolean mostradoNoEvento(String metodo) {
        // Scans every live thread's stack for a frame whose method name contains the text, on a
        // thread named AWT-EventQueue. A modal dialog's show blocks inside the method that opened
        // it, so that method's frame stays on the stack while the dialog is up.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().startsWith("AWT-EventQueue")
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().contains(metodo)));
    }

    /** Approves, as the payer's bank would, the next pending payment of that description. */
    private static void aprovaDepois(String descricao) {
        // Polls until a payment with this description prefix is pending, then approves every
        // pending one. The daemon flag keeps the thread from holding the JVM open if none appears.
        Thread t = new Thread(() -> {
            try {
                StartTest.espera(() -> pagamentos(descricao).stream().anyMatch(p -> "pending".equals(p.getString("status"))));
                pagamentos(descricao).stream().filter(p -> "pending".equals(p.getString("status")))
                        .forEach(p -> StoreServer.approvePayment(p.getLongValue("id")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static List<JSONObject> pagamentos(String descricao) {
        // String.valueOf turns a missing description into "null" instead of throwing. The match is
        // by prefix, so "PKc " matches every card payment.
        return StoreServer.payments().stream().filter(p -> String.valueOf(p.getString("description")).startsWith(descricao)).toList();
    }

    /** Clicks, as the user would, the button of that field name or text. */
    private static void clica(java.awt.Container c, String nome) throws Exception {
        // Names that start with "j" are field names; anything else is button text. The click is
        // queued because a modal dialog it opens would block the caller.
        AbstractButton b = nome.startsWith("j") ? StartTest.campo(c, nome) : StartTest.busca(c, nome);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The showing dialog of that class, or with a button of that text, once it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends JDialog> T janela(Object classeOuBotao) throws Exception {
        // Polls until a matching dialog is showing, then returns the first one. The unchecked cast
        // trusts the caller's expected type.
        StartTest.espera(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> aberta(w, classeOuBotao)));
        T d = (T) Arrays.stream(Window.getWindows()).filter(w -> aberta(w, classeOuBotao)).findFirst().orElseThrow();
        StartTest.assenta(d);
        return d;
    }

    private static boolean aberta(Window w, Object classeOuBotao) {
        // A Class argument matches dialogs of that class; a String matches dialogs that contain a
        // button with that text.
        return w instanceof JDialog && w.isShowing() && (classeOuBotao instanceof Class<?> k ? k.isInstance(w)
                : StartTest.busca(w, (String) classeOuBotao) != null);
    }

    /** The texts of the timed notices SAIR shows (MainPhoto.mostrarMensagemComTimer). */
    private static String aviso() {
        // Joins the label text of each showing dialog whose content pane starts with a JPanel
        // whose first child is a JLabel. The result is empty when there is none.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing()
                && d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0) instanceof JPanel p
                && p.getComponentCount() > 0 && p.getComponent(0) instanceof JLabel)
                .map(w -> ((JLabel) ((JPanel) ((JDialog) w).getContentPane().getComponent(0)).getComponent(0)).getText())
                .collect(java.util.stream.Collectors.joining());
    }

    private static AbstractButton uncheck(Object o, String campo) {
        try {
            return StartTest.campo(o, campo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
