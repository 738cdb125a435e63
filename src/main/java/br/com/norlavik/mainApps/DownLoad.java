package br.com.norlavik.mainApps;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;

import java.io.File;

/**
 * Classe responsável por gerenciar o download de novidades e arquivos de recurso necessários.
 * Ele realiza o download de arquivos específicos para o sistema operacional atual.
 */
public class DownLoad {

    /** Objeto utilizado para manipular propriedades do sistema */
    private static Propertie properties;

    /** Valor retornado por getRetorno; não é alterado nesta classe */
    private static boolean retorno = false;

    /** URL base dos serviços de download no servidor */
    private static final String URL = "https://kiosk-shop.example/photokiosk_ws/";

    /**
     * Realiza o download do arquivo de novidades com base no sistema operacional.
     * Para Windows, Linux e MacOS o arquivo `novidade4.html` é baixado de URLs específicas.
     */
    public static void downloadNovidade() {
        // The os value also forms part of the local destination path, so it must match the
        // resource folder names.
        String os = ConfigSessao.getPropriedade("os"); // Obtém o sistema operacional do usuário
        properties = new Propertie();
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
       	String novidade = "novidade4.html";
		// Example: resource "/res/" and os "Win" give "/res/Win" + separator + "novidade4.html".
		String destinonov = ConfigSessao.getPropriedade("PhotoKioskResource") + os+ System.getProperty("file.separator") + novidade;
		new File(destinonov).getParentFile().mkdirs();
		// A null os throws NullPointerException in the switch; any unknown value falls back to the
		// Linux folder.
		switch (os) {
			case "Win":
				downLoadHttp(novidade, destinonov, URL+"Atualizacao/Win4/");
				break;
			case "Linux":
				downLoadHttp(novidade, destinonov, URL+"Atualizacao/Linux4/");
				break;
			case "Mac":
				downLoadHttp(novidade, destinonov, URL+"Atualizacao/Mac4/");
				break;
			default:
				downLoadHttp(novidade, destinonov, URL+"Atualizacao/Linux4/");
				break;
		}
    }


