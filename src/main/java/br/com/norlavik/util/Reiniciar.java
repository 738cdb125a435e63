package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts PhotoKiosk: starts the same command line again and ends this process without
 * clearing the order file, so the new process offers to recover the selection.
 */
public final class Reiniciar {
    private static final Logger LOGGER = LoggerFactory.getLogger(Reiniciar.class.getName());
    /**
     * Never cleared, since a restart ends the process, so only the first call restarts.
     */
    private static final AtomicBoolean EM_CURSO = new AtomicBoolean();

    private Reiniciar() {
    }

    /**
     * Code 1 is the operator's hidden button on the status bar: a silent restart. The others are
     * failures of the order on the store (0 creating or cancelling it, 4 the server refused to
     * create the OS, 5 a status update or its login failed): they are reported and shown to the
     * user before the restart. It returns at once (the restart runs on the event thread), so the
     * caller goes on; calls made while a restart is under way are only logged.
     */
    public static void reiniciar(int code, String msg) {
        LOGGER.warn("Reiniciar código {}: {}", code, msg);
        if (!EM_CURSO.compareAndSet(false, true)) {
            return;
        }
        if (code != 1) {
            BugsnagManager.notify("Reiniciar código " + code + ": " + msg);
        }
        // On the event thread the modal box blocks until the user closes it, and only then is the
        // new process started.
        SwingUtilities.invokeLater(() -> {
            // A headless JVM cannot show the box, so the restart goes on at once.
            if (code != 1 && !GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, "<html>Ocorreu um erro e o PhotoKiosk será reiniciado.<br>"
                        + "Sua seleção será recuperada.<br><br>Erro " + code + ": " + msg + "</html>",
                        "Reiniciar", JOptionPane.WARNING_MESSAGE);
            }
            ProcessHandle.Info info = ProcessHandle.current().info();
            try {
                List<String> comando = new ArrayList<>();
                // Without a known command nothing new is started, yet this process still exits
                // below.
                comando.add(info.command().orElseThrow());
                // Where the arguments are not available, the command starts without them.
                comando.addAll(List.of(info.arguments().orElse(new String[0])));
                // inheritIO gives the new process this one's console streams.
                new ProcessBuilder(comando).inheritIO().start();
            } catch (Exception e) {
                BugsnagManager.notify(e);
            }
            // Exit code 0 whatever the cause.
            System.exit(0);
        });
    }
}
