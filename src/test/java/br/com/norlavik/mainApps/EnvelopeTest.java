/*
 * Exercises the envelope dialog that FINALIZAR opens at the store counter. It runs against an
 * in-memory H2 database built from a script, with the stub programs on PATH. Setup places one
 * order, and the tests then run in a fixed order on it. The first test must leave the order
 * unfinished so that the second can finish it. The second then checks the database row, the
 * Envelope file and its remote copy, the print command and the Pix code with its QR image.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.CRC16CCITT;
import br.com.norlavik.util.DigitoVerificador;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.view.PainelEntradaView;
import br.com.norlavik.view.PainelThumbsPedido;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** At the store counter FINALIZAR of a R$ 1200 order opens the envelope dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EnvelopeTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the program and
     * consulta see the same data. INIT runs the script when a connection opens.
     */
    static final String URL = "jdbc:h2:mem:envelopes;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/envelopes.sql'";
    static MainPhoto main;
    static PainelThumbsPedido pedido;

    @BeforeAll
    static void pedidoDe1200() throws Exception {
        assertTrue(System.getenv("PATH").startsWith(new File("stubs/bin").getAbsolutePath()), "stubs/bin must come first on PATH");
        // The program takes its database URL from this property; the first test swaps it to force
        // a connection error.
        System.setProperty("photokiosk.urldbf", URL);
        EnvioTest.inicia();
        // Also stored in EnvioTest.main, because EnvioTest.enviou reads that field.
        main = EnvioTest.main = EnvioTest.abre("balcao@alfa.example", "senha654");
        String[][] padrao = {{"SERVICO", "rev"}, {"PADRAO_T", "7.6x10.2"}, {"PADRAO_P", "Brilho"}, {"PADRAO_C", "Original"},
            {"PADRAO_B", "Sem borda"}, {"PADRAO_M", "Sem margem"}, {"PADRAO_F", "Sem filete"}};
        for (String[] p : padrao) {
            main.setPadrao(p[0], p[1]);
        }
        main.setQuant("800"); // 800 x R$ 1.50
        File foto = new File(Files.createTempDirectory("fotos").toFile(), "f.jpg");
        ImageIO.write(new BufferedImage(900, 1200, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        StartTest.edt(() -> {
            main.lerDiretorio(new File[] {foto}, false, false, "0");
            return null;
        });
        StartTest.espera(() -> main.getThumbControllersForPanel(0).size() == 1);
        JLabel l = main.getThumbControllersForPanel(0).get(0).getView().imagem;
        StartTest.edt(() -> {
            // A synthetic click at (5, 5) on the thumbnail selects the picture as a user's click
            // would.
            l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            return null;
        });
        SwingUtilities.invokeLater(main.btEnviar::doClick);
        // enviou(1) waits for a single verified tile and a finished upload.
        StartTest.espera(() -> EnvioTest.enviou(1));
        pedido = main.painelThumbPedido;
        assertEquals("Serviço: R$ " + String.format("%,.2f", 1200.0), ((JLabel) StartTest.campo(pedido, "jlValorServico")).getText());
        StartTest.edt(() -> {
            ((AbstractButton) StartTest.campo(pedido, "jRadioPcf")).doClick();
            return null;
        });
        ((Thread) StartTest.campo(pedido, "currentThread")).join(60_000);
        StartTest.edt(() -> {
            ((AbstractButton) StartTest.campo(pedido, "jRadioPagarLoja")).doClick();
            return null;
        });
    }

    @AfterAll
    static void fecha() throws Exception {
        // The windows stay: closing FINALIZAR's dialog would quit the program, and the test's JVM.
        ((ApplicationInstanceManager) StartTest.campo(main, "instanceManager")).releaseLock();
    }

    @Test
    @Order(1)
    void emptyNameOrPhoneIsRefusedAndCancelLeavesTheOrderUnfinished() throws Exception {
        PainelEntradaView v = finaliza();
        // An empty name is refused first, then a name with an empty phone; ok answers each error
        // before the next try.
        assertEquals("Digite um Nome válido.", ok(v, "", ""));
        assertEquals("Digite um Telefone válido.", ok(v, "Maria Teixeira", ""));
        // Leaving the phone field while the URL cannot be reached must show the DBF connection
        // error. The finally block restores the URL even if no error dialog appears.
        System.setProperty("photokiosk.urldbf", "jdbc:nenhum:envelopes"); // the database cannot be reached
        JDialog erro;
        try {
            telefone(v, "(31) 98765-4321");
            erro = dialogo(w -> "Erro".equals(w.getTitle()));
        } finally {
            System.setProperty("photokiosk.urldbf", URL);
        }
        assertTrue(String.valueOf(((JOptionPane) erro.getContentPane().getComponent(0)).getMessage()).startsWith("Erro conexão DBF"));
        SwingUtilities.invokeLater(erro::dispose);
        StartTest.espera(() -> !erro.isShowing());
        // Cancel must leave the order open: the return button stays enabled and FINALIZAR is not
        // left on Processando.
        SwingUtilities.invokeLater(StartTest.busca(v, "Cancelar")::doClick);
        StartTest.espera(() -> !v.isShowing());
        assertEquals("Operação cancelada.", EnvioTest.mensagem());
        assertTrue(((AbstractButton) StartTest.campo(pedido, "btRetorna")).isEnabled());
        assertNotEquals("Processando", pedido.jButtonFinalizar.getText());
    }

    @Test
    @Order(2)
    void phoneFindsOrReservesTheEnvelopeAndOkSavesSendsAndPrintsIt() throws Exception {
        PainelEntradaView v = finaliza();
        JLabel ultimos = StartTest.campo(v, "jLabelUltimos"), envelope = StartTest.campo(v, "jLabelEnvelope");
        telefone(v, "(31) 98765-4321");
        // A known phone fills in the envelope found in the database, the customer's latest
        // envelopes, the store customer code and a down payment of the full 1200,00.
        StartTest.espera(() -> envelope.getText().equals("Envelope: 100118"));
        assertEquals("<html><font color='red'>É preciso localizar o envelope e encaminhá-lo ao laboratório.<br></font><br>"
                + "2025-06-02 - 100118<br>2025-05-20 - 100097</html>", ultimos.getText());
        assertEquals("01021", ((JTextField) StartTest.campo(v, "jTextCodCliLoja")).getText());
        assertEquals("1200,00", v.getJFormattedTextSinal().getText());

        // The expected new number is the highest one starting with 1, plus one, followed by a
        // slash and its check digit.
        int novo = Integer.parseInt(consulta("SELECT MAX(NOENV) FROM enveloba WHERE NOENV LIKE ?", "1%").get(0)) + 1;
        String env = novo + "/" + DigitoVerificador.calcula(String.valueOf(novo));
        // An unknown phone gets that new number and clears the customer code.
        telefone(v, "(31) 3456-7890");
        StartTest.espera(() -> envelope.getText().equals("Envelope: " + env));
        assertEquals("Envelope Novo!", ultimos.getText());
        assertEquals("", ((JTextField) StartTest.campo(v, "jTextCodCliLoja")).getText());
        StartTest.edt(() -> {
            v.getJTextNome().setText("Maria Teixeira");
            v.getJTextSeuCodigo().setText("07");
            StartTest.busca(v, "OK").doClick();
            return null;
        });
        // The success text is kept for the Pix checks; the Enviar novo pedido button then shows
        // the order was placed.
        JDialog sucesso = dialogo(w -> "Sucesso".equals(w.getTitle()));
        String dados = ((JTextArea) ((JScrollPane) sucesso.getContentPane().getComponent(0)).getViewport().getView()).getText();
        SwingUtilities.invokeLater(sucesso::dispose);
        dialogo(w -> StartTest.busca(w, "Enviar novo pedido") != null); // FINALIZAR went on and placed the order

        String os = ConfigSessao.getPropriedade("_numero_os");
        // The row for the new envelope holds the OS, store code, name, phone, code and down
        // payment, and TRUE when DE is set.
        assertEquals(List.of(os + " 09903 Maria Teixeira (31) 3456-7890 07 1200.00 TRUE"), consulta("SELECT OS || ' ' || CODCLI || ' ' || NOME"
                + " || ' ' || TEL || ' ' || CVE || ' ' || SINAL || ' ' || (DE IS NOT NULL) FROM enveloba WHERE NOENV = ?", "" + novo));
        File arquivo = new File(ConfigSessao.getPropriedade("PATH_OS") + "Envelope");
        Propertie p = new Propertie();
        p.setFilename(arquivo.toString());
        assertEquals(List.of(env, "09903", "Maria Teixeira", "1200,00"),
                List.of(p.getVariavel("ENVELOPE"), p.getVariavel("CODCLI"), p.getVariavel("NOMECLI"), p.getVariavel("SINAL")));
        // The Envelope file copied to the remote home must have the same text as the local one.
        assertEquals(Files.readString(arquivo.toPath()), Files.readString(new File("stubs/run/remote/127.0.0.1/home/webuser/" + os).toPath()));
        List<String> cupons = Files.readAllLines(new File("stubs/run/remote/127.0.0.1/commands").toPath());
        // The last remote command is the print script with its fields joined by "=". Spaces in the
        // name become "*", the phone loses its brackets and space ((31) 3456-7890 gives
        // 313456-7890), and 1200.00 is written as 120000.
        assertEquals("/sistema/dbfg/cupsinba1.sh '" + novo + "=02=120000=" + os + "=Maria*Teixeira=313456-7890=07'", cupons.get(cupons.size() - 1));

        // The Pix text starts after the "Pix: " line; 6 is the length of that marker with its
        // newline.
        String pix = dados.substring(dados.indexOf("Pix: \n") + 6);
        assertTrue(dados.contains("Envelope: " + env) && pix.startsWith("000201"), dados);
        List<String> campos = new java.util.ArrayList<>(); // the BR Code's TLV fields, each as long as it says
        // Each field is a two-digit id, a two-digit length and the value, so the next field starts
        // 4 + length further on. For example, "000201" is id 00 with length 02 and value 01, and
        // the next field starts at 6.
        for (int i = 0; i < pix.length(); i += 4 + Integer.parseInt(pix.substring(i + 2, i + 4))) {
            campos.add(pix.substring(i, i + 2));
        }
        assertEquals(List.of("00", "26", "52", "53", "54", "58", "59", "60", "62", "63"), campos, pix);
        // The last four characters must be the CRC of everything before them.
        assertEquals(CRC16CCITT.crc16(pix.substring(0, pix.length() - 4)), pix.substring(pix.length() - 4));
        BufferedImage qr = ImageIO.read(new File(ConfigSessao.getPropriedade("PATH_OS") + "QR_" + os + ".png"));
        // Decodes the saved QR PNG with ZXing; it must hold exactly the Pix text from the dialog.
        int[] px = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        assertEquals(pix, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
    }

    /** Presses FINALIZAR and answers the envelope dialog it opens. */
    private static PainelEntradaView finaliza() throws Exception {
        // The click is queued, not waited for, so this thread can find the dialog while it is
        // open.
        SwingUtilities.invokeLater(pedido.jButtonFinalizar::doClick);
        return (PainelEntradaView) dialogo(w -> w instanceof PainelEntradaView);
    }

    /** Types the phone and leaves the field, as the clerk's Tab does. */
    private static void telefone(PainelEntradaView v, String tel) throws Exception {
        // Calling each focus listener directly runs the phone lookup without the field needing
        // real focus.
        StartTest.edt(() -> {
            v.getJFormattedTextTel().setText(tel);
            for (FocusListener l : v.getJFormattedTextTel().getFocusListeners()) {
                l.focusLost(new FocusEvent(v.getJFormattedTextTel(), FocusEvent.FOCUS_LOST));
            }
            return null;
        });
    }

    /** Presses OK with that name and phone; the error the dialog shows, answered. */
    private static String ok(PainelEntradaView v, String nome, String tel) throws Exception {
        StartTest.edt(() -> {
            v.getJTextNome().setText(nome);
            v.getJFormattedTextTel().setText(tel);
            v.getJTextSeuCodigo().setText("07");
            StartTest.busca(v, "OK").doClick();
            return null;
        });
        // Waits until the error has closed and OK is enabled again, so the next call starts on a
        // ready dialog.
        JDialog erro = dialogo(w -> "Erro".equals(w.getTitle()));
        String msg = String.valueOf(((JOptionPane) erro.getContentPane().getComponent(0)).getMessage());
        SwingUtilities.invokeLater(erro::dispose);
        StartTest.espera(() -> StartTest.busca(v, "OK").isEnabled() && !erro.isShowing());
        return msg;
    }

    private static JDialog dialogo(Predicate<JDialog> teste) throws Exception {
        // Polls every window for a showing JDialog that passes the test and returns the first one.
        Predicate<Window> t = w -> w instanceof JDialog d && d.isShowing() && teste.test(d);
        StartTest.espera(() -> Arrays.stream(Window.getWindows()).anyMatch(t));
        return (JDialog) Arrays.stream(Window.getWindows()).filter(t).findFirst().orElseThrow();
    }

    private static List<String> consulta(String sql, String valor) throws Exception {
        // Each query opens its own connection to the same in-memory database, binds the one
        // parameter and returns the first column of every row as text.
        try (Connection c = DriverManager.getConnection(URL); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, valor);
            ResultSet r = ps.executeQuery();
            List<String> linhas = new java.util.ArrayList<>();
            while (r.next()) {
                linhas.add(r.getString(1));
            }
            return linhas;
        }
    }
}
