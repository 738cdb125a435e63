/*
 * Drives the selection features of one shared main window end to end, the way a user would. Each
 * test writes JPEG folders to disk and imports them through the import button and file chooser. It
 * then clicks, selects all, crops, cancels, quits and reopens, or imports an AlbumBox zip,
 * answering each modal dialog from another thread. Results are checked in three places: the
 * window's tabs and thumbnail controllers, the copies in the PATH_OS directory named "tab-file",
 * and the semicolon-separated lines of the PEDIDOCFG order file under the same keys. Tests share
 * the window, so a new tab's index is taken from the tab count just before its import.
 */
package br.com.norlavik.mainApps;

import static br.com.norlavik.mainApps.StartTest.assenta;
import static br.com.norlavik.mainApps.StartTest.busca;
import static br.com.norlavik.mainApps.StartTest.edt;
import static br.com.norlavik.mainApps.StartTest.espera;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.beans.PainelConfigEncad;
import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.controller.ThumbSelecaoController;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.view.PainelCropImagemView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The selection in the running program: tabs, select all, one picture, crop, cancel, restart, AlbumBox. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelecaoTest {

    /**
     * The window every test drives; restartAfterSuspendBringsTheSelectionBack replaces it with a
     * newly opened one, so helpers read this field on each call and keep no copy.
     */
    static MainPhoto main;

    /**
     * StartTest.inicia prepares user.home, the server and the session before the window is opened,
     * so the window starts with them in place.
     */
    @BeforeAll
    static void inicia() throws Exception {
        StartTest.inicia();
        main = EnvioTest.abre(StartTest.ANA, "senha123");
    }

    /**
     * Also called in the middle of restartAfterSuspendBringsTheSelectionBack, to free the instance
     * lock and dispose the windows before a new window is opened.
     */
    @AfterAll
    static void fecha() throws Exception {
        ((ApplicationInstanceManager) StartTest.campo(main, "instanceManager")).releaseLock();
        StartTest.fechaJanelas();
    }

    @Test
    void buscarMakesOneTabAFolderAndCounts() throws Exception {
        // Tabs are appended, so the two imports below make tabs antes and antes + 1.
        int antes = main.getPainelCount();
        buscar(fotos("festa", 1200, 900, 1200, 900, 900, 1200));
        buscar(fotos("viagem", 1200, 900, 1200, 900));
        assertEquals(antes + 2, main.getPainelCount());
        // The first tile of the first new tab must already carry an image icon, not just exist.
        JLabel tile = main.getThumbControllersForPanel(antes).get(0).getView().imagem;
        assertTrue(tile.getIcon() != null);
        // getQtNaPasta counts the selected tab's folder, so the tab is switched on the event
        // thread before each count: 3 pictures for festa, 2 for viagem.
        edt(() -> {
            main.setSelectPanel(antes);
            return null;
        });
        assertEquals(3, main.getQtNaPasta());
        edt(() -> {
            main.setSelectPanel(antes + 1);
            return null;
        });
        assertEquals(2, main.getQtNaPasta());
        // The tab is titled with the chosen folder's name, read through the private jTabbedPane
        // field.
        assertEquals("viagem", ((javax.swing.JTabbedPane) StartTest.campo(main, "jTabbedPane")).getTitleAt(antes + 1));
    }

    @Test
    void selectAllWithQuantityTwoWarnsLowAndRefusesTooSmall() throws Exception {
        // Sets a 10.2x15.2 print without margin, which the order lines below are checked against.
        revelacao("Sem margem");
        // Width and height pairs give four files, a1.jpg to a4.jpg: 1800x1200, 1200x1800, 600x400
        // and 90x60.
        File[] f = fotos("todas", 1800, 1200, 1200, 1800, 600, 400, 90, 60);
        int p = buscar(f);
        // With quantity 2, three files are selected now, and the message must name e3i.png and
        // e4i.png; on failure the whole message is printed.
        String msg = selecionaTodas(p, 2);
        assertTrue(msg.contains("Foram selecionados agora 3 arquivos") && msg.contains("e3i.png") && msg.contains("e4i.png"), msg);
        // Each of the first three files gets its copy under PATH_OS and an order line with field 1
        // the quantity, field 2 the print size and field 12 the source path.
        for (int i = 0; i < 3; i++) {
            String[] l = linha(p + "-" + f[i].getName());
            assertEquals("2", l[1]);
            assertEquals("10.2x15.2", l[2]);
            assertEquals(f[i].getPath(), l[12]);
            assertTrue(copia(p, f[i]).isFile());
        }
        // The 90x60 file gets no order line at all.
        assertNull(linha(p + "-" + f[3].getName()));
        assertEquals("3", main.getThumbControllersForPanel(p).get(3).getQualidade());
        // A second "select all" on the same tab adds nothing and reports the three files as
        // already selected.
        assertTrue(selecionaTodas(p, 2).contains("3 arquivos já estavam selecionados"));
    }

    @Test
    void clickSelectsQuantityAndCropKeepTheAspect() throws Exception {
        revelacao("Sem margem");
        // a1.jpg is 3000x2000 landscape and a2.jpg is 2000x3000 portrait.
        File[] f = fotos("clique", 3000, 2000, 2000, 3000);
        int p = buscar(f);
        ThumbSelecaoController c = main.getThumbControllersForPanel(p).get(0);
        // Clicks toggle: the first selects, writing the copy and the order line; the second
        // removes both; the third selects again.
        clica(c);
        assertTrue(copia(p, f[0]).isFile() && linha(p + "-" + f[0].getName()) != null);
        clica(c);
        assertFalse(copia(p, f[0]).exists() || linha(p + "-" + f[0].getName()) != null);
        clica(c);
        // Changing the tile's quantity spinner rewrites field 1 of the existing order line.
        edt(() -> {
            c.getView().quantidade.setValue(3);
            return null;
        });
        assertEquals("3", linha(p + "-" + f[0].getName())[1]);
        // Cropping with the mask the crop window opens with keeps the print's proportion: for
        // landscape 15.2 / 10.2 ≈ 1.49, within 0.03 of the copy's width / height.
        assertEquals(15.2 / 10.2, corta(c, copia(p, f[0])), 0.03);
        // After a crop, field 14 of the order line is "s".
        assertEquals("s", linha(p + "-" + f[0].getName())[14]);

        // The margin is switched before a2.jpg is clicked, so field 5 of its order line carries
        // "Com margem".
        revelacao("Com margem");
        ThumbSelecaoController v = main.getThumbControllersForPanel(p).get(1);
        clica(v);
        assertEquals("Com margem", linha(p + "-" + f[1].getName())[5]);
        // With margin, the portrait copy's aspect is expected at 9.4 / 14.4 ≈ 0.653, within the
        // tighter tolerance of 0.002.
        assertEquals(9.4 / 14.4, corta(v, copia(p, f[1])), 0.002);
    }

    @Test
    void cancelarClearsThisFolderThenAll() throws Exception {
        revelacao("Sem margem");
        // Two folders, one with two files and one with a single file, both fully selected with
        // quantity 1.
        File[] a = fotos("cancela1", 1800, 1200, 1800, 1200);
        File[] b = fotos("cancela2", 1800, 1200);
        int pa = buscar(a);
        int pb = buscar(b);
        selecionaTodas(pa, 1);
        selecionaTodas(pb, 1);
        // Cancel acts on the selected tab, so the first folder's tab is brought forward before the
        // click.
        edt(() -> {
            main.setSelectPanel(pa);
            return null;
        });
        // Queued and not run through edt: Cancel opens a modal dialog that would block an edt call
        // until it is answered, so responde answers it from this thread.
        SwingUtilities.invokeLater(main.btCancelar::doClick);
        responde("Apagar seleção desta pasta");
        // Waits for the deletion to finish before checking that this folder's copies and order
        // lines are gone and the other folder's remain.
        espera(() -> !copia(pa, a[1]).exists());
        assertFalse(copia(pa, a[0]).exists() || linha(pa + "-" + a[0].getName()) != null);
        assertTrue(copia(pb, b[0]).isFile() && linha(pb + "-" + b[0].getName()) != null);
        SwingUtilities.invokeLater(main.btCancelar::doClick);
        responde("Apagar seleção de todas as pastas");
        // Clearing every folder leaves PATH_OS with no files and the PEDIDOCFG file empty.
        espera(() -> new File(ConfigSessao.getPropriedade("PATH_OS")).list().length == 0);
        assertEquals(0, new File(ConfigSessao.getPropriedade("PEDIDOCFG")).length());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void restartAfterSuspendBringsTheSelectionBack() throws Exception {
        revelacao("Sem margem");
        File[] f = fotos("suspensa", 1800, 1200, 1800, 1200, 1200, 1800);
        int p = buscar(f);
        // Only the second of the three pictures is selected, so the reopened tab is expected to
        // hold just that one.
        clica(main.getThumbControllersForPanel(p).get(1));
        // SAIR offers "Suspender", which ends the process keeping the order (Quit(false)); a new
        // window stands for the next start.
        SwingUtilities.invokeLater(main::clickBtSair);
        responde("Continuar");
        // Disposes the windows and frees the instance lock before the next window is opened in the
        // same JVM.
        fecha();
        main = EnvioTest.abre(StartTest.ANA, "senha123", false);
        // The reopened window rebuilds tab p with one thumbnail, the selected a2.jpg, and not the
        // two pictures left unselected.
        espera(() -> main.getPainelCount() == p + 1 && main.getThumbControllersForPanel(p).size() == 1);
        ThumbSelecaoController c = main.getThumbControllersForPanel(p).get(0);
        assertTrue(c.getSelecionado());
        assertEquals(f[1].getName(), main.getPainelThumbSelecao().getFullFileList()[0].getName());
        // The restored picture already counts as selected, so "select all" adds nothing and
        // answers with the singular message.
        assertTrue(selecionaTodas(p, 1).contains("1 arquivo já estava selecionado"));
    }

    @Test
    void albumBoxExportReplacesTheTabsAndOpensItsBinding() throws Exception {
        revelacao("Sem margem");
        // Selects one picture in a separate tab first, so the export has an existing tab and
        // selection to replace.
        clica(main.getThumbControllersForPanel(buscar(fotos("antes", 1800, 1200))).get(0));
        // The stream gives 20 values alternating 1800 and 1200, read as 10 width and height pairs:
        // a1.jpg to a10.jpg, each 1800x1200.
        File[] f = fotos("album", java.util.stream.IntStream.range(0, 20).map(i -> i % 2 == 0 ? 1800 : 1200).toArray());
        File semDados = new File(f[0].getParentFile(), "sem.zip");
        File zip = new File(f[0].getParentFile(), "album.zip");
        // sem.zip holds only the pictures; album.zip also carries encadernacao.cfg with the
        // binding settings, NUMERO DE LAMINAS = 10 among them.
        zipa(semDados, null, f);
        zipa(zip, "TIPO DE PAGINAS = Foto livro\nPADRAO_T = 30.5x30.5\nPADRAO_P = Fosco\nCAPA = magnetica com foto\n"
                + "MATERIAL DA CAPA = LN-06 LINHO DOURADO\nNUMERO DE LAMINAS = 10\n", f);
        // The AlbumBox button opens a chooser and then modal dialogs, so the click is queued and
        // everything is answered from this thread.
        SwingUtilities.invokeLater(main.btAlbumBox::doClick);
        escolhe(zip);
        // The Continuar dialog mentions the binding configuration; the PainelConfigEncad dialog
        // with an OK button follows it.
        assertTrue(responde("Continuar").contains("configuração da encadernação"));
        espera(() -> janela("OK") instanceof PainelConfigEncad);
        PainelConfigEncad d = (PainelConfigEncad) janela("OK");
        // By the time the binding dialog shows, the earlier tabs are gone: one tab, index 0,
        // holding the ten pages.
        assertEquals(1, main.getPainelCount());
        assertEquals(10, main.getThumbControllersForPanel(0).size());
        List<String> escolhas = new java.util.ArrayList<>();
        // The dialog's five private combo boxes must come preselected with the values from the
        // zip's encadernacao.cfg.
        for (String c : new String[] {"tipo", "tamanho", "papel", "capa", "material"}) {
            escolhas.add((String) ((JComboBox<?>) StartTest.campo(d, c)).getSelectedItem());
        }
        assertEquals(List.of("Foto livro", "30.5x30.5", "Fosco", "magnetica com foto", "LN-06 LINHO DOURADO"), escolhas);
        // The manual "select all" button stays disabled while the album is being set up.
        assertFalse(main.btSelecionar.isEnabled());
        // OK closes the binding dialog; the next OK closes the result message, which reports all
        // 10 files selected, keyed under tab 0.
        responde("OK");
        assertTrue(responde("OK").contains("Foram selecionados agora 10 arquivos"));
        assertTrue(linha("0-a10.jpg") != null);
        // The binding choices are written to the CONFIG_ENCAD file, together with the zip's file
        // name under ALBUM BOX.
        Propertie encad = new Propertie();
        encad.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        assertEquals(List.of("Foto livro", "magnetica com foto", "album.zip"),
                List.of(encad.getVariavel("TIPO DE PAGINAS"), encad.getVariavel("CAPA"), encad.getVariavel("ALBUM BOX")));

        // A zip without encadernacao.cfg is refused with a message saying it has no binding
        // information.
        SwingUtilities.invokeLater(main.btAlbumBox::doClick);
        escolhe(semDados);
        assertTrue(responde("OK").contains("não contém informações sobre a encadernação"));
    }

    /** A revelação 10.2x15.2 configured as its dialog leaves CONFIG. */
    private static void revelacao(String margem) {
        // Only PADRAO_M changes between calls; the other keys pin the service, size, paper and
        // remaining defaults that the order-line checks rely on.
        String[][] padrao = {{"SERVICO", "rev"}, {"PADRAO_T", "10.2x15.2"}, {"PADRAO_P", "Brilho"}, {"PADRAO_C", "Original"},
            {"PADRAO_B", "Sem borda"}, {"PADRAO_M", margem}, {"PADRAO_CM", "FF0000"}, {"PADRAO_F", "Sem filete"}, {"PADRAO_CF", ""}};
        for (String[] kv : padrao) {
            main.setPadrao(kv[0], kv[1]);
        }
    }

    /** A folder of pictures of those widths and heights, a1.jpg, a2.jpg ... */
    private static File[] fotos(String nome, int... dims) throws Exception {
        // Each call makes a new temporary directory, so equal folder names from different calls
        // never collide; the subfolder's name becomes the tab title.
        File pasta = new File(Files.createTempDirectory("fotos").toFile(), nome);
        pasta.mkdir();
        // Values are read as width and height pairs; an odd last value is dropped by the integer
        // division.
        File[] f = new File[dims.length / 2];
        // Fixed seed, so the same squares are drawn on every run.
        Random r = new Random(1);
        for (int i = 0; i < f.length; i++) {
            BufferedImage img = new BufferedImage(dims[2 * i], dims[2 * i + 1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // Forty 30-pixel squares in random colours at random positions; squares near the right
            // or bottom edge are clipped.
            for (int k = 0; k < 40; k++) {
                g.setColor(new Color(r.nextInt()));
                g.fillRect(r.nextInt(img.getWidth()), r.nextInt(img.getHeight()), 30, 30);
            }
            f[i] = new File(pasta, "a" + (i + 1) + ".jpg");
            ImageIO.write(img, "jpg", f[i]);
        }
        return f;
    }

    /** Buscar: chooses the files; answers the new tab's panel once its thumbnails are loaded. */
    private static int buscar(File[] f) throws Exception {
        // The current tab count is the index the imported folder's tab will get.
        int p = main.getPainelCount();
        // Queued rather than run through edt, because the import button opens a modal file chooser
        // that escolhe then fills from this thread.
        SwingUtilities.invokeLater(main.btImporta::doClick);
        escolhe(f);
        // The tab counts as loaded only once it exists and every thumbnail label's text is null;
        // returning earlier would let callers read tiles that are not yet filled.
        espera(() -> main.getPainelCount() == p + 1
                && main.getThumbControllersForPanel(p).stream().allMatch(c -> c.getView().imagem.getText() == null));
        return p;
    }

    private static void escolhe(File... f) throws Exception {
        // Polls until a chooser is showing; approveSelection then closes it and lets the code that
        // opened it go on with these files.
        espera(() -> chooser() != null);
        JFileChooser fc = chooser();
        edt(() -> {
            fc.setSelectedFiles(f);
            fc.approveSelection();
            return null;
        });
    }

    private static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            // Only showing windows count, so a chooser left in a hidden window that was never
            // disposed is not picked again.
            JFileChooser fc = w.isShowing() ? procura(w, JFileChooser.class) : null;
            if (fc != null) {
                return fc;
            }
        }
        return null;
    }

    /** "Selecionar todas" on the tab with that quantity; answers the result message. */
    private static String selecionaTodas(int p, int quantidade) throws Exception {
        // "Select all" acts on the selected tab, so that tab is brought forward first.
        edt(() -> {
            main.setSelectPanel(p);
            return null;
        });
        SwingUtilities.invokeLater(main.btSelecionar::doClick);
        // The batch dialog is found as the showing dialog with an OK button, and it must be a
        // SelecionaLote.
        espera(() -> janela("OK") instanceof SelecionaLote);
        edt(() -> {
            // The first spinner found in the dialog sets the quantity applied to every file.
            procura(janela("OK"), JSpinner.class).setValue(quantidade);
            return null;
        });
        // The first OK confirms the batch dialog; the second closes the result message, whose text
        // is returned.
        responde("OK");
        return responde("OK");
    }

    private static void clica(ThumbSelecaoController c) throws Exception {
        edt(() -> {
            JLabel l = c.getView().imagem;
            // A synthetic single left click at (5, 5) on the tile's label, dispatched on the event
            // thread so the label's mouse listeners run there as for a real click.
            l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Crops with the mask the crop window opens with; answers the written picture's aspect. */
    private static double corta(ThumbSelecaoController c, File saida) throws Exception {
        edt(() -> {
            // The crop window shows after this click returns, so the next step polls for it.
            c.getView().cortar.doClick();
            return null;
        });
        espera(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof PainelCropImagemView && w.isShowing()));
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PainelCropImagemView && w.isShowing()) {
                    // Presses Cortar without moving the mask, then waits for the window to close
                    // before reading the written file.
                    busca(w, "Cortar").doClick();
                }
            }
            return null;
        });
        espera(() -> List.of(Window.getWindows()).stream().noneMatch(w -> w instanceof PainelCropImagemView && w.isShowing()));
        BufferedImage img = ImageIO.read(saida);
        // Width divided by height; a 10.2x15.2 landscape crop gives about 1.49.
        return (double) img.getWidth() / img.getHeight();
    }

    private static File copia(int p, File f) {
        // PATH_OS is joined by plain concatenation, so it must end with a separator; the name is
        // the tab index, a dash and the file name, such as 0-a10.jpg.
        return new File(ConfigSessao.getPropriedade("PATH_OS") + p + "-" + f.getName());
    }

    private static String[] linha(String chave) {
        Propertie pedido = new Propertie();
        pedido.setFilename(ConfigSessao.getPropriedade("PEDIDOCFG"));
        // The order file is read again on each call, so the result reflects the program's latest
        // writes; null means that key has no line.
        String v = pedido.getVariavel(chave);
        // The limit of -1 keeps trailing empty fields, so indexes such as 14 exist even when the
        // last fields are blank.
        return v == null ? null : v.split(";", -1);
    }

    private static void zipa(File zip, String encad, File... f) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File x : f) {
                // Pictures go under paginas/ and the binding settings go to encadernacao.cfg at
                // the zip's root; with encad null the zip holds pictures only.
                z.putNextEntry(new ZipEntry("paginas/" + x.getName()));
                z.write(Files.readAllBytes(x.toPath()));
            }
            if (encad != null) {
                z.putNextEntry(new ZipEntry("encadernacao.cfg"));
                // Encoded with the platform's default charset.
                z.write(encad.getBytes());
            }
        }
    }

    /** Presses the button in the next dialog that shows it; answers that dialog's message. */
    private static String responde(String botao) throws Exception {
        // Runs on a pool thread and is bounded to 60 seconds, so a dialog that never comes fails
        // with a TimeoutException instead of hanging the test; failures inside arrive wrapped in
        // an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                espera(() -> janela(botao) != null);
                JDialog d = janela(botao);
                JOptionPane o = procura(d, JOptionPane.class);
                // Waits for the dialog's shown event before clicking, so the option pane keeps the
                // answer; see assenta.
                assenta(d);
                SwingUtilities.invokeLater(busca(d, botao)::doClick);
                espera(() -> !d.isShowing());
                // A dialog without a JOptionPane gives an empty message.
                return o == null ? "" : String.valueOf(o.getMessage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(60, TimeUnit.SECONDS);
    }

    private static JDialog janela(String botao) {
        for (Window w : Window.getWindows()) {
            // The first showing dialog, in Window.getWindows order, that has a button with exactly
            // that text anywhere inside it.
            if (w instanceof JDialog d && d.isShowing() && busca(d, botao) != null) {
                return d;
            }
        }
        return null;
    }

    private static <T> T procura(Container c, Class<T> tipo) {
        for (Component k : c.getComponents()) {
            // Depth first in component order, so a deep match inside an earlier sibling wins over
            // a shallow match in a later one; null when nothing matches.
            T t = tipo.isInstance(k) ? tipo.cast(k) : k instanceof Container cc ? procura(cc, tipo) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
