package br.com.norlavik.mainApps;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/** The news window: the downloaded PhotoNews.jpg, sized to it; a click closes it. */
public class PhotoNews extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JLabel imagem = new JLabel();

    public PhotoNews(MainPhoto parent, boolean modal, int largura, int altura) {
        super(parent, modal);
        // Closing the window and clicking the picture both dispose the dialog.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        imagem.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        imagem.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click anywhere on the picture closes the window, the same as the window's
                // close button.
                dispose();
            }
        });
        add(imagem);
        // The caller has already added room for the window frame to the picture's size.
        setSize(largura, altura);
        setLocationRelativeTo(parent);
    }

    public void setImagem(Icon icon) {
        imagem.setIcon(icon);
    }
}
