/*
 * Keeps one process-wide table of string settings and session values in a static map that every
 * caller shares. inicializar seeds the map with paths built from system properties and a long list
 * of keys, most set to empty strings, so it has to run before values are read. After that,
 * setPropriedade and the two getters read and write the map from anywhere. reiniciar blanks the
 * shipping, payment and order keys between orders without touching customer data.
 * setEstadoPorRegionId turns a numeric region id into state name, code and id entries.
 */
package br.com.norlavik.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe utilizada para armazenar dados durante a sessão do aplicativo.
 * Esses dados são variáveis e podem ser usados ao longo da execução.
 */
public class ConfigSessao {

    // Usando uma tabela hash (HashMap) para armazenar dados de configuração
    private static final Map<String, String> configuracoes = new HashMap<>();

    /**
     * Método público para definir um valor genérico na tabela hash.
     * Chaves ou valores nulos são ignorados.
     * @param chave Chave do valor a ser definido.
     * @param valor Valor a ser associado à chave.
     */
    public static void setPropriedade(String chave, String valor) {
        // A call with either argument null leaves any existing value unchanged rather than
        // clearing it, so a key is cleared by storing an empty string, as reiniciar does.
        if (chave != null && valor != null) {
            configuracoes.put(chave, valor);
        }
    }

    /**
     * Método público para recuperar um valor da tabela hash.
     * @param chave Chave do valor a ser recuperado.
     * @param valorPadrao Valor padrão a ser retornado se a chave não existir.
     * @return Valor associado à chave ou o valor padrão, se a chave não for encontrada.
     */
    public static String getPropriedade(String chave, String valorPadrao) {
        // getOrDefault falls back only when the key is absent, not when it holds an empty string.
        // After inicializar, getPropriedade("ip", "x") returns "" because "ip" was seeded, while
        // an unseeded key such as "ESTADO" returns "x" until setEstadoPorRegionId runs.
        return configuracoes.getOrDefault(chave, valorPadrao);
    }

    /**
     * Método público para recuperar um valor da tabela hash (sem valor padrão).
     * @param chave Chave do valor a ser recuperado.
     * @return Valor associado à chave ou null, se a chave não for encontrada.
     */
    public static String getPropriedade(String chave) {
        // Returns null both for a key that was never stored and for any key before inicializar has
        // run, so callers that concatenate or parse the result need their own check or should use
        // the overload with a default.
        return configuracoes.get(chave);
    }

