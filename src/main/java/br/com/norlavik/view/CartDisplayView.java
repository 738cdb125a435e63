/*
 * Shows the cart summary as a read-only table in a modal dialog, one row per record plus a closing
 * total row. Amounts with a comma are read as decimals.
 */
package br.com.norlavik.view;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** The order view's cart button: a table of the summary records (CartCalculationModel) and their total. */
public class CartDisplayView {

    private static final String[] COLUNAS = {"Produto", "Tamanho", "Quantidade", "Valor unitário", "Total"};

    /** Each record is "sku or null;quantity;unit price;total;display size;sku". */
    public void displayCart(Map<String, String> summary) {
        // One extra row is kept for the total, so an empty summary still shows one row with a zero
        // total.
        Object[][] linhas = new Object[summary.size() + 1][];
        int i = 0;
        double total = 0;
        // Copying into a TreeMap orders the rows by key.
        for (String valor : new TreeMap<>(summary).values()) {
            // The -1 limit keeps trailing empty fields, so p[5] exists even when the last sku is
            // empty.
            String[] p = valor.split(";", -1);
            double qt = Double.parseDouble(p[1].replace(",", "."));
            double vt = Double.parseDouble(p[3].replace(",", "."));
            total += vt;
            // Whole quantities show no decimals (2.0 gives "2"). Fractional ones show three.
            linhas[i++] = new Object[] {p[5], p[4], qt == Math.rint(qt) ? String.valueOf((long) qt) : String.format("%.3f", qt),
                    String.format("R$ %,.2f", Double.parseDouble(p[2].replace(",", "."))), String.format("R$ %,.2f", vt)};
        }
        linhas[i] = new Object[] {"Total", "", "", "", String.format("R$ %,.2f", total)};
        JTable tabela = new JTable(linhas, COLUNAS);
        // A disabled table lets the cells be neither edited nor selected.
        tabela.setEnabled(false);
        JScrollPane rolagem = new JScrollPane(tabela);
        // Height is 40 plus 18 per row, capped at 400. For example, 3 records make 4 rows, giving
        // 112.
        rolagem.setPreferredSize(new java.awt.Dimension(560, Math.min(400, 40 + 18 * linhas.length)));
        JOptionPane.showMessageDialog(null, rolagem, "Resumo do pedido", JOptionPane.PLAIN_MESSAGE);
    }
}
