package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por organizar e carregar os diretórios de arquivos de acordo com um formato específico.
 * Gerencia a leitura e agrupamento de arquivos a partir de um diretório específico, com base em prefixos numéricos.
 */
public class FolderTabManager {

    /** Referência à instância principal da aplicação. Responsável pela lógica de processamento dos arquivos. */
    private final MainPhoto mainphoto;

    /** Chave de configuração que define o diretório principal onde os arquivos estão localizados. */
    private static final String PATH_OS_KEY = "PATH_OS";

    /** Logger para registrar erros ou eventos durante a execução. */
    private static final Logger LOGGER = LoggerFactory.getLogger(FolderTabManager.class);

    /**
     * Construtor da classe. Inicializa a instância com a referência principal da aplicação.
     * 
     * @param mainphoto instância principal do sistema.
     */
    public FolderTabManager(MainPhoto mainphoto) {
        this.mainphoto = mainphoto;
    }

    /**
     * Método principal que inicia a estrutura de leitura de arquivos do diretório configurado.
     * Separa os arquivos por prefixos numéricos e repassa cada grupo para leitura no MainPhoto.
     * 
     * @param pedido não utilizado; o diretório é obtido da configuração PATH_OS.
     * @return `true` caso o processo de leitura e organização tenha sido bem-sucedido, `false` caso contrário.
     */
    public boolean verificaPastas(File pedido) {
        // Obtém o caminho do diretório configurado e lista os arquivos
        File osDir = new File(ConfigSessao.getPropriedade(PATH_OS_KEY));
        // listFiles returns null when the path is not a readable directory; both null and empty
        // are reported.
        File[] files = osDir.listFiles();

        if (files == null || files.length == 0) {
            BugsnagManager
                    .notify(new IllegalStateException("Diretório " + PATH_OS_KEY + " inválido ou vazio: " + osDir));
            return false;
        }

        // Agrupa arquivos por prefixo numérico
        Map<Character, List<File>> fileMap = groupFilesByPrefix(files);
        if (fileMap.isEmpty()) {
            return false; // Não há arquivos com prefixos válidos
        }

        // Determina o maior prefixo numérico disponível
        int maxPrefix = fileMap.keySet().stream()
                .map(Character::getNumericValue) // Converte para inteiros
                .max(Integer::compare) // Encontra o maior valor
                .orElse(-1);

        // Cannot occur after the isEmpty check, because every key is a digit.
        if (maxPrefix == -1) {
            return false; // Nenhum prefixo numérico válido encontrado
        }

        // Itera até o maior prefixo numérico, organizando os arquivos
        for (int i = 0; i <= maxPrefix; i++) {
            char prefixChar = Character.forDigit(i, 10); // Converte int para char
            List<File> fileList = fileMap.getOrDefault(prefixChar, List.of()); // Usa lista vazia se não houver arquivos
            // The prefix digit is passed as text so MainPhoto can tell the groups apart.
            mainphoto.lerDiretorio(fileList.toArray(File[]::new), false, true, String.valueOf(i));
        }

        return true; // Processo concluído com sucesso
    }

    /**
     * Agrupa os arquivos em um mapa baseado no prefixo numérico contido em seus nomes.
     * 
     * @param files Array de arquivos a serem agrupados.
     * @return Um mapa onde as chaves são os prefixos numéricos e os valores são as listas de arquivos correspondentes.
     */
    private Map<Character, List<File>> groupFilesByPrefix(File[] files) {
        Map<Character, List<File>> fileMap = new HashMap<>();

        // Percorre os arquivos e agrupa com base no prefixo
        for (File file : files) {
            String fileName = file.getName();
            // Verifica se o nome começa com um dígito seguido por '-'
            if (fileName.length() >= 2 && Character.isDigit(fileName.charAt(0)) && fileName.charAt(1) == '-') {
                char firstChar = fileName.charAt(0);
                // Files keep the order of listFiles, which the platform does not define.
                fileMap.computeIfAbsent(firstChar, k -> new ArrayList<>()).add(file);
            }
        }

        return fileMap;
    }
}
