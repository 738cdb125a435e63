package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.AbrePagina;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Tells the user that a newer PhotoKiosk is out (PhotoKiosk.verificaVersao read it from
 * novidade4.html) and how to install it; the set-up of this run then stops.
 */
public class UpdateManager {

    private final MainPhoto mainPhoto;

    public UpdateManager(MainPhoto mainPhoto) {
        this.mainPhoto = mainPhoto;
    }

    /** Returns true when an update is pending, so MainPhoto.Config skips the rest of the set-up. */
    public boolean performUpdate(boolean atualizar) {
        if (!atualizar) {
            return false;
        }
        // JOptionPane would split the text at line breaks, ending the HTML at the first one.
        String novidade = "";
        // A missing or unreadable novidade4.html is only reported, and the notice is then shown
        // without the news text.
        try {
            novidade = Files.readString(Path.of(ConfigSessao.getPropriedade("PhotoKioskResource") + ConfigSessao.getPropriedade("os"),
                    "novidade4.html"), StandardCharsets.UTF_8).replaceAll("(?i)</?(html|head|body)[^>]*>|\\R", " ");
        } catch (IOException e) {
            BugsnagManager.notify(e);
        }
        String mensagem = "<html><font size='5'>Há uma nova versão do PhotoKiosk.</font><br><br>" + novidade
                + "<br><br>Para atualizar: feche o PhotoKiosk, baixe a nova versão na página que será aberta<br>"
                + "e instale-a. Seu pedido só poderá ser enviado com a versão nova.</html>";
        Object[] opcoes = {"Baixar nova versão", "Fechar"};
        // Closing the dialog returns -1 and "Fechar" returns 1, so neither one opens the download
        // page.
        int escolha = JOptionPane.showOptionDialog(mainPhoto, mensagem, "Atualização", JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, opcoes, opcoes[0]);
        if (escolha == 0) {
            new AbrePagina().abrePagina("1", "p");
        }
        // This is true whatever the user picked, so the set-up stops even after "Fechar" or
        // closing the dialog.
        return true;
    }
}
