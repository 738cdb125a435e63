/*
 * Ties one thumbnail tile of a folder tab to its line in PEDIDOCFG and its copy in PATH_OS. A
 * click on the tile toggles the picture: selecting takes the quantity and configured work, rates
 * the resolution for the chosen size, copies the picture into PATH_OS and writes its line;
 * deselecting removes both. carregaMiniatura runs off the event thread, reads the picture's pixel
 * size and builds its icon; every change to the tile is posted to the event thread. largura and
 * altura must be read by le before avalia can rate. After each change, atualizaStatus re-reads the
 * whole order file.
 */
package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.CartCalculationModel;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.PainelCropImagemModel;
import br.com.norlavik.util.ImageReader;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.util.Utils;
import br.com.norlavik.view.PainelCropImagemView;
import br.com.norlavik.view.ThumbSelecao;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One picture of a folder tab. Selected, it has its order line (key "painel-nome", fields 1 to 17
 * as setConfigPadrao and setSelecionar fill them) in PEDIDOCFG and its copy in PATH_OS.
 */
public class ThumbSelecaoController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThumbSelecaoController.class);
    /** 320 dpi, the lab's resolution, in pixels a centimetre. */
    static final double PX_CM = 125.98425196850394;

    private final MainPhoto mainPhoto;
    private final int painel;
    private final File arquivo;
    private final ThumbSelecao view;
    /**
     * Both Propertie objects are pointed at their file (PEDIDOCFG or CONFIG) before each use, with
     * the path read from the session at that moment.
     */
    private final Propertie properties = new Propertie();
    private final Propertie config = new Propertie();
    /**
     * Volatile because carregaMiniatura reads it on a background thread while clicks change it on
     * the event thread.
     */
    private volatile boolean selecionado;
    /** The order line's fields by number, 1 to 17 (0 stays empty). */
    private String[] campos = new String[18];
    /**
     * The last rating and its hint text, as shown on the tile; both stay null until avalia or a
     * failed copy sets them.
     */
    private String qualidade;
    private String dica;
    /**
     * The picture's full pixel size as le reads it; zero means not read yet or unreadable, and
     * avalia refuses it.
     */
    private int largura;
    private int altura;

    /**
     * A picture that already has a line under its key starts selected with that line's fields;
     * otherwise every field is empty and the quantity is "1". A quantity that is not all digits
     * shows as 1 on the spinner.
     */
    public ThumbSelecaoController(MainPhoto mainPhoto, int painel, File arquivo) {
        this.mainPhoto = mainPhoto;
        this.painel = painel;
        this.arquivo = arquivo;
        this.view = new ThumbSelecao(arquivo.getName());
        Arrays.fill(campos, "");
        campos[1] = "1";
        String[] linha = linha();
        if (linha != null) {
            campos = linha;
            selecionado = true;
            view.quantidade.setValue(linha[1].matches("\\d+") ? Integer.valueOf(linha[1]) : 1);
        }
        view.setSelecionada(selecionado);
        view.imagem.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clique();
            }
        });
        // The spinner listener also fires when atualizaView sets the value, which is why
        // mudaQuantidade compares before it writes.
        view.quantidade.addChangeListener(e -> mudaQuantidade());
        view.cortar.addActionListener(e -> corta());
    }

    public ThumbSelecao getView() {
        return view;
    }

    public boolean getSelecionado() {
        return selecionado;
    }

    /** "1" good, "2" low resolution for the size (selected with a warning), "3" refused. */
    public String getQualidade() {
        return qualidade;
    }

    /**
     * This only sets the field in memory; the value reaches the file when setSelecionar writes the
     * whole line.
     */
    public void setQuantidade(String quantidade) {
        campos[1] = quantidade;
    }

    /** Takes the configured work (CONFIG's SERVICO, PADRAO_* and MODELO) as this picture's. */
    public void setConfigPadrao() {
        config.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        campos[2] = valor("PADRAO_T", "");
        campos[3] = valor("PADRAO_C", "Original");
        campos[4] = valor("PADRAO_P", "");
        campos[5] = valor("PADRAO_M", "Sem margem");
        campos[6] = valor("PADRAO_CM", "");
        campos[7] = valor("PADRAO_B", "Sem borda");
        campos[8] = valor("PADRAO_F", "Sem filete");
        campos[9] = valor("PADRAO_CF", "");
        // A semicolon in the model would split the line into extra fields, so each one becomes a
        // comma.
        campos[10] = valor("MODELO", "").replace(';', ',');
        // Field 13, the service, decides the copy's name and whether the copy is converted to
        // JPEG.
        campos[13] = valor("SERVICO", "rev");
        // "n" for no extra service keeps the line's last field non-empty for readers that drop
        // trailing empty fields and still read 15 and 16.
        campos[17] = valor("ADICIONAR", "n");
    }

    /**
     * Selects the picture with the quantity and work taken before: refused (quality "3") when
     * unreadable, above 50 megapixels or too small for the size; else copied to PATH_OS and its
     * order line written.
     */
    public void setSelecionar() {
        // Because the source falls back to the PATH_OS copy, a recovered order whose original is
        // gone can still be rated.
        File fonte = fonte(campos[13]);
        // The size is read here only when carregaMiniatura has not read it yet, for example on a
        // click before the thumbnail finished loading.
        if (largura <= 0) {
            le(fonte, 0);
        }
        avalia();
        if ("3".equals(qualidade)) {
            selecionado = false;
            atualizaView(false);
            return;
        }
        try {
            // A failed conversion or copy is turned into a refusal with the corrupt-file hint
            // instead of being thrown to the click handler.
            copia(fonte, copia(campos[13]));
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
            qualidade = "3";
            dica = "arquivo corrompido ou perfil de cor não suportado";
            selecionado = false;
            atualizaView(false);
            return;
        }
        // Field 11 holds the cached thumbnail path and field 12 the original's absolute path; a
        // recovery reads field 12 back to find the original.
        campos[11] = miniatura();
        campos[12] = arquivo.getAbsolutePath();
        // Field 14 stays "n" until a crop marks the picture "s"; fields 15 and 16 are cleared.
        campos[14] = "n";
        campos[15] = "";
        campos[16] = "";
        properties.setFilename(ConfigSessao.getPropriedade("PEDIDOCFG"));
        properties.setVariavel(chave(), String.join(";", campos));
        selecionado = true;
        atualizaView(false);
        // atualizaStatus reads the file, so it must run after the line is written.
        atualizaStatus(mainPhoto);
    }

    /** Removes the picture's order line and its PATH_OS copy. */
    public void desmarcarSelecao() {
        String[] linha = linha();
        // Nothing happens when neither the file nor memory has the picture selected; when only
        // memory does, the key is still removed.
        if (linha == null && !selecionado) {
            return;
        }
        properties.setVariavelApaga(chave(), "");
        if (linha != null) {
            // The copy is named from the line's own service, not the current configuration, which
            // may have changed since the picture was selected.
            copia(linha[13]).delete();
        }
        // A cropped tile shows the crop, so after deselecting, atualizaView(true) reloads the
        // ordinary thumbnail.
        boolean cortada = linha != null && "s".equals(linha[14]);
        selecionado = false;
        atualizaView(cortada);
        atualizaStatus(mainPhoto);
    }

    /** The crop's output size, told on the tile. */
    public void setNewDimension(int width, int height) {
        // The rating itself stays unchanged; only the hint text is replaced.
        dica = "cortada em " + width + " x " + height + " px";
        view.setQualidade(qualidade, dica);
    }

    /** The crop is done: the tile shows it and field 14 marks the picture cropped. */
    public void updateThumbnailCropado(BufferedImage thumb) {
        // gravaCampo writes nothing when the picture has no line.
        gravaCampo(14, "s");
        view.setIcon(new ImageIcon(thumb));
    }

    /**
     * Reads the picture's size and its tile icon (run off the event thread): the crop for a
     * cropped picture, else the cached thumbnail (field 11's path), made when absent.
     */
    public void carregaMiniatura() {
        String[] linha = linha();
        File fonte = fonte(linha == null ? campos[13] : linha[13]);
        BufferedImage mini = null;
        File cache = new File(miniatura());
        try {
            // For a cropped picture the icon comes from the cropped copy, while the full size is
            // still read from the source, because le records the size only for that source.
            if (linha != null && "s".equals(linha[14])) {
                le(fonte, 0);
                mini = le(copia(linha[13]), ThumbSelecao.LADO);
            } else if (cache.isFile()) {
                le(fonte, 0);
                mini = ImageIO.read(cache);
            } else {
                // Without a cache, the picture is read subsampled and the result is cached as a
                // JPEG, first flattened to RGB for the JPEG writer.
                mini = le(fonte, ThumbSelecao.LADO);
                if (mini != null) {
                    cache.getParentFile().mkdirs();
                    ImageIO.write(rgb(mini), "jpg", cache);
                }
            }
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
        }
        // When no icon could be made, the size is reset so that avalia refuses the picture.
        if (mini == null) {
            largura = 0;
        }
        if (selecionado) {
            avalia();
        }
        // The lambda needs an effectively final copy of the icon.
        final BufferedImage icone = mini;
        SwingUtilities.invokeLater(() -> {
            view.setIcon(icone == null ? null : new ImageIcon(icone));
            view.setQualidade(qualidade, dica);
        });
    }

    /** Counts the order's pictures and copies and prices it, for the status bar. */
    public static void atualizaStatus(MainPhoto main) {
        int arquivos = 0;
        int copias = 0;
        double total = 0;
        try {
            Path pedido = Path.of(ConfigSessao.getPropriedade("PEDIDOCFG"));
            List<String> linhas = Files.exists(pedido) ? Files.readAllLines(pedido) : List.of();
            for (String l : linhas) {
                if (l.contains(" = ;")) {
                    arquivos++;
                    // The first field after " = ;" is the quantity: a line "0-a.jpg = ;3;..." adds
                    // 3 copies. A non-numeric quantity throws; the exception is reported and the
                    // bar shows the counts up to that line with no price.
                    copias += Integer.parseInt(l.substring(l.indexOf(" = ;") + 4).split(";")[0].trim());
                }
            }
            // The cart is priced only when the order has at least one line.
            if (arquivos > 0) {
                CartCalculationModel cart = new CartCalculationModel();
                cart.calculateCart();
                total = cart.getTotalPrice();
            }
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
        }
        final int a = arquivos;
        final int c = copias;
        final double t = total;
        SwingUtilities.invokeLater(() -> {
            main.setInfoText2(a);
            main.setInfoText3(c);
            if (t > 0) {
                main.atualizaValorAcumulado(t);
            } else {
                main.setInfoText4(0);
            }
        });
    }

    private void clique() {
        if (selecionado) {
            desmarcarSelecao();
            return;
        }
        // When MainPhoto's check fails, the click does nothing here.
        if (!mainPhoto.verificaPadrao()) {
            return;
        }
        setQuantidade(mainPhoto.getQuant() == null ? "1" : mainPhoto.getQuant());
        setConfigPadrao();
        setSelecionar();
        // The message shows the dica set by avalia or by the failed copy.
        if (!selecionado) {
            JOptionPane.showMessageDialog(mainPhoto, "O arquivo " + arquivo.getName() + " não foi selecionado: " + dica);
        }
    }

    private void mudaQuantidade() {
        String q = view.quantidade.getValue().toString();
        // Comparing with the stored quantity skips the write when the value was set by code rather
        // than by the user.
        if (selecionado && !q.equals(campos[1])) {
            gravaCampo(1, q);
            atualizaStatus(mainPhoto);
        }
    }

    private void corta() {
        String[] l = linha();
        // Only a picture that is in the order can be cropped.
        if (l == null) {
            return;
        }
        // The crop needs the cached thumbnail and the pixel size, so they are loaded first, here
        // on the event thread.
        if (!new File(l[11]).isFile() || largura <= 0) {
            carregaMiniatura();
        }
        try {
            PainelCropImagemModel modelo = new PainelCropImagemModel();
            PainelCropImagemController crop = new PainelCropImagemController(this, modelo, new PainelCropImagemView());
            // Margin applies unless field 5 is "Sem margem"; the fillet counts only with a margin
            // and when field 8 ends in "Com filete".
            boolean margem = !"Sem margem".equals(l[5]);
            String saida = copia(l[13]).getPath();
            // The source is the original when it still exists, otherwise the copy; the output is
            // always the PATH_OS copy, which the crop overwrites.
            crop.initialize(l[11], arquivo.exists() ? arquivo.getPath() : saida, saida, view, l[2], margem, l[7],
                    "fd".equals(l[13]), arquivo.getName(), String.valueOf(largura), String.valueOf(altura), l[3],
                    l[6], margem && l[8].endsWith("Com filete"), l[9]);
            // The crop window opens only when the model managed to load the image.
            if (modelo.getOriginalImage() != null) {
                crop.show();
            }
        } catch (RuntimeException e) {
            BugsnagManager.notify(e);
            JOptionPane.showMessageDialog(mainPhoto, "Não foi possível cortar " + arquivo.getName());
        }
    }

    /**
     * The key has the form "painel-nome": tab 2 with "a.png" gives "2-a.png", so the same name in
     * two tabs never collides.
     */
    private String chave() {
        return painel + "-" + arquivo.getName();
    }

    /** The order line's fields (0 to 17), or null when the picture is not in the order. */
    private String[] linha() {
        properties.setFilename(ConfigSessao.getPropriedade("PEDIDOCFG"));
        String valor = properties.getVariavel(chave());
        if (valor == null) {
            return null;
        }
        // The stored value begins with ";", so field 0 is empty. The -1 limit keeps trailing empty
        // fields, and copyOf pads or cuts the array to 18: ";3;10x15" gives "", "3", "10x15" and
        // fifteen more "" values.
        String[] l = Arrays.copyOf(valor.split(";", -1), 18);
        for (int i = 0; i < l.length; i++) {
            l[i] = l[i] == null ? "" : l[i];
        }
        return l;
    }

    /**
     * Reads the line fresh from the file, so campos is replaced by the file's version plus the new
     * value.
     */
    private void gravaCampo(int campo, String valor) {
        String[] l = linha();
        if (l != null) {
            l[campo] = valor;
            campos = l;
            properties.setVariavel(chave(), String.join(";", l));
        }
    }

    /**
     * An empty setting counts as absent and gets the default.
     */
    private String valor(String chave, String vazio) {
        String v = config.getVariavel(chave);
        return v == null || v.isEmpty() ? vazio : v;
    }

    /** The copy in PATH_OS: "painel-" and the name as a .jpg (gf and encad keep the name). */
    private File copia(String servico) {
        String nome = "gf".equals(servico) || "encad".equals(servico) ? arquivo.getName() : Utils.renomeiaParaJPG(arquivo.getName());
        // The path is made by concatenation, so PATH_OS must end with a separator.
        return new File(ConfigSessao.getPropriedade("PATH_OS") + painel + "-" + nome);
    }

    /** The picture itself, or its copy when the original is gone (a recovered order). */
    private File fonte(String servico) {
        return arquivo.exists() ? arquivo : copia(servico);
    }

    /** The cached thumbnail's path: pv.tmp, the picture's folder (':' as '_'), its name as .jpg. */
    private String miniatura() {
        String sep = File.separator;
        String pasta = ConfigSessao.getPropriedade("pv.tmp") + arquivo.getAbsoluteFile().getParent() + sep;
        // On Windows the first three characters (the drive of pv.tmp) are kept and later colons
        // replaced: "C:\tmp\" plus "D:\fotos" becomes "C:\tmp\D_\fotos\".
        if (sep.equals("\\")) {
            pasta = pasta.substring(0, 3) + pasta.substring(3).replace(":", "_");
        }
        // Doubled separators collapse, for example where pv.tmp ends with one and the picture's
        // folder begins with one.
        return pasta.replace(sep + sep, sep) + Utils.renomeiaParaJPG(arquivo.getName());
    }

    private void copia(File fonte, File destino) throws IOException {
        destino.getParentFile().mkdirs();
        String ext = Utils.getExtension(fonte);
        // The file is copied byte for byte when the target keeps its own name (gf and encad) or
        // the source is already JPEG; otherwise it is decoded and re-encoded.
        if (!destino.getName().endsWith(".jpg") || "jpg".equals(ext) || "jpeg".equals(ext)) {
            Files.copy(fonte.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        BufferedImage img = new ImageReader().readImage(fonte.getPath());
        // ImageIO.write returns false when it has no writer for the image, and that is turned into
        // an IOException.
        if (img == null || !ImageIO.write(rgb(img), "jpg", destino)) {
            throw new IOException("Não foi possível converter " + fonte);
        }
    }

    private static BufferedImage rgb(BufferedImage img) {
        if (img.getType() == BufferedImage.TYPE_INT_RGB) {
            return img;
        }
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        // Drawing over white turns transparent pixels white in the RGB result.
        g.drawImage(img, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }

    /**
     * Reads the picture's full size into largura/altura and, when lado is positive, answers it
     * subsampled and scaled to lado px on its long side. Null when nothing can read it.
     */
    private BufferedImage le(File f, int lado) {
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            Iterator<javax.imageio.ImageReader> leitores = in == null ? null : ImageIO.getImageReaders(in);
            if (leitores == null || !leitores.hasNext()) {
                return null;
            }
            javax.imageio.ImageReader leitor = leitores.next();
            try {
                leitor.setInput(in);
                int w = leitor.getWidth(0);
                int h = leitor.getHeight(0);
                // Only the picture's own source updates largura and altura, so reading the cropped
                // copy leaves the original's size in place.
                if (f.equals(fonte(campos[13]))) {
                    largura = w;
                    altura = h;
                }
                if (lado <= 0) {
                    return null;
                }
                ImageReadParam param = leitor.getDefaultReadParam();
                // Subsampling keeps about twice lado before the quality resize: a 6000x4000
                // picture with lado 200 gets a step of 15, is read at 400x267 and scaled to 200 on
                // its long side.
                int passo = Math.max(1, Math.max(w, h) / (2 * lado));
                param.setSourceSubsampling(passo, passo, 0, 0);
                return Scalr.resize(leitor.read(0, param), Scalr.Method.QUALITY, lado);
            } finally {
                leitor.dispose();
            }
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
            return null;
        }
    }

    /** Rates the picture for the line's size at 320 dpi: below 150 dpi low, below 75 refused. */
    private void avalia() {
        if (largura <= 0) {
            qualidade = "3";
            dica = "arquivo corrompido ou perfil de cor não suportado";
            return;
        }
        // The product is taken as a long so it cannot overflow: 8000x7000 gives 56 million and is
        // refused.
        if ((long) largura * altura > 50_000_000L) {
            qualidade = "3";
            dica = "arquivo excede o limite de 50 Megapixel";
            return;
        }
        int dpi;
        try {
            // The size may carry its centimetres in parentheses, as in "Foto (10x15)", which gives
            // "10x15"; "X" is accepted too.
            String t = campos[2].contains("(") ? campos[2].substring(campos[2].indexOf('(') + 1, campos[2].indexOf(')')) : campos[2];
            String[] cm = t.replace("X", "x").split("x");
            double a = Double.parseDouble(cm[0].trim());
            double b = Double.parseDouble(cm[1].trim());
            // Long side is matched to long side and short to short, and the lower result counts. A
            // 3000x2000 picture at 10x15 cm gives 508 dpi (rated 1), and 600x400 gives 101 dpi
            // (rated 2).
            dpi = (int) (320 * Math.min(Math.max(largura, altura) / (Math.max(a, b) * PX_CM),
                    Math.min(largura, altura) / (Math.min(a, b) * PX_CM)));
        } catch (RuntimeException e) {
            qualidade = "1";
            dica = largura + " x " + altura;
            return;
        }
        qualidade = dpi < 75 ? "3" : dpi < 150 ? "2" : "1";
        dica = (dpi < 75 ? "arquivo pequeno para o tamanho pedido: " : dpi < 150 ? "baixa resolução: " : "resolução: ")
                + dpi + " dpi em " + campos[2];
    }

    /** Shows the state on the tile; a picture whose crop was dropped gets its thumbnail back. */
    private void atualizaView(boolean recarrega) {
        // The quantity is taken now, because campos can be replaced before the event thread runs
        // the update.
        final String q = campos[1];
        SwingUtilities.invokeLater(() -> {
            view.setSelecionada(selecionado);
            view.setQualidade(qualidade, dica);
            if (selecionado && q.matches("\\d+")) {
                view.quantidade.setValue(Integer.valueOf(q));
            }
        });
        if (recarrega) {
            // The reload reads files, so it runs on its own thread.
            new Thread(this::carregaMiniatura).start();
        }
    }
}
