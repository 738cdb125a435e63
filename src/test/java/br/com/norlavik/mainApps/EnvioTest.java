/*
 * Runs MainPhoto's ENVIAR flow end to end against local servers started by stubs/servers.sh.
 * seleciona imports three pictures and clicks them, envia sends them, and the tests check what
 * arrived in the S3 bucket or the FTP folder and the status the StoreServer recorded. enviou
 * decides when a send is complete and is polled by every send, and other test classes reuse it
 * along with abre, seleciona and mensagem. SAIR's choices end the program, so they run in a
 * separate JVM that programa starts on this class's main. After each test, fecha releases the
 * instance lock and closes the windows.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.controller.ThumbSelecaoController;
import br.com.norlavik.controller.UpManagerS3;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.ConfigSys;
import br.com.norlavik.model.PainelCropImagemModel;
import br.com.norlavik.util.S3ClientFactory;
import br.com.norlavik.view.ThumbPedido;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Object;
import stubs.StoreServer;

/** ENVIAR sends the order to the S3 or FTP stand-in; RETORNAR; SAIR's Sair and Suspender. */
class EnvioTest {

    /**
     * Store account; on Linux its orders go by FTP, while with os set to Mac they go by S3.
     */
    static final String PCF = "balcao@pcf.com";
    /** Her own orders only: the next start takes back her open one. */
    static final String EVA = "eva.martins@cliente.example";
    /**
     * seleciona, envia and enviou read this field, so callers must set it before using them.
     */
    static MainPhoto main;

