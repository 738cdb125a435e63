package br.com.norlavik.util;

import java.sql.Connection;

/** Placeholder: the connection to the store's envelope database (issue 10). */
public class ConectaDBF {

    public static Connection getConn() {
        throw new UnsupportedOperationException("issue 10");
    }

    public static void fecharConexao() {
        throw new UnsupportedOperationException("issue 10");
    }
}
