package br.com.norlavik.view;

import br.com.norlavik.controller.ThumbSelecaoController;
import br.com.norlavik.mainApps.MainPhoto;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** A folder tab: one tile a picture, in the order of the file list, thumbnails loaded apart. */
public class PainelThumbsSelecao extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private final File[] arquivos;
    private final transient List<ThumbSelecaoController> controllers = new ArrayList<>();
    /**
     * Zero rows lets the grid grow a row at a time. It starts at five columns until the viewport's
     * first resize.
     */
    private final JPanel grade = new JPanel(new GridLayout(0, 5, 6, 6));
    private final AtomicInteger carregadas = new AtomicInteger();
    /**
     * Volatile, so a stopRunning on another thread is seen by the loader before its next
     * thumbnail.
     */
    private volatile boolean rodando = true;

    public PainelThumbsSelecao(MainPhoto mainPhoto, int painel, File[] arquivos) {
        this.arquivos = arquivos;
        for (File f : arquivos) {
            ThumbSelecaoController c = new ThumbSelecaoController(mainPhoto, painel, f);
            controllers.add(c);
            grade.add(c.getView());
        }
        JPanel topo = new JPanel(new BorderLayout());
        // The grid sits in NORTH of a BorderLayout, so it keeps its preferred height instead of
        // stretching the tiles over the viewport.
        topo.add(grade, BorderLayout.NORTH);
        setViewportView(topo);
        getVerticalScrollBar().setUnitIncrement(40);
        // Columns follow the viewport's width, with at least one. For example, a 1000 px width
        // gives 1000 / (200 + 30) = 4 columns.
        getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                ((GridLayout) grade.getLayout()).setColumns(Math.max(1, getViewport().getWidth() / (ThumbSelecao.LADO + 30)));
                grade.revalidate();
            }
        });
    }

    /**
     * Loads the thumbnails in list order on a thread of its own: progresso gets the count loaded
     * after each one, fim runs on the event thread once all are loaded (not after stopRunning).
     */
    public void carrega(IntConsumer progresso, Runnable fim) {
        Thread t = new Thread(() -> {
            for (ThumbSelecaoController c : controllers) {
                // This is checked before each thumbnail. A stop lets the current one finish, and
                // fim never runs.
                if (!rodando) {
                    return;
                }
                c.carregaMiniatura();
                // progresso runs on the loader thread, not the event thread.
                progresso.accept(carregadas.incrementAndGet());
            }
            SwingUtilities.invokeLater(fim);
        }, "miniaturas");
        // A daemon thread, so an unfinished load does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * This is the array given to the constructor, not a copy.
     */
    public File[] getFullFileList() {
        return arquivos;
    }

    public int getFull_File_List_Length() {
        return arquivos.length;
    }

    /** How many thumbnails are loaded so far. */
    public int getImageCount() {
        return carregadas.get();
    }

    /** One controller a file, in the order of getFullFileList. */
    public List<ThumbSelecaoController> getThumbControllers() {
        return Collections.unmodifiableList(controllers);
    }

    public void stopRunning() {
        rodando = false;
    }
}
