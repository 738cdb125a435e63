package br.com.norlavik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Utils {

    private Utils() {
    }

    /** The lower-case text after the name's last dot, or null when there is none. */
    public static String getExtension(File f) {
        String s = f.getName();
        int i = s.lastIndexOf('.');
        // A leading or trailing dot gives no extension: ".bashrc" and "foto." give null.
        return i > 0 && i < s.length() - 1 ? s.substring(i + 1).toLowerCase() : null;
    }

    /** The name or path with its extension replaced by ".jpg" (added when it has none). */
    public static String renomeiaParaJPG(String nome) {
        // A dot before the last slash is not an extension: "a.b/foto" gives "a.b/foto.jpg", and
        // "foto.PNG" gives "foto.jpg".
        int barra = Math.max(nome.lastIndexOf('/'), nome.lastIndexOf('\\'));
        int ponto = nome.lastIndexOf('.');
        return (ponto > barra ? nome.substring(0, ponto) : nome) + ".jpg";
    }

    /** A store customer code padded with zeros to 5 digits ("9902" gives "09902"); blank stays blank. */
    public static String strZero(String codigo) {
        // Null and blank codes come back unchanged.
        if (codigo == null || codigo.isBlank()) {
            return codigo;
        }
        String s = codigo.trim();
        // Longer codes are kept whole: "123456" stays.
        return s.length() >= 5 ? s : "0".repeat(5 - s.length()) + s;
    }

    /**
     * Extracts an AlbumBox export (a zip) into a new temporary folder and answers its pictures
     * (the files ImageFilter accepts), sorted by path.
     */
    public static File[] temporaryUnzip(File zip) throws IOException {
        // The folder is left in place; the returned files live in it.
        Path destino = Files.createTempDirectory("albumbox");
        List<File> fotos = new ArrayList<>();
        ImageFilter filtro = new ImageFilter();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entrada; (entrada = zis.getNextEntry()) != null; ) {
                // An entry that climbs out of the folder, such as "../x", aborts the extraction.
                // Files already written stay.
                Path alvo = destino.resolve(entrada.getName()).normalize();
                if (!alvo.startsWith(destino)) {
                    throw new IOException("Entrada fora da pasta: " + entrada.getName());
                }
                if (!entrada.isDirectory()) {
                    // An entry may come without entries for its folders.
                    Files.createDirectories(alvo.getParent());
                    // No replace option, so a name repeated in the zip fails with
                    // FileAlreadyExistsException.
                    Files.copy(zis, alvo);
                    if (filtro.accept(alvo.toFile())) {
                        fotos.add(alvo.toFile());
                    }
                }
            }
        }
        // Natural File order, by path name.
        fotos.sort(null);
        return fotos.toArray(new File[0]);
    }
}
