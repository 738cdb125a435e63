/*
 * A column of buttons, one for each photo product, each calling its MainPhoto method when pressed.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/** The left panel MainPhoto shows on "foto produto": one button a product, opening its set-up. */
public class PainelSelecionaFotoProduto extends JPanel {

    private static final long serialVersionUID = 1L;

    public PainelSelecionaFotoProduto(MainPhoto mainPhoto) {
        // Zero rows and one column means each added button gets a new row of equal height, 6 px
        // apart, so the order of the botao calls is the order on screen.
        super(new GridLayout(0, 1, 0, 6));
        setBackground(new Color(51, 51, 51));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        botao("Polaroid", () -> mainPhoto.printPol(0));
        botao("Polaroid com legenda", () -> mainPhoto.printPolL(0));
        botao("Instax", () -> mainPhoto.printInstax(0));
        botao("Quebra-cabeça", mainPhoto::quebraCabeca);
        botao("Calendário", mainPhoto::calendario);
        botao("Foto documento", mainPhoto::fotoDoc);
        botao("Almofada", mainPhoto::almofada);
        botao("Mouse pad", mainPhoto::mousePad);
        botao("Camisa", mainPhoto::fotoCamisa);
        botao("Caneca", mainPhoto::fotoCaneca);
    }

    /**
     * The action runs on the event thread when the button is clicked; the focus outline is not
     * painted.
     */
    private void botao(String nome, Runnable acao) {
        JButton bt = new JButton(nome);
        bt.setFocusPainted(false);
        bt.addActionListener(e -> acao.run());
        add(bt);
    }
}