    @BeforeAll
    static void inicia() throws Exception {
        // An answer on port 8081 means the servers are already up. Otherwise they are started once
        // here and stopped by a shutdown hook when the JVM exits.
        StartTest.inicia();
        boolean ativos;
        try (Socket s = new Socket("127.0.0.1", 8081)) {
            ativos = true;
        } catch (java.io.IOException e) {
            ativos = false;
        }
        if (!ativos) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/servers.sh", "start").inheritIO().start().waitFor());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("bash", "stubs/servers.sh", "stop").start().waitFor();
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }
            }));
        }
    }

    @AfterEach
    void fecha() throws Exception {
        // The field is null when a test has not opened its own window, as in
        // sairDeletesTheOrderAndSuspenderResumesSending before its last step.
        if (main != null) {
            ((ApplicationInstanceManager) StartTest.campo(main, "instanceManager")).releaseLock();
        }
        StartTest.fechaJanelas();
    }

    @Test
    void enviarSendsPrintsAndOrderToBucketAndRetornarKeepsSelection() throws Exception {
        main = abre(StartTest.ANA, "senha123");
        seleciona();
        // Threads alive now, so that pool threads started by this send can be told apart.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        SwingUtilities.invokeLater(main.btEnviar::doClick);
        // SAIR while sending pauses the upload; "Continuar" takes it up again.
        StartTest.espera(() -> "e".equals(ConfigSessao.getPropriedade("_confirma")));
        SwingUtilities.invokeLater(main::clickBtSair);
        StartTest.espera(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && StartTest.busca(w, "Continuar") != null));
        UpManagerS3 upload = StartTest.campo(main, "ups3");
        assertTrue(upload.isPaused());
        StartTest.clicaDepois("Continuar");
        StartTest.espera(() -> enviou(3));
        assertFalse(upload.isPaused());
        // Every pool thread this send started must end; default executor threads are named
        // pool-N-thread-M.
        StartTest.espera(() -> poolsNovos(antes).isEmpty());
        String os = ConfigSessao.getPropriedade("_numero_os");
        try (S3Client s3 = S3ClientFactory.createS3Client()) {
            // Sorted keys: the .txt first, then the three pictures. The third, which was clicked
            // with a margin, ends SN where the others end NN.
            assertEquals(List.of(os + "/" + os + ".txt", os + "/" + os + "_0-f0.jpg[P001-10.2x15.2OBrilhoNN",
                    os + "/" + os + "_0-f1.jpg[P001-10.2x15.2OBrilhoNN", os + "/" + os + "_0-f2.jpg[P001-10.2x15.2OBrilhoSN"), chaves(s3, os));
            BufferedImage margem = ImageIO.read(new ByteArrayInputStream(s3.getObjectAsBytes(b -> b.bucket("serviceorderm2")
                    .key(os + "/" + os + "_0-f2.jpg[P001-10.2x15.2OBrilhoSN")).asByteArray()));
            // The margin picture must have the standard pixel size listed under 15.2x10.2, with
            // the sides swapped from the chosen 10.2x15.2.
            int[] px = PainelCropImagemModel.getStandardSizes().get("15.2x10.2");
            assertEquals(px[0] + "x" + px[1], margem.getWidth() + "x" + margem.getHeight());
        }
        // The last status reported for the order must be e.
        assertEquals("e", ultimoStatus(ConfigSessao.getPropriedade("_os")));

        StartTest.edt(() -> {
            StartTest.busca(main, "Retornar seleção").doClick();
            return null;
        });
        // Retornar seleção brings back the selection of all three pictures and re-enables ENVIAR.
        assertTrue(main.btEnviar.isEnabled() && main.getThumbControllersForPanel(0).stream().allMatch(ThumbSelecaoController::getSelecionado));
        // With nothing selected, ENVIAR must refuse.
        main.getThumbControllersForPanel(0).forEach(ThumbSelecaoController::desmarcarSelecao);
        SwingUtilities.invokeLater(main.btEnviar::doClick);
        assertEquals("Nenhuma imagem selecionada", mensagem());
    }

    /** The first picture cropped (sent as it is), sent twice: the second send finds the files on the server. */
    @Test
    void enviarFromStoreAccountGoesByFtp() throws Exception {
        main = abre(PCF, "senha321");
        seleciona();
        StartTest.edt(() -> {
            main.getThumbControllersForPanel(0).get(0).updateThumbnailCropado(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB));
            return null;
        });
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        // FTP connections open before the send; afterwards none may be open that was not already
        // open here.
        Set<String> conexoes = conexoesFtp();
        envia();
        String os = ConfigSessao.getPropriedade("_numero_os");
        String[] nomes = new File("stubs/run/ftp", os).list();
        Arrays.sort(nomes);
        assertEquals("[" + os + ".txt, " + os + "_0-f0.jpg[P001-10.2x15.2OBrilhoNN, " + os + "_0-f1.jpg[P001-10.2x15.2OBrilhoNN, "
                + os + "_0-f2.jpg[P001-10.2x15.2OBrilhoSN]", Arrays.toString(nomes));
        // After sorting, nomes[1] is f0, because the .txt sorts first ('.' comes before '_'). f0
        // is the cropped picture, and it is still 1200 wide.
        assertEquals(1200, ImageIO.read(new File("stubs/run/ftp/" + os, nomes[1])).getWidth());
        JProgressBar upload = StartTest.campo(StartTest.campo(main, "statusBarPanel"), "jProgressBar1");
        assertEquals("Upload: 100%", upload.getString());
        assertTrue(conexoes.containsAll(conexoesFtp()));
        StartTest.espera(() -> poolsNovos(antes).isEmpty());

        // Counts MKD commands in the FTP log; the second send of the same order must not add any.
        long sessoes = Files.readAllLines(Path.of("stubs/run/ftp.log")).stream().filter(l -> l.contains(" MKD ")).count();
        StartTest.edt(() -> {
            StartTest.busca(main, "Retornar seleção").doClick();
            return null;
        });
        envia();
        assertEquals(sessoes, Files.readAllLines(Path.of("stubs/run/ftp.log")).stream().filter(l -> l.contains(" MKD ")).count());
        assertEquals("Upload: 100%", upload.getString());
        StartTest.espera(() -> poolsNovos(antes).isEmpty());
    }

    /** Upload pool threads started since `antes` and still alive. */
    static List<Thread> poolsNovos(Set<Thread> antes) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-") && !antes.contains(t)).toList();
    }

    /** This program's open connections to the FTP stand-in (port 2121), by socket inode. */
    static Set<String> conexoesFtp() throws Exception {
        // Collects the link targets of this process's descriptors, such as socket:[12345].
        Set<String> meus = new HashSet<>();
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            fds.forEach(f -> {
                try {
                    meus.add(Files.readSymbolicLink(f).toString());
                } catch (java.io.IOException e) {
                    // closed meanwhile
                }
            });
        }
        Set<String> abertas = new HashSet<>();
        // Keeps rows whose remote address (column 2) ends in port 0849 hex, whose state (column 3)
        // is 01, meaning established, and whose inode (column 9) is one of this process's sockets.
        // The header row fails the port test and drops out.
        for (String tabela : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            for (String l : Files.readAllLines(Path.of(tabela))) {
                String[] c = l.trim().split("\\s+");
                if (c[2].endsWith(":0849") && c[3].equals("01") && meus.contains("socket:[" + c[9] + "]")) {
                    abertas.add(c[9]);
                }
            }
        }
        return abertas;
    }

    @Test
    void retornarAfterAStoreAccountSentByS3OffLinux() throws Exception {
        // The store account on a non-Linux system sends by S3. os is reset in finally so later
        // tests run as Linux.
        ConfigSessao.setPropriedade("os", "Mac");
        try {
            main = abre(PCF, "senha321");
            seleciona();
            envia();
            StartTest.edt(() -> {
                StartTest.busca(main, "Retornar seleção").doClick();
                return null;
            });
        } finally {
            ConfigSessao.setPropriedade("os", "Linux");
        }
        assertTrue(main.btEnviar.isEnabled());
    }

    @Test
    void sairDeletesTheOrderAndSuspenderResumesSending() throws Exception {
        main = null;
        assertEquals(0, AutenticaUser.autenticaUser(EVA, "senha147")); // the bucket's keys
        // The store account's Sair must remove the order's FTP folder and report status c.
        String[] os = sai("Sair", PCF, "senha321");
        assertFalse(new File("stubs/run/ftp", os[1]).exists());
        assertEquals("c", ultimoStatus(os[0]));
        try (S3Client s3 = S3ClientFactory.createS3Client()) {
            os = sai("Sair", EVA, "senha147");
            assertEquals(List.of(), chaves(s3, os[1]));
            assertEquals("c", ultimoStatus(os[0]));

            // Suspender must keep all four objects, the .txt and three pictures, in the bucket.
            os = sai("Suspender", EVA, "senha147");
            assertEquals(4, chaves(s3, os[1]).size());
        }
        // Opening again without clearing takes back the suspended order and finishes sending it
        // under the same OS number.
        main = abre(EVA, "senha147", false);
        StartTest.espera(() -> enviou(3));
        assertEquals(os[1], ConfigSessao.getPropriedade("_numero_os"));
    }

    /** The customer sends an order in a program of its own, then SAIR answered with that button; its OS numbers. */
    private static String[] sai(String... botaoEmailSenha) throws Exception {
        // The child process must exit with 0 within 180 s, and its output is the failure message.
        // The OS line holds _os and then _numero_os.
        File saida = File.createTempFile("sair", ".log");
        Process p = programa(EnvioTest.class, saida, botaoEmailSenha);
        assertTrue(p.waitFor(180, TimeUnit.SECONDS) && p.exitValue() == 0, Files.readString(saida.toPath()));
        return Files.readAllLines(saida.toPath()).stream().filter(l -> l.startsWith("OS ")).findFirst().orElseThrow()
                .substring(3).split(" ");
    }

    /** Starts that class's main as a program of its own with this run's settings, its output to that file. */
    static Process programa(Class<?> classe, File saida, String... args) throws java.io.IOException {
        // Runs the same java binary and class path, passing on the listed system properties.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        for (String p : List.of("user.home", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "photokiosk.ip", "aws.endpointUrl", "aws.requestChecksumCalculation")) {
            cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        cmd.add(classe.getName());
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(saida).start();
    }

    /** The program of sai: log in, select, send, print the OS, then SAIR and the button; the program ends itself. */
    public static void main(String[] args) throws Exception {
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("os", "Linux");
        main = abre(args[1], args[2]);
        seleciona();
        envia();
        System.out.println("OS " + ConfigSessao.getPropriedade("_os") + " " + ConfigSessao.getPropriedade("_numero_os"));
        // Clicks the chosen button on the dialog that SAIR opens.
        StartTest.clicaDepois(args[0]);
        SwingUtilities.invokeLater(main::clickBtSair);
        // SAIR is expected to end the program; if it has not after 120 s, exit code 1 makes sai
        // fail, and sai itself waits 180 s.
        Thread.sleep(120_000);
        System.exit(1);
    }

    /** Logs in and opens the main window with no order left by an earlier test. */
    static MainPhoto abre(String email, String senha) throws Exception {
        return abre(email, senha, true);
    }

    /** Logs in and opens the main window; an order the last start left is taken back unless `limpa`. */
    static MainPhoto abre(String email, String senha, boolean limpa) throws Exception {
        assertEquals(0, AutenticaUser.autenticaUser(email, senha));
        ConfigSessao.setPropriedade("email", email);
        ConfigSessao.setPropriedade("senha", senha);
        ConfigSys.configSys(email, true);
        // Deleting PEDIDOCFG drops any order an earlier start left behind.
        if (limpa) {
            Files.deleteIfExists(Path.of(ConfigSessao.getPropriedade("PEDIDOCFG")));
        }
        // The window is built and shown on the event thread, and the caller waits until the import
        // button is enabled.
        MainPhoto m = StartTest.edt(() -> {
            MainPhoto n = new MainPhoto(email, false);
            n.setVisible(true);
            return n;
        });
        StartTest.espera(() -> m.btImporta.isEnabled());
        return m;
    }

    /** Three pictures imported into a tab and clicked, the third with a margin. */
    static void seleciona() throws Exception {
        seleciona(new String[][] {{"PADRAO_M", "Com margem"}, {"PADRAO_CM", "FFFFFF"}});
    }

    /** Three pictures imported into a tab and clicked, the third with those settings. */
    static void seleciona(String[][] terceira) throws Exception {
        // The first two pictures are clicked under these defaults; the third's settings are
        // applied just before its click, so each picture takes the defaults in force when it is
        // clicked.
        String[][] padrao = {{"SERVICO", "rev"}, {"PADRAO_T", "10.2x15.2"}, {"PADRAO_P", "Brilho"}, {"PADRAO_C", "Original"},
            {"PADRAO_B", "Sem borda"}, {"PADRAO_M", "Sem margem"}, {"PADRAO_F", "Sem filete"}};
        for (String[] p : padrao) {
            main.setPadrao(p[0], p[1]);
        }
        File pasta = Files.createTempDirectory("fotos").toFile();
        File[] fotos = new File[3];
        for (int i = 0; i < 3; i++) {
            fotos[i] = new File(pasta, "f" + i + ".jpg");
            ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", fotos[i]);
        }
        StartTest.edt(() -> {
            main.lerDiretorio(fotos, false, false, "0");
            return null;
        });
        // Clicked once their thumbnails are in (ThumbSelecaoController shares one Propertie with its loader).
        StartTest.espera(() -> main.getThumbControllersForPanel(0).size() == 3
                && main.getThumbControllersForPanel(0).stream().allMatch(c -> c.getView().imagem.getIcon() != null));
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                for (String[] p : terceira) {
                    main.setPadrao(p[0], p[1]);
                }
            }
            ThumbSelecaoController c = main.getThumbControllersForPanel(0).get(i);
            JLabel l = c.getView().imagem;
            StartTest.edt(() -> {
                l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
                return null;
            });
            // Each click must leave its picture selected.
            assertTrue(c.getSelecionado());
        }
    }

    static void envia() throws Exception {
        SwingUtilities.invokeLater(main.btEnviar::doClick);
        StartTest.espera(() -> enviou(3));
    }

    /** Every tile of the order view says "Verificado" and the upload is complete. */
    static boolean enviou(int n) {
        try {
            // Any exception, such as the order view not built yet, counts as not done, so the
            // method can be polled.
            ThumbPedido[] t = main.getThumbPedidos();
            boolean verificados = t != null && t.length == n && Arrays.stream(t).allMatch(x -> x != null
                    && "Verificado".equals(((JLabel) uncheck(x, "acao")).getText()));
            // Complete only when there are n tiles, each reads Verificado, and the enviado flag is
            // true.
            return verificados && (Boolean) StartTest.campo(main, "enviado");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wraps the reflective read so it can be used inside a lambda.
     */
    private static Object uncheck(Object o, String campo) {
        try {
            return StartTest.campo(o, campo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * All keys under the order's prefix across every page, sorted.
     */
    static List<String> chaves(S3Client s3, String os) {
        return s3.listObjectsV2Paginator(b -> b.bucket("serviceorderm2").prefix(os + "/")).contents().stream()
                .map(S3Object::key).sorted().toList();
    }

    /**
     * The confirma value of the newest update StoreServer received for that order; a list with no
     * updates makes get fail.
     */
    static Object ultimoStatus(String os) {
        List<Map<String, Object>> u = StoreServer.osUpdates(os);
        return u.get(u.size() - 1).get("confirma");
    }

    /** The message of the next message dialog, answered with OK. */
    static String mensagem() throws Exception {
        StartTest.espera(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()
                && StartTest.busca(w, "OK") != null));
        JDialog d = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                && StartTest.busca(w, "OK") != null).findFirst().orElseThrow();
        // Takes the first content component as the JOptionPane and reads its message before the OK
        // click closes the dialog.
        JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
        SwingUtilities.invokeLater(StartTest.busca(d, "OK")::doClick);
        return String.valueOf(p.getMessage());
    }
}
