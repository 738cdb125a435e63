package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Encadernação (binding): album type, sheet size, paper, colour, cover, material, box and a photo
 * on the box. OK counts the sheets (MainPhoto.getQtLaminas) against the type's limits, writes
 * CONFIG_ENCAD and CONFIG, releases sending and starts the automatic selection of every tab.
 */
public class PainelConfigEncad extends PainelConfigBase {

    private static final long serialVersionUID = 1L;
    /** The CONFIG_ENCAD keys written here, cleared when another service replaces the binding. */
    private static final String[] CHAVES = {"TIPO DE PAGINAS", "PADRAO_T", "PADRAO_P", "CAPA", "MATERIAL DA CAPA",
        "MATERIAL DO ESTOJO", "ESTOJO", "FOTO ESTOJO"};
    private static final String ALBUM = "Álbum encadernado";
    private static final String[] TECIDOS = ("CN-01 CAPRA NOVA PRETO;CN-02 CAPRA NOVA BRANCO;CN-03 CAPRA NOVA MARROM;"
            + "CP-01 COURISSIMO PLUS;CS-01 CASCO PRETO;CS-03 CASCO MARROM;CS-04 CASCO BEGE;CS-08 CASCO VERMELHO;"
            + "FC-01 FACTOR PRETO;FC-05 FACTOR CHAMPAGNE;FC-09 FACTOR AZUL ROYAL;FC-11 FACTOR AZUL MARINHO;"
            + "FC-18 FACTOR CAFE;FC-19 FACTOR CAPUCCINO;LN-01 LINHO PRETO;LN-06 LINHO DOURADO;LN-07 LINHO PRATA;"
            + "LN-13 LINHO ROSA BB;LN-14 LINHO AZUL BB;LN-16 LINHO LILAS;LN-17 LINHO VERDE BB;LX-01 LEXUS PRETO;"
            + "TC-03 TECIDO MARROM;TC-04 TECIDO BEGE;TC-12 TECIDO CINZA;TC-20 TECIDO GRAFITE;CM-19 CAMURCA CAPUCCINO")
            .split(";");

    private final JComboBox<String> tipo = combo("Tipo", ALBUM, "Foto livro");
    private final JComboBox<String> tamanho = combo("Tamanho da lâmina", "15.2x21.6", "20.3x25.4", "20.3x30.5",
            "30.5x30.5");
    private final JComboBox<String> papel = combo("Papel", "Brilho", "Fosco");
    private final JComboBox<String> cor = combo("Cor", CORES);
    // The six covers MainPhoto.selecionaTodas takes a "capa" picture for, and one without photo.
    private final JComboBox<String> capa = combo("Capa", "revestida com foto", "foto na frente",
            "foto na frente e verso", "foto na frente com acrilico", "janela com foto", "magnetica com foto",
            "revestida em tecido");
    private final JComboBox<String> material = combo("Material da capa e do estojo", TECIDOS);
    private final JComboBox<String> estojo = combo("Estojo", "sem estojo", "box c/foto", "box em tecido",
            "box magnetico");
    private final JCheckBox fotoEstojo = campo("Foto no estojo", new JCheckBox());

    public PainelConfigEncad(MainPhoto parent, boolean modal) {
        super(parent, modal, "Encadernação");
        // Opens on the binding CONFIG_ENCAD holds (an AlbumBox export's), the defaults where it holds none.
        Propertie encad = new Propertie();
        encad.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        // Index 5, MATERIAL DO ESTOJO, has no combo of its own. The single material combo fills
        // both material keys on OK.
        JComboBox<?>[] campos = {tipo, tamanho, papel, capa, material, null, estojo};
        for (int i = 0; i < campos.length; i++) {
            String v = encad.getVariavel(CHAVES[i]);
            if (campos[i] != null && v != null && !v.isEmpty()) {
                // On a non-editable combo, a value that is not among the items leaves the current
                // selection as it was.
                campos[i].setSelectedItem(v);
            }
        }
        fotoEstojo.setSelected("foto no estojo".equals(encad.getVariavel("FOTO ESTOJO")));
    }

    @Override
    protected boolean confirma() {
        int laminas = parent.getQtLaminas();
        // Foto livro allows at most 20 sheets and the album 35. Both need at least 10.
        int max = ALBUM.equals(valor(tipo)) ? 35 : 20;
        if (laminas < 10 || laminas > max) {
            JOptionPane.showMessageDialog(this, "<html><font color='#FF0000' size='4'>Seu pedido tem " + laminas
                    + " lâminas.<br>A quantidade de lâminas deve estar entre 10 e 35 para álbuns encadernados<br>"
                    + "e entre 10 e 20 para foto livros.<br>Lembre-se: 1 lâmina corresponde a 2 páginas.<br></font></html>",
                    "Atenção", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        // Material is written twice, once for the cover and once for the box. The box photo is
        // recorded only when some box other than "sem estojo" is chosen.
        escreve(new String[]{valor(tipo), valor(tamanho), valor(papel), valor(capa), valor(material), valor(material),
            valor(estojo), fotoEstojo.isSelected() && estojo.getSelectedIndex() > 0 ? "foto no estojo" : "sem foto"});
        // Size and paper also go to CONFIG. The colour goes only to CONFIG, never to CONFIG_ENCAD.
        grava("encad", valor(tamanho), valor(papel), valor(cor), "");
        // With servico "encad", grava never calls limpa, so the CONFIG_ENCAD just written stands.
        parent.setLiberacaoEncad(true);
        // Runs once this dialog is closed and MainPhoto has marked the binding, as it promised.
        SwingUtilities.invokeLater(() -> parent.clickSelecionarTodas(0));
        return true;
    }

    /** Drops the binding's choices. */
    static void limpa() {
        escreve(null);
    }

    private static void escreve(String[] valores) {
        Propertie encad = new Propertie();
        encad.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        for (int i = 0; i < CHAVES.length; i++) {
            // null blanks every key, FOTO ESTOJO included.
            encad.setVariavel(CHAVES[i], valores == null ? "" : valores[i]);
        }
    }
}
