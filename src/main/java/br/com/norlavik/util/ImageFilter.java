/*
 * A Swing file chooser filter that always shows directories. It shows a file only when its
 * extension is one of the listed image or PDF types, it is at least 4000 bytes, and its name
 * contains no ';' or '='.
 */
package br.com.norlavik.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ImageFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        String extension = Utils.getExtension(f);
        long tamanho = f.length();
        if (extension != null) {
            if (!extension.equals("jpeg") && !extension.equals("jpg") && !extension.equals("tif") && !extension.equals("tiff") && !extension.equals("psd") && !extension.equals("bmp") && !extension.equals("png") && !extension.equals("pdf") && !extension.equals("heic") && !extension.equals("webp")) {
                return false;
            } else {
                // For example, a 3999-byte photo.png is hidden for its size, and a 5000-byte
                // a=b.jpg is hidden for its '='.
                return tamanho >= 4000 ? !(f.getName().contains(";") || f.getName().contains("=")) : false;
            }
        }

        // Reached when the file has no extension.
        return false;
    }

    @Override
    public String getDescription() {
        return "Arquivos com ; ou = no nome não é permitido! \n Formatos: jpeg, jpg, tif, tiff, heic, bmp, webp e png, com mais de 4Kb e nome de arquivo com até 55 caracteres";
    }
}