    /**
     * Método para inicializar os dados na tabela hash.
     */
    public static void inicializar() {
        // Dados do sistema operacional
        configuracoes.put("file.separator", System.getProperty("file.separator"));
        // These puts write to the map directly and skip the null check in setPropriedade, so a
        // system property the JVM does not define is stored as a null value; "so" and "os.name"
        // are read from the same property and hold the same text.
        configuracoes.put("so", System.getProperty("os.name"));
        configuracoes.put("os.name", System.getProperty("os.name"));
        configuracoes.put("os.version", System.getProperty("os.version"));
        configuracoes.put("os.arch", System.getProperty("os.arch"));
        configuracoes.put("java", System.getProperty("java.vm.version"));
        configuracoes.put("VERSION", "PhotoKiosk 4.0.0");
        configuracoes.put("user.home", System.getProperty("user.home"));

        // The path is built by concatenation and ends with a separator so callers can append a
        // file name directly; with user.home "/home/u" and separator "/", the value is
        // "/home/u/.photokiosk/".
        configuracoes.put("PhotoKiosk.home",
                System.getProperty("user.home") +
                        System.getProperty("file.separator") +
                        ".photokiosk" +
                        System.getProperty("file.separator"));

        // Uses the same base as the entry above plus a resource folder and again ends with a
        // separator, for example "/home/u/.photokiosk/resource/"; the two values are computed
        // independently, so changing one does not update the other.
        configuracoes.put("PhotoKioskResource",
                System.getProperty("user.home") +
                        System.getProperty("file.separator") +
                        ".photokiosk" +
                        System.getProperty("file.separator") +
                        "resource" +
                        System.getProperty("file.separator"));

        // Inicializando outras variáveis
        configuracoes.put("pv.user.home", "");
        // Each call to inicializar rewrites every one of these keys with its default, so running
        // it after the session has started discards values stored by setPropriedade, including
        // customer and order data.
        configuracoes.put("dir_heic", "");
        configuracoes.put("pv.tmp", "");
        configuracoes.put("cache_base_dir", "");
        configuracoes.put("dir_template", "");
        configuracoes.put("dir_tecido", "");
        configuracoes.put("foto_produto", "");
        configuracoes.put("dir_font", "");
        configuracoes.put("user_resource", "");
        configuracoes.put("ip", "");
        // Values are strings even when they look numeric, so "0.0", "0" and "1" here must be
        // parsed by whoever reads them, and a getPropriedade default is not used for these keys
        // once they are seeded.
        configuracoes.put("fator20", "0.0");
        configuracoes.put("fator10", "0.0");
        configuracoes.put("fechar", "0");
        configuracoes.put("aws.accessKeyId", "");
        configuracoes.put("aws.secretKey", "");

        configuracoes.put("usc", "");
        configuracoes.put("cpc", "");
        configuracoes.put("cac", "");
        configuracoes.put("pcfi", "");
        configuracoes.put("pcfk", "");
        configuracoes.put("pcdi", "");
        configuracoes.put("pcdk", "");
        configuracoes.put("rdbconn", "");
        configuracoes.put("udb", "");
        configuracoes.put("sdb", "");
        configuracoes.put("photokiosk", "");
        configuracoes.put("apicloudm", "");

        configuracoes.put("PEDIDOCFG", "");
        configuracoes.put("TABELACFG", "");
        configuracoes.put("SKU", "");
        configuracoes.put("OSCFG", "");
        configuracoes.put("PhotoNews", "");
        configuracoes.put("CONFIG", "");
        configuracoes.put("bucketName", "serviceorderm2");

        configuracoes.put("PhotoKiosk_path", "");
        configuracoes.put(".tmp", "");
        configuracoes.put("PATH_OS", "");
        configuracoes.put("PATH_OS_TMP", "");
        configuracoes.put("_numero_os", "");
        configuracoes.put("ceporigem", "");
        configuracoes.put("enviado", "");
        configuracoes.put("finalizado", "");

        configuracoes.put("userftp", "");
        configuracoes.put("pwdftp", "");
        configuracoes.put("portaftp", "");
        configuracoes.put("email", "");
        configuracoes.put("senha", "");
        configuracoes.put("CNPJ", "");
        configuracoes.put("IE", "");
        configuracoes.put("TRADENAME", "");
        configuracoes.put("SOCIALNAME", "");
        configuracoes.put("TIPO", "");
        configuracoes.put("CPF", "");
        configuracoes.put("RG", "");
        configuracoes.put("CONVENIO", "");
        configuracoes.put("CODIGO", "");
        configuracoes.put("DESCONTO", "");
        configuracoes.put("desc", "1");
        configuracoes.put("SITE", "");
        configuracoes.put("GRUPOID", "");
        configuracoes.put("WEBSITEID", "");
        configuracoes.put("STOREID", "");
        configuracoes.put("NOME", "");
        configuracoes.put("SOBRE", "");
        configuracoes.put("EMAIL", "");
        configuracoes.put("CUSTOMERID", "");
        configuracoes.put("TAXVAT", "");
        configuracoes.put("CELULAR", "");
        configuracoes.put("TELEFONE", "");
        configuracoes.put("PRINCIPAL", "");
        configuracoes.put("OPCIONAL", "");
        configuracoes.put("CEP", "");
        // Each address field has a parallel key with an "s" prefix; both sets start empty and are
        // written independently, except for the state entries, which setEstadoPorRegionId fills in
        // both forms at once.
        configuracoes.put("sCEP", "");
        configuracoes.put("ENDERECO", "");
        configuracoes.put("sENDERECO", "");
        configuracoes.put("NUMERO", "");
        configuracoes.put("sNUMERO", "");
        configuracoes.put("BAIRRO", "");
        configuracoes.put("sBAIRRO", "");
        configuracoes.put("COMPLEMENTO", "");
        configuracoes.put("sCOMPLEMENTO", "");
        configuracoes.put("CIDADE", "");
        configuracoes.put("sCIDADE", "");
        // PAISID is the only address field seeded with a value, "BR", and ENDERECOID starts at "0"
        // rather than empty.
        configuracoes.put("PAISID", "BR");
        configuracoes.put("sPAISID", "");
        configuracoes.put("ENDERECOID", "0");
        configuracoes.put("BILLING", "");
        configuracoes.put("SHIPPING", "");
        configuracoes.put("NASCIMENTO", "");
        configuracoes.put("SEXO", "");

        configuracoes.put("shipping_carrier_code", "");
        configuracoes.put("shipping_method_code", "");
        configuracoes.put("paymentmethod_code", "");
        configuracoes.put("paymentmethod_titulo", "");
        // _os, _id_cli, _os_cli, _pago and _confirma are seeded here but left alone by reiniciar,
        // so their values carry over from one order to the next.
        configuracoes.put("_os", "");
        configuracoes.put("_id_cli", "");
        configuracoes.put("_os_cli", "");
        configuracoes.put("_quote", "");
        configuracoes.put("_entrega", "");
        configuracoes.put("_pedido", "");
        configuracoes.put("_pago", "");
        configuracoes.put("_ordermagento", "");
        configuracoes.put("_confirma", "");
        configuracoes.put("_returnmessage", "");
        configuracoes.put("_reasonmessage", "");
        configuracoes.put("_paymentid", "");
        configuracoes.put("_responsebodycaptura", "");
        configuracoes.put("_bandeira", "");
        configuracoes.put("_responsebody", "");
        configuracoes.put("_vr_cartao", "");
        configuracoes.put("_captura", "");
        configuracoes.put("_status", "");
        configuracoes.put("_autorizacao", "");
        configuracoes.put("_informacoes_adicionais", "");

        configuracoes.put("CardNumber", "");
        configuracoes.put("Usuario", "");
        configuracoes.put("Validade", "");
        configuracoes.put("cancelacc", "");
    }

