package br.com.norlavik.infra;

import com.bugsnag.Bugsnag;
import com.bugsnag.callbacks.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error reporting. Everything is logged; it is also sent to Bugsnag only when an API key is set
 * (system property "bugsnag.apiKey" or environment variable BUGSNAG_API_KEY). It never throws.
 */
public final class BugsnagManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BugsnagManager.class.getName());
    private static Bugsnag bugsnag;
    private static boolean iniciado;

    private BugsnagManager() {
    }

    /**
     * The key is read only once, on first use. With no key, bugsnag stays null for the rest of the
     * run and nothing is ever sent. This method is synchronized so two first calls cannot build
     * two clients.
     */
    private static synchronized Bugsnag cliente() {
        if (!iniciado) {
            iniciado = true;
            // The system property wins over the environment variable.
            String chave = System.getProperty("bugsnag.apiKey", System.getenv("BUGSNAG_API_KEY"));
            if (chave != null && !chave.isBlank()) {
                bugsnag = new Bugsnag(chave);
            }
        }
        return bugsnag;
    }

    public static void notify(Exception e) {
        notify(e, null);
    }

    public static void notify(Exception e, Callback callback) {
        // A failure of the reporting itself is only logged as a warning. LinkageError is caught
        // too, so a Bugsnag library that cannot load does not reach the caller.
        try {
            LOGGER.error("Erro notificado", e);
            Bugsnag b = cliente();
            // A null exception is still logged but never sent.
            if (b != null && e != null) {
                if (callback == null) {
                    b.notify(e);
                } else {
                    b.notify(e, callback);
                }
            }
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.warn("Falha ao notificar o Bugsnag: {}", ex.toString());
        }
    }

    /** The text travels as an Exception so the log and the report show where it came from. */
    public static void notify(String mensagem) {
        notify(new Exception(mensagem));
    }
}
