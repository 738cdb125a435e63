package br.com.norlavik.mainApps;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** An AlbumBox export: a .zip with the album's pictures and its encadernacao.cfg. */
public class AlbumBoxExportationFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        // Directories stay listed so the chooser can navigate. The extension check ignores case.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip");
    }

    @Override
    public String getDescription() {
        return "Exportação do Album Box (*.zip)";
    }
}
