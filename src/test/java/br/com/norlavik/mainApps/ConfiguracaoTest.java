/*
 * Drives the product configuration dialogs of a live MainPhoto window through Swing and checks
 * what they write to the configuration and order files. All tests share one logged-in window with
 * five imported pictures. Each test calls limpa first, so selections and order lines do not carry
 * over from one test to the next. Dialogs are shown with usa, filled and closed through preenche,
 * and read back through linhas from the PEDIDOCFG file. responde answers the message boxes the
 * program raises from a background thread, finding each one among all open windows by a button
 * caption.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.beans.PainelConfigAlmofada;
import br.com.norlavik.beans.PainelConfigCalendario;
import br.com.norlavik.beans.PainelConfigCamisa;
import br.com.norlavik.beans.PainelConfigCaneca;
import br.com.norlavik.beans.PainelConfigEncad;
import br.com.norlavik.beans.PainelConfigFineArt;
import br.com.norlavik.beans.PainelConfigFotoDocumento;
import br.com.norlavik.beans.PainelConfigGrandesFormatos;
import br.com.norlavik.beans.PainelConfigInstax;
import br.com.norlavik.beans.PainelConfigMousePad;
import br.com.norlavik.beans.PainelConfigPolaloid;
import br.com.norlavik.beans.PainelConfigPolaroidLegenda;
import br.com.norlavik.beans.PainelConfigQuebraCabeca;
import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.controller.ProductPersonalizationVerifier;
import br.com.norlavik.controller.ThumbSelecaoController;
import br.com.norlavik.model.CartCalculationModel;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * In the running program, each step-2 dialog sets the work up so that "Selecionar
 * todas" selects and the order prices; the binding; ENVIAR waits for the products' crop.
 */
class ConfiguracaoTest {

    /**
     * The single window every test drives; inicia opens it and fecha releases its instance lock.
     */
    static MainPhoto main;

    @BeforeAll
    static void inicia() throws Exception {
        // StartTest.inicia has to run before the window opens; abre returns only once the import
        // button is enabled.
        StartTest.inicia();
        main = EnvioTest.abre(StartTest.ANA, "senha123");
        // Five pictures go into a new tab; selecting all of the first tab later gives the five
        // order lines the parameterized test counts.
        importa("a1", "a2", "a3", "a4", "a5");
    }

    @AfterAll
    static void fecha() throws Exception {
        ((ApplicationInstanceManager) StartTest.campo(main, "instanceManager")).releaseLock();
        StartTest.fechaJanelas();
    }

    /**
     * Runs once for each of the thirteen dialog classes; getConstructor finds only public
     * constructors, so each class needs a public (MainPhoto, boolean) one.
     */
    @ParameterizedTest
    @ValueSource(classes = {PainelRevelacao.class, PainelConfigGrandesFormatos.class, PainelConfigFineArt.class,
        PainelConfigPolaloid.class, PainelConfigPolaroidLegenda.class, PainelConfigInstax.class,
        PainelConfigFotoDocumento.class, PainelConfigQuebraCabeca.class, PainelConfigCalendario.class,
        PainelConfigAlmofada.class, PainelConfigMousePad.class, PainelConfigCamisa.class, PainelConfigCaneca.class})
    void dialogConfiguresSelectionAndPrice(Class<? extends JDialog> classe) throws Exception {
        limpa();
        Path config = Path.of(ConfigSessao.getPropriedade("CONFIG"));
        byte[] antes = Files.readAllBytes(config);
        // Cancelar must leave the CONFIG file byte for byte as it was read just before.
        usa(classe.getConstructor(MainPhoto.class, boolean.class).newInstance(main, true), "Cancelar");
        assertArrayEquals(antes, Files.readAllBytes(config));

        // Choices come in pairs of combo-box name and item. A dialog with no combo of that name
        // skips the pair, so this one list serves every class.
        usa(classe.getConstructor(MainPhoto.class, boolean.class).newInstance(main, true), "OK",
                "Margem", "Com margem", "Filete", "Com filete");
        selecionaTodas();
        // Reads back the settings just saved, so each order line can be checked against them.
        Propertie cfg = new Propertie();
        cfg.setFilename(config.toString());
        List<String[]> linhas = linhas();
        assertEquals(5, linhas.size());
        for (String[] l : linhas) {
            // Field 13 of every line must hold the saved SERVICO and field 2 the saved PADRAO_T.
            assertEquals(cfg.getVariavel("SERVICO"), l[13]);
            assertEquals(cfg.getVariavel("PADRAO_T"), l[2]);
        }
        // Only the PainelRevelacao run checks the fillet text in field 8 and FFFFFF in field 6 of
        // the first line.
        if (classe == PainelRevelacao.class) {
            assertEquals("Com filete", linhas.get(0)[8]);
            assertEquals("FFFFFF", linhas.get(0)[6]);
        }
        // A new CartCalculationModel computes the total; if the total is not positive, its summary
        // becomes the failure message.
        CartCalculationModel cart = new CartCalculationModel();
        cart.calculateCart();
        assertTrue(cart.getTotalPrice() > 0, cart.getSummary().toString());
        // The status bar shows the amount after its own "Valor do pedido: R$ " label.
        JLabel valor = StartTest.campo(StartTest.campo(main, "statusBarPanel"), "jlValorAcumulado");
        // Polls until the label matches the total formatted with grouping and two decimals in the
        // default locale, e.g. 1234.5 gives "1,234.50" or "1.234,50".
        StartTest.espera(() -> String.format("%,.2f", cart.getTotalPrice()).equals(valor.getText()));
    }

