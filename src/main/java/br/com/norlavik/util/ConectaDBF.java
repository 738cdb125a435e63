package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared connection to the store's envelope database. Its JDBC URL is the system property
 * photokiosk.urldbf when set, else the session key "urldbf".
 */
public class ConectaDBF {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConectaDBF.class);
    private static Connection conn;

    /** The open connection, opened when needed; null when it cannot be opened. */
    public static synchronized Connection getConn() {
        // The system property wins. The URL is read on every call but used only when a connection
        // has to be opened.
        String url = System.getProperty("photokiosk.urldbf", ConfigSessao.getPropriedade("urldbf"));
        try {
            // An open connection is reused even if the URL has changed since it was opened.
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(url);
            }
            return conn;
        } catch (SQLException e) {
            LOGGER.info("Falha ao conectar em {}: {}", url, e.getMessage());
            BugsnagManager.notify(e);
            // This is cleared so the next call tries to connect again.
            conn = null;
            return null;
        }
    }

    public static synchronized void fecharConexao() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            BugsnagManager.notify(e);
        }
        // This is cleared even when close fails, so the next getConn opens a new connection.
        conn = null;
    }
}