    /**
     * Inicializa o download de recursos necessários para o aplicativo, incluindo fontes, templates e arquivos de configuração.
     * 
     * @param mp Objeto MainPhoto (não utilizado neste método)
     */
    public static void downloadInit(MainPhoto mp) {

            
        // Only the exact value "Win" selects the LOCALAPPDATA destinations below; anything else
        // writes to /tmp.
        String os = ConfigSessao.getPropriedade("os"); // Obtém o sistema operacional atual
        // Inicializa o objeto properties
        properties = new Propertie();
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));

        // Arquivo de teste salvo no diretório do usuário
        String fileori = "teste";
        // The user home value is concatenated with no separator, so it must already end with one.
        String destino = ConfigSessao.getPropriedade("pv.user.home")+ fileori;

        // Chama o método para download do arquivo
        downLoadHttp(fileori, destino, URL+"Tabela/");

        // Download de arquivos de tabelas, com destino conforme o sistema operacional
        fileori = ".indice_sku-m2";
        // These index tables go to a per-user folder on Windows and to /tmp elsewhere.
        if ("Win".equals(os)) {
            destino = System.getenv("LOCALAPPDATA") + "\\PhotoKiosk-4\\" + fileori;
        } else {
            destino = "/tmp/" + fileori;
        }
        // Chama o método para download do arquivo
        downLoadHttp(fileori, destino, URL+"Tabela/");

        fileori = ".indice_price-m2";
        if ("Win".equals(os)) {
            destino = System.getenv("LOCALAPPDATA") + "\\PhotoKiosk-4\\" + fileori;
        } else {
            destino = "/tmp/" + fileori;
        }
        downLoadHttp(fileori, destino, URL+"Tabela/");

        // Download de arquivos de recursos
        fileori = "PhotoNews.jpg;Aviso.html;";
        // The trailing ';' yields no empty element, because String.split drops trailing empty
        // strings.
        String[] filesplit = fileori.split(";");
		for (String fileName : filesplit) {
			// The configured folder is concatenated directly with each name, so it must end with a
			// separator.
			destino = ConfigSessao.getPropriedade("user_resource") + fileName;
			downLoadHttp(fileName, destino, URL + "Resource/");
		}
        // Download de arquivos de fotos de produtos
        fileori = "pol550v.png;pol550h.png;instax550.png;instax-200.png;instax-clique-200.png;instax-mini.jpg;print-polV.png;print-polH.png;pol-clique-200.png;print-polHl.png;print-polVl.png;cliqueq.png;acrilico.jpg;borda-azul.jpg;borda-marinho.jpg;borda-preta.jpg;borda-rosa.jpg;borda-verde.jpg;borda-vermelha.jpg;branca.jpg;magica.jpg;fotocaneca-200.png;clique.png;camisa-h-550.png;camisa-v-550.png;camisa-h-clique.png;camisa-v-clique.png;camisa-h-200.png;camisa-v-200.png;fotocamisa.jpg;mousepad-550x402.png;mousepad-p-clique.png;mousepad-200p.png;calendario.png;clique-personal.png;cal-amarelo-200v.png;cal-amarelo-50v.png;cal-amarelo-550v.png;cal-azul-200v.png;cal-azul-50v.png;cal-azul-550v.png;cal-branco-200v.png;cal-branco-50v.png;cal-branco-550v.png;cal-cinza-200v.png;cal-cinza-50v.png;cal-cinza-550v.png;cal-colorido-200v.png;cal-colorido-50v.png;cal-colorido-550v.png;cal-rosa-200v.png;cal-rosa-50v.png;cal-rosa-550v.png;cal-amarelo-200h.png;cal-amarelo-50h.png;cal-amarelo-550h.png;cal-azul-200h.png;cal-azul-50h.png;cal-azul-550h.png;cal-branco-200h.png;cal-branco-50h.png;cal-branco-550h.png;cal-cinza-200h.png;cal-cinza-50h.png;cal-cinza-550h.png;cal-colorido-200h.png;cal-colorido-50h.png;cal-colorido-550h.png;cal-rosa-200h.png;cal-rosa-50h.png;cal-rosa-550h.png;almofada-20x30-550.png;almofada-30x30-550.png;almofada-40x40-550.png;almofada-20x30-clique.png;almofada-30x30-clique.png;almofada-40x40-clique.png;almofada-20x30-200.png;almofada-30x30-200.png;almofada-40x40-200.png;qc200-40-clique.png;qc200-60-clique.png;qc200-40.png;qc200-60.png;qc550-40.png;qc550-60.png;qc-2m.png;qc-2g.png;fotodoc.png;midias.png;";
        // Each name is fetched from the FotoProduto folder on the server and saved under the same
        // name.
        filesplit = fileori.split(";");
        for (String name : filesplit) {
            destino = ConfigSessao.getPropriedade("foto_produto") + name;
            downLoadHttp(name, destino, URL + "FotoProduto/");
        }

        // Download de arquivos de coração
        fileori = "coracao-1a-31.png;coracao-1l-31.png;coracao-1p-31.png;coracao-1v-31.png;coracao-2b-31.png;coracao-2p-31.png;coracao-2v-31.png;coracao-3p-31.png;coracao-3v-31.png;coracao-1a-74.png;coracao-1l-74.png;coracao-1p-74.png;coracao-1v-74.png;coracao-2b-74.png;coracao-2p-74.png;coracao-2v-74.png;coracao-3p-74.png;coracao-3v-74.png";
        filesplit = fileori.split(";");
        for (String name : filesplit) {
            destino = ConfigSessao.getPropriedade("dir_template") + name;
            downLoadHttp(name, destino, URL + "Template/");
        }

        // Download de arquivos de fontes
        fileori = "AnotherDay.ttf;black_jack.ttf;Comfortaa-Regular.ttf;DejaVuSans.ttf;GARABL__.TTF;Hello.ttf;MarketingScript.ttf;Marons-Regular.ttf;Retrolight.ttf;Simonetta-Regular.ttf;SortsMillGoudy-Regular.ttf;+Vintages.ttf";
        // Names are used verbatim in the URL, so one such as "+Vintages.ttf" is sent without
        // encoding.
        filesplit = fileori.split(";");
        for (String name : filesplit) {
            destino = ConfigSessao.getPropriedade("dir_font") + name;
            downLoadHttp(name, destino, URL + "Font/");
        }

        // Download de arquivos de tecido
        fileori = "CN-01_CAPRA_NOVA_PRETO.jpg;CN-02_CAPRA_NOVA_BRANCO.jpg;CN-03_CAPRA_NOVA_MARROM.jpg;CP-01_COURISSIMO_PLUS.jpg;CS-01_CASCO_PRETO.jpg;CS-03_CASCO_MARROM.jpg;CS-04_CASCO_BEGE.jpg;CS-08_CASCO_VERMELHO.jpg;FC-01_FACTOR_PRETO.jpg;FC-05_FACTOR_CHAMPAGNE.jpg;FC-09_FACTOR_AZUL_ROYAL.jpg;FC-11_FACTOR_AZUL_MARINHO.jpg;FC-18_FACTOR_CAFE.jpg;FC-19_FACTOR_CAPUCCINO.jpg;LN-01_LINHO_PRETO.jpg;LN-06_LINHO_DOURADO.jpg;LN-07_LINHO_PRATA.jpg;LN-13_LINHO_ROSA_BB.jpg;LN-14_LINHO_AZUL_BB.jpg;LN-16_LINHO_LILAS.jpg;LN-17_LINHO_VERDE_BB.jpg;LX-01_LEXUS_PRETO.jpg;TC-03_TECIDO_MARROM.jpg;TC-04_TECIDO_BEGE.jpg;TC-12_TECIDO_CINZA.jpg;TC-20_TECIDO_GRAFITE.jpg;CM-19_CAMURCA_CAPUCCINO.jpg;capa-fotografica.png;capa-tecido.png;capa-magnetica.png;box-tecido.png;box-fotografico.png;box-magnetico.png;";
        filesplit = fileori.split(";");
        for (String name : filesplit) {
            destino = ConfigSessao.getPropriedade("dir_tecido") + name;
            downLoadHttp(name, destino, URL + "Tecido/");
        }

    }   

    /**
     * Método auxiliar para realizar o download de arquivos via HTTP.
     * 
     * @param de O nome do arquivo a ser baixado
     * @param para O caminho de destino para salvar o arquivo
     * @param url A URL de onde o arquivo será baixado
     * @return sempre true
     */
    public static boolean downLoadHttp(String de, String para, String url) {
        // The current local size is passed so that an unchanged file can be skipped; a missing
        // file has length 0.
        File file = new File(para);
		HttpDownloadUtility.downloadFile(url + de, para, file.length());	   
        // Always true, even when the download failed, because the utility reports errors only
        // through Bugsnag.
        return true;
    }

    /**
     * Método getter para obter o valor de retorno.
     * 
     * @return o valor do campo retorno.
     */
    public static boolean getRetorno() {
        return retorno;
    }

}