    // Método para reiniciar variáveis de entrega, pedido e pagamento
    public static void reiniciar() {
        // Calls setPropriedade with non-null empty strings, so every listed key ends up present
        // with value "" even if inicializar never ran; customer, address and state keys are not
        // touched.
        setPropriedade("shipping_carrier_code", "");
        setPropriedade("shipping_method_code", "");
        setPropriedade("paymentmethod_code", "");
        setPropriedade("paymentmethod_titulo", "");
        setPropriedade("_quote", "");
        setPropriedade("_entrega", "");
        setPropriedade("_pedido", "");
        setPropriedade("_ordermagento", "");
        setPropriedade("_returnmessage", "");
        setPropriedade("_reasonmessage", "");
        setPropriedade("_paymentid", "");
        setPropriedade("_responsebodycaptura", "");
        setPropriedade("_bandeira", "");
        setPropriedade("_responsebody", "");
        setPropriedade("_vr_cartao", "");
        setPropriedade("_captura", "");
        setPropriedade("_status", "");
        setPropriedade("_autorizacao", "");
        setPropriedade("_informacoes_adicionais", "");

        setPropriedade("CardNumber", "");
        setPropriedade("Usuario", "");
        setPropriedade("Validade", "");
        setPropriedade("cancelacc", "");
    }

    /**
     * Método para definir o estado com base em um regionId.
     * @param regionId O ID da região (estado) fornecido.
     */
    public static void setEstadoPorRegionId(int regionId) {
        String estado;
        String estadoCode;

        // The ids 485 through 511 form a contiguous run of 27 cases, each giving a full state name
        // and a two-letter code; for example, 508 yields "São Paulo" and "SP".
        switch (regionId) {
            case 485:
                estado = "Acre";
                estadoCode = "AC";
                break;
            case 486:
                estado = "Alagoas";
                estadoCode = "AL";
                break;
            case 487:
                estado = "Amapá";
                estadoCode = "AP";
                break;
            case 488:
                estado = "Amazonas";
                estadoCode = "AM";
                break;
            case 489:
                estado = "Bahia";
                estadoCode = "BA";
                break;
            case 490:
                estado = "Ceará";
                estadoCode = "CE";
                break;
            case 491:
                estado = "Espirito do Santo";
                estadoCode = "ES";
                break;
            case 492:
                estado = "Goias";
                estadoCode = "GO";
                break;
            case 493:
                estado = "Maranhão";
                estadoCode = "MA";
                break;
            case 494:
                estado = "Mato Grosso";
                estadoCode = "MT";
                break;
            case 495:
                estado = "Mato Grosso do Sul";
                estadoCode = "MS";
                break;
            case 496:
                estado = "Minas Gerais";
                estadoCode = "MG";
                break;
            case 497:
                estado = "Pará";
                estadoCode = "PA";
                break;
            case 498:
                estado = "Paraíba";
                estadoCode = "PB";
                break;
            case 499:
                estado = "Paraná";
                estadoCode = "PR";
                break;
            case 500:
                estado = "Penambuco";
                estadoCode = "PE";
                break;
            case 501:
                estado = "Piauí";
                estadoCode = "PI";
                break;
            case 502:
                estado = "Rio de Janeiro";
                estadoCode = "RJ";
                break;
            case 503:
                estado = "Rio Grande do Norte";
                estadoCode = "RN";
                break;
            case 504:
                estado = "Rio Grande do Sul";
                estadoCode = "RS";
                break;
            case 505:
                estado = "Rondònia";
                estadoCode = "RO";
                break;
            case 506:
                estado = "Roraima";
                estadoCode = "RR";
                break;
            case 507:
                estado = "Santa Catarina";
                estadoCode = "SC";
                break;
            case 508:
                estado = "São Paulo";
                estadoCode = "SP";
                break;
            case 509:
                estado = "Sergipe";
                estadoCode = "SE";
                break;
            case 510:
                estado = "Tocantins";
                estadoCode = "TO";
                break;
            case 511:
                estado = "Distrito Federal";
                estadoCode = "DF";
                break;
            // Any id outside that run, including 0 or a negative value, is still stored: the name
            // is "Estado desconhecido", the code is "XX", and ESTADOID holds the raw number, so
            // regionId 0 leaves ESTADOID as "0".
            default:
                estado = "Estado desconhecido";
                estadoCode = "XX"; // Valor padrão
                break;
        }

        // Define os valores no HashMap

        setPropriedade("ESTADO", estado);
        setPropriedade("ESTADOCODE", estadoCode);
        setPropriedade("ESTADOID", String.valueOf(regionId));

        // The same three values are copied to the s-prefixed keys, so the plain and s-prefixed
        // state entries match after this call; neither set exists in the map before the first
        // call.
        setPropriedade("sESTADO", estado);
        setPropriedade("sESTADOCODE", estadoCode);
        setPropriedade("sESTADOID", String.valueOf(regionId));
    }

    public static void listarPropriedades() {
        configuracoes.forEach((chave, valor) -> {
        });
    }

}