    @Test
    void bindingCountsSheetsCoverAndReleasesSending() throws Exception {
        limpa();
        // The click is queued so this thread can answer the dialogs. With only the five pictures,
        // the second message must mention the 10 to 35 range, and no binding dialog may stay open.
        SwingUtilities.invokeLater(main.btEncadernacao::doClick);
        responde("Continuar");
        assertTrue(responde("OK").contains("entre 10 e 35"));
        assertEquals(null, janela(PainelConfigEncad.class));

        // Seven more pictures, one named capa, bring the total to 5 + 7 = 12 pictures.
        importa("b1", "b2", "b3", "b4", "b5", "b6", "capa");
        Path encad = Path.of(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        byte[] antes = Files.readAllBytes(encad);
        usa(new PainelConfigEncad(main, true), "Cancelar");
        assertArrayEquals(antes, Files.readAllBytes(encad));
        // A cover with the photo on the front yields 12 lines, one per picture, and sending must
        // then be released.
        assertEquals(12, encaderna("foto na frente", "").size());
        assertTrue((Boolean) StartTest.campo(main, "liberado"));
        Propertie encadCfg = new Propertie();
        encadCfg.setFilename(encad.toString());
        // The cover path saved in CONFIG_ENCAD must point at the picture named capa.
        assertTrue(encadCfg.getVariavel("URL CAPA").endsWith("capa.jpg"));

        // A fabric cover takes no photo, so there is one line fewer (11), and every line's service
        // field is encad.
        List<String[]> linhas = encaderna("revestida em tecido", "capa escolhida não utiliza foto");
        assertEquals(11, linhas.size());
        assertTrue(linhas.stream().allMatch(l -> "encad".equals(l[13])));
    }

    @Test
    void uncroppedProductBlocksSending() throws Exception {
        limpa();
        // verificaProdPers gives false on the emptied order. Once a mug is configured and
        // selected, ENVIAR must refuse while a crop is still missing.
        assertFalse(new ProductPersonalizationVerifier(main).verificaProdPers());
        usa(new PainelConfigCaneca(main, true), "OK");
        selecionaTodas();
        SwingUtilities.invokeLater(main.btEnviar::doClick);
        assertEquals("Há serviços sem ajuste de corte", responde("OK"));

        // Giving each thumbnail of the first tab a cropped image is what makes MainPhoto's own
        // check, run on the event thread, give true.
        for (ThumbSelecaoController c : main.getThumbControllersForPanel(0)) {
            c.updateThumbnailCropado(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        }
        assertTrue(StartTest.edt(main::verificaProdPers));
    }

    /** Answers the binding's questions, configures it with that cover and answers each tab's selection. */
    private static List<String[]> encaderna(String capa, String aviso) throws Exception {
        SwingUtilities.invokeLater(main.btEncadernacao::doClick);
        responde("Continuar");
        // The test expects a second Continuar question only when the order file already has
        // content.
        if (new File(ConfigSessao.getPropriedade("PEDIDOCFG")).length() > 0) {
            responde("Continuar");
        }
        // Waits for the binding dialog, then picks the cover through the combo named Capa and
        // presses OK.
        StartTest.espera(() -> janela(PainelConfigEncad.class) != null);
        preenche(janela(PainelConfigEncad.class), "OK", "Capa", capa);
        responde("OK");
        // The first OK answers one message; the text of the second must contain aviso.
        assertTrue(responde("OK").contains(aviso));
        return linhas();
    }

    /** "Selecionar todas" on the first tab, answering the quantity (1) and the result. */
    private static void selecionaTodas() throws Exception {
        // setSelectPanel runs on the event thread and is waited for, so the queued click acts on
        // tab 0.
        StartTest.edt(() -> {
            main.setSelectPanel(0);
            return null;
        });
        SwingUtilities.invokeLater(main.btSelecionar::doClick);
        // Answered in the order they appear; each responde blocks until its dialog shows, for at
        // most 60 s.
        responde("OK");
        responde("OK");
    }

    /**
     * Writes blank 1200x900 JPEGs into a new temporary folder and loads them. The new tab's index
     * is the tab count taken before loading, and the method returns once that tab has one
     * controller per name.
     */
    private static void importa(String... nomes) throws Exception {
        File pasta = Files.createTempDirectory("fotos").toFile();
        File[] fotos = new File[nomes.length];
        for (int i = 0; i < nomes.length; i++) {
            fotos[i] = new File(pasta, nomes[i] + ".jpg");
            ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", fotos[i]);
        }
        int tab = main.getPainelCount();
        StartTest.edt(() -> {
            main.lerDiretorio(fotos, false, false, "0");
            return null;
        });
        StartTest.espera(() -> main.getThumbControllersForPanel(tab).size() == nomes.length);
    }

    /** Unselects every picture and empties the order. */
    private static void limpa() throws Exception {
        // Clears the selection in every tab before delepedido empties the order.
        for (int i = 0; i < main.getPainelCount(); i++) {
            main.getThumbControllersForPanel(i).forEach(ThumbSelecaoController::desmarcarSelecao);
        }
        main.delepedido();
    }

    private static List<String[]> linhas() throws Exception {
        // Keeps lines containing " = ;" and splits what follows the "= ". That text starts with
        // ";", so field 0 is empty, and the limit -1 keeps trailing empty fields so that indexes
        // such as 13 stay put. For example, "x = ;a;b;" gives ["", "a", "b", ""].
        return Files.readAllLines(Path.of(ConfigSessao.getPropriedade("PEDIDOCFG"))).stream()
                .filter(l -> l.contains(" = ;")).map(l -> l.substring(l.indexOf(" = ;") + 3).split(";", -1)).toList();
    }

    /** Shows the dialog as MainPhoto does, makes the choices its fields have and presses the button. */
    private static void usa(JDialog d, String botao, String... escolhas) throws Exception {
        // setVisible is queued rather than waited for, because showing a modal dialog blocks the
        // calling thread until the dialog closes.
        SwingUtilities.invokeLater(() -> d.setVisible(true));
        preenche(d, botao, escolhas);
    }

    /**
     * escolhas must have an even length, as name and item pairs. The combos are set and the button
     * clicked in one event-thread task, and the method returns once the dialog has closed.
     */
    private static void preenche(JDialog d, String botao, String... escolhas) throws Exception {
        StartTest.espera(d::isShowing);
        StartTest.edt(() -> {
            for (int i = 0; i < escolhas.length; i += 2) {
                JComboBox<?> c = nomeado(d, escolhas[i]);
                if (c != null) {
                    c.setSelectedItem(escolhas[i + 1]);
                }
            }
            StartTest.busca(d, botao).doClick();
            return null;
        });
        StartTest.espera(() -> !d.isShowing());
    }

    /**
     * Depth-first search by component name; the first match in component order wins, and null
     * means there is none.
     */
    private static JComboBox<?> nomeado(Container c, String nome) {
        for (Component k : c.getComponents()) {
            if (k instanceof JComboBox<?> b && nome.equals(b.getName())) {
                return b;
            }
            JComboBox<?> b = k instanceof Container cc ? nomeado(cc, nome) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Presses the button in the next dialog that shows it and answers the message it showed. */
    private static String responde(String botao) throws Exception {
        // Runs on a common-pool thread so the caller can block on get, which fails with a
        // TimeoutException after 60 s. The message is read before the click, and a dialog with no
        // JOptionPane gives "".
        return CompletableFuture.supplyAsync(() -> {
            try {
                StartTest.espera(() -> janela(botao) != null);
                JDialog d = janela(botao);
                JOptionPane p = opcao(d);
                StartTest.assenta(d);
                SwingUtilities.invokeLater(StartTest.busca(d, botao)::doClick);
                StartTest.espera(() -> !d.isShowing());
                return p == null ? "" : String.valueOf(p.getMessage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(60, TimeUnit.SECONDS);
    }

    /**
     * A Class argument matches a showing dialog of that type; a String argument matches a showing
     * dialog containing a button with that text. The first match in Window.getWindows order is
     * returned.
     */
    private static JDialog janela(Object botaoOuClasse) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && (botaoOuClasse instanceof Class<?> k ? k.isInstance(d)
                    : StartTest.busca(d, (String) botaoOuClasse) != null)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as nomeado, for the first JOptionPane inside the container.
     */
    private static JOptionPane opcao(Container c) {
        for (Component k : c.getComponents()) {
            JOptionPane p = k instanceof JOptionPane o ? o : k instanceof Container cc ? opcao(cc) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
