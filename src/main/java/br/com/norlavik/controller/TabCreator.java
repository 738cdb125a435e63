package br.com.norlavik.controller;

import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.view.PainelThumbsSelecao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the folder tabs. A tab's position, its slot in the panel array and the panel digit of
 * its order keys ("digit-name") are the same number, up to 10 tabs.
 */
public class TabCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TabCreator.class);

    private final MainPhoto mainPhoto;
    private final JTabbedPane abas;
    private final PainelThumbsSelecao[] paineis;
    private final Propertie properties = new Propertie();

    public TabCreator(MainPhoto mainPhoto, JTabbedPane abas, PainelThumbsSelecao[] paineis) {
        this.mainPhoto = mainPhoto;
        this.abas = abas;
        this.paineis = paineis;
    }

    /**
     * One tab for the pictures, sorted by name. An import or an AlbumBox (album) takes the next
     * slot whatever `painel` says; a recovery gets the PATH_OS copies of group `painel` and shows
     * their originals (field 12 of their lines), so their keys stand; an empty group still takes
     * its slot. The thumbnails load apart, driving the panel's progress; then select-all is
     * enabled, or, for an album, the binding step opens.
     */
    public void lerDiretorio(File[] files, boolean album, boolean recuperacao, String painel) {
        // A recovery takes its slot from the group number, and a non-numeric painel throws
        // NumberFormatException. Otherwise the next tab position is used.
        int id = recuperacao ? Integer.parseInt(painel) : abas.getTabCount();
        // With 10 slots, an eleventh folder is refused and nothing changes.
        if (id >= paineis.length) {
            JOptionPane.showMessageDialog(mainPhoto, "Podem ser abertas até " + paineis.length + " pastas por pedido.");
            return;
        }
        // The array is cloned so that the sort below does not reorder the caller's array.
        File[] fotos = recuperacao ? originais(files) : files.clone();
        Arrays.sort(fotos, Comparator.comparing(File::getName));
        String titulo;
        if (album) {
            titulo = "AlbumBox";
        } else if (files.length == 0) {
            titulo = "Pasta " + (id + 1);
        } else {
            titulo = recuperacao ? mainPhoto.extractTabTitle(files[0].getName(), true)
                    : mainPhoto.extractTabTitle(files[0].getAbsoluteFile().getParent(), false);
        }
        // The old panel of this slot is stopped first, so its loading no longer drives this slot's
        // progress.
        if (paineis[id] != null) {
            paineis[id].stopRunning();
        }
        PainelThumbsSelecao panel = new PainelThumbsSelecao(mainPhoto, id, fotos);
        paineis[id] = panel;
        mainPhoto.initProgressForPanel(id, fotos.length);
        // An existing tab is replaced in place, so the later tabs keep their positions and with
        // them their keys.
        if (id < abas.getTabCount()) {
            abas.setComponentAt(id, panel);
            abas.setTitleAt(id, titulo);
        } else {
            abas.addTab(titulo, panel);
        }
        mainPhoto.setSelectPanel(id);
        LOGGER.info("Aba {} ({}): {} imagens", id, titulo, fotos.length);
        // The progress callback and the end callback run when the panel's loading ends, not before
        // this method returns.
        panel.carrega(k -> mainPhoto.setProgressValueBar1(id, k), () -> {
            // The count is shown only when this tab is still the one on screen.
            if (abas.getSelectedIndex() == id) {
                mainPhoto.setInfoText1(panel.getImageCount());
            }
            if (recuperacao) {
                // A recovery's lines are already in the order, so the status bar is recounted.
                ThumbSelecaoController.atualizaStatus(mainPhoto);
            }
            if (album) {
                mainPhoto.btEncadernacao.doClick();
            } else {
                mainPhoto.setEnableB2();
            }
        });
    }

    /** A new order: the panels stop loading and every slot is free again. */
    public void resetForNewOrder() {
        // Only the panel array is cleared here. The tabs themselves stay.
        for (int i = 0; i < paineis.length; i++) {
            if (paineis[i] != null) {
                paineis[i].stopRunning();
            }
            paineis[i] = null;
        }
    }

    /** The original pictures of PATH_OS copies, from their order lines; copies without a line are left out. */
    private File[] originais(File[] copias) {
        properties.setFilename(ConfigSessao.getPropriedade("PEDIDOCFG"));
        List<File> fotos = new ArrayList<>();
        for (File copia : copias) {
            String linha = properties.getVariavel2(copia.getName());
            String[] campos = linha == null ? new String[0] : linha.split(";");
            // Lines with fewer than 13 fields have no original path and are left out.
            if (campos.length > 12) {
                fotos.add(new File(campos[12]));
            }
        }
        return fotos.toArray(File[]::new);
    }
}
