/*
 * Runs ordered tests against one order sent once in envia: two V01 prints and one V02 print. The
 * tests share the static main window and order panel, as well as ConfigSessao state, so @Order
 * matters. The delivery tests change the freight on the same order, pickupPay... finalises it and
 * opens a new one, and the last test prices a separate PEDIDOCFG file and then restores the
 * setting. fecha only releases the instance lock.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.model.CartCalculationModel;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.view.PainelThumbsPedido;

import com.alibaba.fastjson.JSONObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.StoreServer;

/** The jobs on one sent order (two prints 10x15, one 15x21): summary, delivery, notes, FINALIZAR, new order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PedidoTest {

    /**
     * main is also stored in EnvioTest.main so EnvioTest's helpers act on this window.
     */
    static MainPhoto main;
    static PainelThumbsPedido pedido;

    @BeforeAll
    static void envia() throws Exception {
        EnvioTest.inicia();
        main = EnvioTest.main = EnvioTest.abre(StartTest.ANA, "senha123");
        EnvioTest.seleciona(new String[][] {{"PADRAO_T", "15.2x21.6"}});
        EnvioTest.envia();
        pedido = main.painelThumbPedido;
    }

    @AfterAll
    static void fecha() throws Exception {
        ((ApplicationInstanceManager) StartTest.campo(main, "instanceManager")).releaseLock();
    }

    @Test
    @Order(0)
    void thumbLoadStoppedWhileSubmittingEndsAndARepeatedLoadNumbersFromOne() throws Exception {
        StartTest.espera(pedido::isRenderingComplete);
        // Keeps the real file list, then starts a load of 40 dummy files on its own thread. The
        // test waits until renderLatch is replaced, which shows the load has begun, before
        // stopping it; the load must end within 20 s.
        File[] arquivos = StartTest.campo(pedido, "full_file_list");
        File[] muitos = new File[40];
        Arrays.fill(muitos, new File("nada.jpg"));
        pedido.DisplayImages(muitos);
        Object antes = StartTest.campo(pedido, "renderLatch");
        Thread carga = new Thread(pedido);
        carga.setDaemon(true);
        carga.start();
        while (StartTest.campo(pedido, "renderLatch") == antes) {
            Thread.sleep(1);
        }
        pedido.Stop();
        carga.join(20_000);
        assertFalse(carga.isAlive());

        // Reloading the real files on this thread must number the thumbnails again from "Foto 1".
        pedido.DisplayImages(arquivos);
        pedido.run();
        List<String> dicas = StartTest.edt(() -> Arrays.stream(pedido.getThumbList()).map(t -> t.getToolTipText()).sorted().toList());
        assertEquals(List.of("Foto 1", "Foto 2", "Foto 3"), dicas);
    }

    @Test
    @Order(1)
    void orderViewShowsTheTotalAndTheCartListsEachSku() throws Exception {
        // The service total is 2 x 1.90 + 4.90 = 8.70.
        assertEquals("Serviço: R$ " + String.format("%,.2f", 2 * 1.90 + 4.90), texto("jlValorServico"));
        SwingUtilities.invokeLater(((AbstractButton) StartTest.campo(pedido, "btCarrinho"))::doClick);
        JDialog d = dialogo(w -> achaTabela(w) != null);
        JTable t = achaTabela(d);
        List<String> linhas = new ArrayList<>();
        // Columns 0, 2, 3 and 4 hold the SKU, quantity, unit price and line total. The total row
        // has blanks in the middle columns.
        for (int r = 0; r < t.getRowCount(); r++) {
            linhas.add(t.getValueAt(r, 0) + " " + t.getValueAt(r, 2) + " " + t.getValueAt(r, 3) + " " + t.getValueAt(r, 4));
        }
        SwingUtilities.invokeLater(StartTest.busca(d, "OK")::doClick);
        assertEquals(List.of("V01 2 " + reais(1.90) + " " + reais(3.80), "V02 1 " + reais(4.90) + " " + reais(4.90),
                "Total   " + reais(8.70)), linhas);
    }

    @Test
    @Order(2)
    void motoboyFreightFollowsTheDistanceOrTheFallback() throws Exception {
        entrega("jRadioMotoboyPcf", "30140-071", "Confirmar"); // 1.8 km from Loja Alfa
        // The motoboy rate is 7 plus 1.5 a km: 1.8 km costs 9.70, which makes a total of 18.40,
        // and the address text carries the distance.
        assertEquals("Entrega: R$ " + String.format("%,.2f", 7 + 1.5 * 1.8), texto("jLabelEntrega"));
        assertEquals("Total: R$ " + String.format("%,.2f", 8.70 + 9.70), texto("jLabelTotal"));
        assertTrue(ConfigSessao.getPropriedade("_endereco_entrega").contains("30140-071 (1.8 km)"));
        entrega("jRadioMotoboyPcd", "31270-901", "Confirmar"); // 696 m from Loja Beta
        // 696 m is taken as 0.696 km, giving 8.044.
        assertEquals(String.format("%,.2f", 7 + 1.5 * 0.696), texto("jLabelVrMotoboyPcd"));
        entrega("jRadioMotoboyPcf", "35500-000", "Confirmar"); // not in the table: DistanciaWS's "20 km"
        // The fallback distance of 20 km gives 7 + 30 = 37.00.
        assertEquals("Entrega: R$ " + String.format("%,.2f", 7 + 1.5 * 20), texto("jLabelEntrega"));
    }

    @Test
    @Order(3)
    void sedexAddsTheStoresFreightAndCancelClearsIt() throws Exception {
        entrega("jRadioSedex", "01310-100", "Confirmar"); // 15 + 0.04 a km from the store's 30160-012
        assertEquals("Entrega: R$ " + String.format("%,.2f", 34.71), texto("jLabelEntrega"));
        assertEquals("01310-100", ConfigSessao.getPropriedade("sCEP"));
        // Cancelling the dialog must clear the delivery choice and drop the total back to the 8.70
        // service.
        entrega("jRadioSedex", "01310-100", "Cancelar");
        assertNull(((ButtonGroup) StartTest.campo(pedido, "buttonGroupEntrega")).getSelection());
        assertEquals("Total: R$ " + String.format("%,.2f", 8.70), texto("jLabelTotal"));
    }

    @Test
    @Order(4)
    void pickupPayInStoreFinalisesWithNotesAndOpensTheNextOrder() throws Exception {
        String numero = ConfigSessao.getPropriedade("_numero_os"), os = ConfigSessao.getPropriedade("_os");
        // Saves a note through the observation dialog, then chooses pickup at jRadioPcf.
        SwingUtilities.invokeLater(((AbstractButton) StartTest.campo(pedido, "jButtonObs"))::doClick);
        JDialog obs = dialogo(w -> StartTest.busca(w, "Salvar") != null);
        StartTest.edt(() -> {
            ((javax.swing.JTextArea) acha(obs, javax.swing.JTextArea.class).get(0)).setText("Retira o marido, João");
            StartTest.busca(obs, "Salvar").doClick();
            return null;
        });
        StartTest.edt(() -> {
            ((AbstractButton) StartTest.campo(pedido, "jRadioPcf")).doClick();
            return null;
        });
        // The panel's worker thread is joined for up to 60 s before the cart is checked. Each cart
        // item's product option must quote the order number.
        Thread tarefa = StartTest.campo(pedido, "currentThread");
        tarefa.join(60_000);
        assertEquals("65", ConfigSessao.getPropriedade("fechar"));
        List<String> itens = StoreServer.cartItems(StartTest.ANA).stream().map(i -> i.getString("sku") + " " + i.getDoubleValue("qty") + " "
                + i.getJSONObject("product_option").toJSONString().contains("\"" + numero + "\"")).sorted().toList();
        assertEquals(List.of("V01 2.0 true", "V02 1.0 true"), itens);

        // Pay-in-store plus FINALIZAR must open the success dialog, naming the order. The store's
        // increment_id becomes _pedido, and the last OS update holds "s", the order, the note and
        // "pl_pcf".
        StartTest.edt(() -> {
            ((AbstractButton) StartTest.campo(pedido, "jRadioPagarLoja")).doClick();
            pedido.jButtonFinalizar.doClick();
            return null;
        });
        JDialog fim = dialogo(w -> StartTest.busca(w, "Enviar novo pedido") != null);
        assertTrue(String.valueOf(((JOptionPane) fim.getContentPane().getComponent(0)).getMessage()).contains(numero));
        JSONObject ordem = StoreServer.order(Integer.parseInt(ConfigSessao.getPropriedade("_ordermagento")));
        assertEquals(ordem.getString("increment_id"), ConfigSessao.getPropriedade("_pedido"));
        Map<String, Object> ultimo = StoreServer.osUpdates(os).get(StoreServer.osUpdates(os).size() - 1);
        assertEquals(List.of("s", ordem.getString("increment_id"), "Retira o marido, João", "pl_pcf"),
                List.of(ultimo.get("confirma"), ultimo.get("pedido"), ultimo.get("informacoes_adicionais"), ultimo.get("entrega")));

        // "Enviar novo pedido" gives a new order number and OS, empties the tabs and leaves
        // PATH_OS as an existing folder.
        SwingUtilities.invokeLater(StartTest.busca(fim, "Enviar novo pedido")::doClick);
        JTabbedPane abas = StartTest.campo(main, "jTabbedPane");
        StartTest.espera(() -> !numero.equals(ConfigSessao.getPropriedade("_numero_os")) && abas.getTabCount() == 0);
        assertNotEquals(os, ConfigSessao.getPropriedade("_os"));
        assertTrue(new File(ConfigSessao.getPropriedade("PATH_OS")).isDirectory());
    }

    @Test
    @Order(5)
    void rollsExtrasAndOneNumberSizesArePricedFromTheirOwnLine() throws Exception {
        String pedidoCfg = ConfigSessao.getPropriedade("PEDIDOCFG");
        Path linhas = Files.createTempFile("pedido", ".cfg");
        // Fills the three lines' finishes, extra options and extras from one pattern. The three
        // lines are a 50x80 German print, a 20.3x30.5 adhesive binding sheet and a one-number "30"
        // size.
        String campos = ";Original;%s;Sem margem;;Sem borda;Sem filete;;;;;%s;n;;;%s";
        Files.write(linhas, List.of("0-a.jpg = ;1;50x80" + campos.formatted("German", "gf", "n"),
                "0-b.jpg = ;1;20.3x30.5" + campos.formatted("Brilho", "encad", "Adesivo"),
                "0-c.jpg = ;1;30" + campos.formatted("Brilho", "rev", "n")));
        ConfigSessao.setPropriedade("PEDIDOCFG", linhas.toString());
        try {
            CartCalculationModel cart = new CartCalculationModel();
            cart.calculateCart();
            Map<String, String> s = cart.getSummary();
            // German has no 110 cm roll: 0.80 m of its 60 cm roll (R$ 199.00 a metre).
            assertEquals(199 * 0.8, Double.parseDouble(s.get("50x80_X68").split(";")[3]), 1e-9, s.toString());
            // The binding sheet's adhesive on its own 20.3x30.5 cm, not on the 50x80 before it (R$ 89.00 a m²).
            assertEquals(89 * 20.3 * 30.5 / 10000, Double.parseDouble(s.get("20.3x30.5_EXTRA_A00").split(";")[3]), 1e-9);
        } finally {
            // Restoring the path keeps later use of ConfigSessao on the original file.
            ConfigSessao.setPropriedade("PEDIDOCFG", pedidoCfg);
        }
    }

    /** Clicks a delivery option, types the CEP in its dialog and presses the dialog's button. */
    private static void entrega(String radio, String cep, String botao) throws Exception {
        // The click is queued because the CEP dialog is modal. The dialog is found by its
        // Confirmar button even when Cancelar is the one pressed.
        SwingUtilities.invokeLater(((AbstractButton) StartTest.campo(pedido, radio))::doClick);
        JDialog d = dialogo(w -> StartTest.busca(w, "Confirmar") != null);
        StartTest.edt(() -> {
            ((JTextField) acha(d, JTextField.class).get(0)).setText(cep);
            StartTest.busca(d, botao).doClick();
            return null;
        });
        // After the dialog closes, an empty event-thread task lets the label updates run before
        // they are read.
        StartTest.espera(() -> !d.isShowing());
        StartTest.edt(() -> null);
    }

    private static String texto(String label) throws Exception {
        // Labels are read on the event thread.
        return StartTest.edt(() -> ((JLabel) StartTest.campo(pedido, label)).getText());
    }

    private static String reais(double v) {
        // Uses the default locale's grouping, as the program's labels do in the assertions.
        return String.format("R$ %,.2f", v);
    }

    private static JDialog dialogo(java.util.function.Predicate<Window> teste) throws Exception {
        // Polls until a showing dialog passes the test, then returns the first match.
        StartTest.espera(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing() && teste.test(w)));
        JDialog d = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing() && teste.test(w))
                .findFirst().orElseThrow();
        StartTest.assenta(d);
        return d;
    }

    private static JTable achaTabela(Container c) {
        List<Component> t = acha(c, JTable.class);
        // Returns null when the container holds no table, which dialogo's predicate treats as no
        // match.
        return t.isEmpty() ? null : (JTable) t.get(0);
    }

    /**
     * A depth-first search in component order; it does not look inside a component that already
     * matches.
     */
    private static List<Component> acha(Container c, Class<?> tipo) {
        List<Component> r = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (tipo.isInstance(k)) {
                r.add(k);
            } else if (k instanceof Container cc) {
                r.addAll(acha(cc, tipo));
            }
        }
        return r;
    }
}
