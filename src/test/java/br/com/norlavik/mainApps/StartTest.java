/*
 * Checks the steps before and at start-up against the local StoreServer: the login window's saved
 * credentials and e-mail completion, the registration form's validation, opening the main window
 * with an order, the version check and update, and proxy detection in the HTTPS client. It also
 * holds the helpers the other UI tests import. inicia prepares a fresh user.home, the server and
 * the session. edt runs code on the event thread and hands back its result or exception, while
 * busca and campo find buttons by text and private fields by reflection. clicaDepois and assenta
 * answer modal dialogs from another thread, and espera polls for a condition.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.controller.StatusPedidoHttp;
import br.com.norlavik.controller.UpdateManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.ConfigSys;
import br.com.norlavik.util.HttpsClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StoreServer;

/** The start-up jobs against the store stand-in, each as the user meets it. */
class StartTest {

    static {
        // Initialised here, not first on the event thread, where its class set-up can deadlock with the X toolkit.
        try {
            Class.forName("java.awt.event.MouseEvent");
        } catch (ClassNotFoundException e) {
            // A failure here makes class initialisation fail, so no test in the class runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The account the UI tests log in with; SelecaoTest opens its window with it too.
     */
    static final String ANA = "ana.souza@cliente.example";

    @BeforeAll
    static void inicia() throws Exception {
        // Points user.home at a new empty directory before the server and the session start, so
        // everything resolved from user.home afterwards gets a fresh location on each run.
        System.setProperty("user.home", Files.createTempDirectory("pk-home").toString());
        StoreServer.ensureStarted();
        ConfigSessao.inicializar();
        // The session is told it runs on Linux, whatever the host is.
        ConfigSessao.setPropriedade("os", "Linux");
    }

    @Test
    void loginWindowSavesShowsAndCompletes() throws Exception {
        // Two accounts that begin with the same letters are saved, so the completion below has to
        // tell them apart by the later letters.
        ConfigSys.configSys(ANA, true);
        ConfigSys.configSys("ana.lima@cliente.example", true);
        PhotoKiosk k = edt(PhotoKiosk::new);
        JTextField email = campo(k, "jFormattedEmail");
        JPasswordField pwd = campo(k, "pwd");
        edt(() -> {
            // A leading blank and capital letters are typed; the next window expects the saved
            // address trimmed and lower-cased.
            email.setText(" Ana.Souza@cliente.example");
            pwd.setText("senha123");
            busca(k, "Salvar").doClick();
            AbstractButton olho = campo(k, "cbMostrarSenha");
            olho.doClick();
            // Ticking the show-password box sets the echo character to 0, showing the text;
            // ticking it again restores '*'.
            assertEquals(0, pwd.getEchoChar());
            olho.doClick();
            assertEquals('*', pwd.getEchoChar());
            return null;
        });
        k.dispose();

        // A new login window must come up already filled with what Salvar saved.
        PhotoKiosk k2 = edt(PhotoKiosk::new);
        JTextField email2 = campo(k2, "jFormattedEmail");
        assertEquals(ANA, email2.getText());
        assertEquals("senha123", new String(((JPasswordField) campo(k2, "pwd")).getPassword()));
        edt(() -> {
            email2.setText("");
            return null;
        });
        // Types five characters one at a time, each in its own event-thread call, as separate
        // keystrokes would arrive.
        for (String c : "ana.s".split("")) {
            edt(() -> {
                email2.replaceSelection(c);
                return null;
            });
        }
        edt(() -> null); // the completion is queued after the typed character
        // After those five characters only one saved address fits, so it is completed and the
        // untyped rest is left selected.
        assertEquals(ANA, email2.getText());
        assertEquals("ouza@cliente.example", email2.getSelectedText());
        edt(() -> {
            // Runs the action bound to TAB directly; it accepts the completion, clearing the
            // selection and putting the caret at the end.
            email2.getActionMap().get(email2.getInputMap().get(KeyStroke.getKeyStroke("TAB"))).actionPerformed(null);
            return null;
        });
        assertEquals(null, email2.getSelectedText());
        assertEquals(ANA.length(), email2.getCaretPosition());
        k2.dispose();
    }

    @Test
    void cadastroConfirmsOnlyValidData() throws Exception {
        // autenticaUser answers 2 for this account, and the form below is opened with 2 as its
        // third argument.
        assertEquals(2, AutenticaUser.autenticaUser("bruno.lima@cliente.example", "senha456"));
        CadastroUsuario c = edt(() -> new CadastroUsuario(null, true, 2));
        JTextField[] f = campo(c, "campos");
        // Armed before the click, because an empty field 5 makes Confirmar show a modal message
        // that would block this edt call until OK is pressed from the helper's thread.
        clicaDepois("OK");
        edt(() -> {
            f[5].setText("");
            busca(c, "Confirmar").doClick();
            return null;
        });
        assertFalse(c.getConfirma());
        // With the postal code, street, number and district filled in, Confirmar succeeds, stores
        // sCEP in the session and sets CELULAR.
        edt(() -> {
            f[5].setText("30130-110");
            f[6].setText("Rua Espírito Santo");
            f[7].setText("200");
            f[8].setText("Centro");
            busca(c, "Confirmar").doClick();
            return null;
        });
        assertTrue(c.getConfirma());
        assertEquals("30130-110", ConfigSessao.getPropriedade("sCEP"));
        assertEquals("(31) 99876-5432", ConfigSessao.getPropriedade("CELULAR"));
    }

    @Test
    void completeAccountOpensMainWindowWithOrder() throws Exception {
        // Answers 0 for this account; the session is then given its credentials before the window
        // opens.
        assertEquals(0, AutenticaUser.autenticaUser(ANA, "senha123"));
        ConfigSessao.setPropriedade("email", ANA);
        ConfigSessao.setPropriedade("senha", "senha123");
        ConfigSys.configSys(ANA, true);
        MainPhoto main = edt(() -> {
            MainPhoto m = new MainPhoto(ANA, false);
            m.setVisible(true);
            return m;
        });
        try {
            // Set-up goes on after the window shows; it counts as done once import is enabled and
            // the delivery label says "Retirada na loja".
            espera(() -> main.btImporta.isEnabled() && main.jLabel7.getText().contains("Retirada na loja"));
            assertTrue(new File(ConfigSessao.getPropriedade("PATH_OS")).isDirectory());
            assertTrue(List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof PhotoNews && w.isShowing()));
            // The order number is read first so the server's recorded updates for that order can
            // be looked up.
            String os = ConfigSessao.getPropriedade("_os");
            // Sending status "e" must succeed, be kept in the session as _confirma and be the last
            // update the server recorded for the order.
            assertTrue(StatusPedidoHttp.statusPedido(main, "e", "0"));
            assertEquals("e", ConfigSessao.getPropriedade("_confirma"));
            List<Map<String, Object>> updates = StoreServer.osUpdates(os);
            assertEquals("e", updates.get(updates.size() - 1).get("confirma"));
        } finally {
            ((ApplicationInstanceManager) campo(main, "instanceManager")).releaseLock();
            fechaJanelas();
        }
    }

    @Test
    void newerVersionStopsSetUp() throws Exception {
        // With 4.1.0 on the server, verificaVersao reports an update.
        StoreServer.setNovidadeVersion("4.1.0");
        try {
            DownLoad.downloadNovidade();
            assertTrue(PhotoKiosk.verificaVersao());
            StoreServer.setNovidadeVersion("4.1");
            DownLoad.downloadNovidade();
            assertFalse(PhotoKiosk.verificaVersao()); // no dotted triple: no update, and the login goes on
            StoreServer.setNovidadeVersion("4.1.0");
            DownLoad.downloadNovidade();
            // performUpdate(true) runs on the event thread and shows a dialog closed with Fechar,
            // so the click is armed beforehand on another thread.
            clicaDepois("Fechar");
            assertTrue(edt(() -> new UpdateManager(null).performUpdate(true)));
        } finally {
            // Restored in finally so later tests see 4.0.0; after that, performUpdate(false)
            // answers false.
            StoreServer.setNovidadeVersion("4.0.0");
        }
        assertFalse(new UpdateManager(null).performUpdate(false));
    }

    @Test
    void serverCheckBehindASystemProxy() {
        ProxySelector anterior = ProxySelector.getDefault();
        // Installs a JVM-wide default selector with a proxy at localhost:3128; the client must
        // report using a proxy.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 3128)));
        try {
            HttpsClient client = new HttpsClient("https://kiosk-store.example/");
            assertTrue(client.isUsingProxy());
            client.close();
        } finally {
            // Restores the previous selector so other tests in the JVM are not routed through this
            // one.
            ProxySelector.setDefault(anterior);
        }
    }

    /**
     * Disposes every window on the event thread. A dispose from another thread waits for an event
     * that the program's own dispose of the same window drops, and then waits for ever.
     */
    static void fechaJanelas() throws Exception {
        edt(() -> {
            // Window.getWindows also lists hidden windows that were never disposed, so those are
            // released too.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /**
     * Must not be called on the event thread itself, where invokeAndWait throws an Error.
     * Exceptions from c are caught and rethrown here on the calling thread; Errors such as failed
     * assertions inside c escape the catch and arrive wrapped in an InvocationTargetException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> erro = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                erro.set(e);
            }
        });
        if (erro.get() != null) {
            throw erro.get();
        }
        return r.get();
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object o, String nome) throws Exception {
        // Finds only fields declared by the object's own runtime class, not inherited ones; the
        // cast is unchecked, so a wrong type shows up as a ClassCastException where the result is
        // assigned.
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static AbstractButton busca(Container c, String texto) {
        for (Component k : c.getComponents()) {
            // Exact text match, checking each child before descending into it; the first match in
            // component order wins.
            if (k instanceof AbstractButton b && texto.equals(b.getText())) {
                return b;
            }
            AbstractButton b = k instanceof Container cc ? busca(cc, texto) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Clicks the button of that text in the next dialog that shows it (a modal one blocks the test). */
    static void clicaDepois(String texto) {
        // A daemon thread, so a dialog that never shows cannot keep the JVM alive; the caller
        // returns at once and then performs the step that opens the dialog.
        Thread t = new Thread(() -> {
            try {
                espera(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w.isShowing() && busca(w, texto) != null));
                // Every showing window with such a button gets a click, not only the first.
                for (Window w : Window.getWindows()) {
                    AbstractButton b = w.isShowing() ? busca(w, texto) : null;
                    if (b != null) {
                        assenta(w);
                        SwingUtilities.invokeLater(b::doClick);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Thrown on the helper thread, so only that thread ends.
                throw new IllegalStateException(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Waits until that showing window has had its "shown" event: on it a JOptionPane takes back an
     * answer clicked before, and its caller then reads the dialog as closed (FINALIZAR's "Enviar
     * novo pedido" read so quits). Dialog.show posts the event while it holds the tree lock.
     */
    static void assenta(Window w) throws Exception {
        synchronized (w.getTreeLock()) {
            // entered once Dialog.show has left its block, so the event is queued
        }
        // Then waits for the event thread to work through what is queued, the shown event
        // included.
        edt(() -> null);
    }

    static void espera(BooleanSupplier condicao) throws InterruptedException {
        // Up to 300 polls 100 ms apart, about 30 seconds, with the condition evaluated on the
        // calling thread.
        for (int i = 0; i < 300 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks once more, so a condition still false after the wait fails the test.
        assertTrue(condicao.getAsBoolean());
    }
}
