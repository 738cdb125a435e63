/*
 * Authenticates a customer against the remote store service, copies the account's documents,
 * discount, names, address and phones into the shared ConfigSessao key/value store, and then
 * fetches and applies remote settings. autenticaUser runs the input checks and login, then calls
 * processAccountData, which chains setBasicProperties and setAddressProperties. Each of these
 * steps receives and returns a status code: 0 for complete data, 1 for rejected input or failed
 * login, 2 for missing or doubtful data and 3 for bad phones. Results live only in ConfigSessao,
 * and get() runs after every login that gets past the account lookup, whatever the code.
 */
package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import weldevel.WeldeVel;
import weldevel.models.Account;
import weldevel.models.Address;
import weldevel.models.CustomAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutenticaUser {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutenticaUser.class);
    private static final String URL = "https://kiosk-store.example/photokiosk_ws/";
    /**
     * Accepts a non-empty run of letters, digits and +_.- before the first @ and at least one
     * character of anything after it, so "a@b" passes; only the overall shape is checked.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9+_.-]+@(.+)$");

    /**
     * Returns 1 when input or login fails, otherwise the status from processAccountData, raised to
     * 2 for non-staff accounts with any problem. The account is written into ConfigSessao as a
     * side effect before the code is returned.
     */
    public static int autenticaUser(String email, String senha) {
        // Blank means empty after trimming, e.g. "   "; each rejection is reported with the e-mail
        // attached before returning 1.
        if (email == null || senha == null || email.trim().isEmpty() || senha.trim().isEmpty()) {
            BugsnagManager.notify(new IllegalArgumentException("Credenciais inválidas"), report -> report.addToTab("Context", "email", email));
            return 1;
        }

        if (!EMAIL_PATTERN.matcher(email).matches()) {
            BugsnagManager.notify(new IllegalArgumentException("E-mail inválido"), report -> report.addToTab("Context", "email", email));
            return 1;
        }

        // Counts the untrimmed length, so spaces count toward the six characters; only the length
        // goes into the report, not the password itself.
        if (senha.length() < 6) {
            BugsnagManager.notify(new IllegalArgumentException("Senha muito curta"), report -> report.addToTab("Context", "passwordLength", senha.length()));
            return 1;
        }

        // Accounts on the two staff domains keep their fator20 and fator10 values; every other
        // account has both reset to 0.0 before login.
        boolean atuser = !email.contains("@staff-f.example") && !email.contains("@staff-d.example");
        if (atuser) {
            ConfigSessao.setPropriedade("fator20", "0.0");
            ConfigSessao.setPropriedade("fator10", "0.0");
        }

        WeldeVel client;
        try {
            // Login and account lookup share this client; any exception from either step is
            // reported and mapped to 1.
            client = new WeldeVel("https://kiosk-store.example");
            String token = client.loginAsClient(email, senha);
            // The service can answer a failure with an error message in place of a token, so the
            // returned text is matched against these fragments rather than relying on an
            // exception.
            if (token.contains("incorre") || token.contains("corresponde a nenhuma rota")) {
                BugsnagManager.notify(new SecurityException("Falha na autenticação"),
                        report -> report.addToTab("Context", "email", email).addToTab("Context", "token", token));
                return 1;
            }
        } catch (Exception e) {
            BugsnagManager.notify(e, report -> report.addToTab("Context", "email", email));
            return 1;
        }

        Account myAccount;
        try {
            // A null account is reported and treated like a failed login, returning 1.
            myAccount = client.getMyAccount();
            if (myAccount == null) {
                BugsnagManager.notify(new IllegalStateException("Conta não encontrada"), report -> report.addToTab("Context", "email", email));
                return 1;
            }
        } catch (Exception e) {
            BugsnagManager.notify(e, report -> report.addToTab("Context", "email", email));
            return 1;
        }

        // The password is kept in the session store only once the account has been fetched.
        ConfigSessao.setPropriedade("senha", senha);
        int conf = processAccountData(myAccount, email);
        // Logout comes after processAccountData, which works on the Account already fetched.
        client.logout();

        // For non-staff accounts any non-zero code becomes 2, so a phone result of 3 reaches the
        // caller as 2; staff accounts keep 3. get() then loads the remote settings and may end the
        // program on failure.
        if (atuser && conf > 0) {
            conf = 2;
        }

        get();
        return conf;
    }

    /**
     * Copies the custom attributes, document type and discount into the session, then passes the
     * code through setBasicProperties and setAddressProperties. A later step can overwrite an
     * earlier result, e.g. a phone 3 set to 2 afterwards by a missing neighbourhood.
     */
    private static int processAccountData(Account myAccount, String email) {
        int conf = 0;
// 1. Processar Atributos Personalizados
        List<CustomAttribute> attributes = myAccount.getCustom_attributes();
        // An account with no custom attributes returns 2 at once, so its names and address are not
        // copied at all.
        if (attributes.isEmpty()) {
            BugsnagManager.notify(new IllegalStateException("Sem atributos personalizados"), report -> report.addToTab("Context", "email", email));
            return 2;
        }

        // Validar atributos obrigatórios
        String[] requiredAttributes = {"cpf", "cnpj", "ie", "tradename", "socialname", "rg", "cadloja", "codloja", "desconto"};
        // Attribute codes outside the switch are ignored; a repeated code overwrites the earlier
        // value, so the last one wins.
        for (CustomAttribute attr : attributes) {
            String code = attr.getAttributeCode();
            String value = attr.getValue();

            if (value == null || value.trim().isEmpty()) {
                continue; // Atributos vazios não causam erro
            }

            // Mapear código do atributo para propriedade
            switch (code) {
                case "cpf":
                    ConfigSessao.setPropriedade("CPF", value);
                    break;
                case "cnpj":
                    ConfigSessao.setPropriedade("CNPJ", value);
                    break;
                case "ie":
                    ConfigSessao.setPropriedade("IE", value);
                    break;
                case "tradename":
                    ConfigSessao.setPropriedade("TRADENAME", value);
                    break;
                case "socialname":
                    ConfigSessao.setPropriedade("SOCIALNAME", value);
                    break;
                case "rg":
                    ConfigSessao.setPropriedade("RG", value);
                    break;
                case "cadloja":
                    ConfigSessao.setPropriedade("CONVENIO", value);
                    break;
                case "codloja":
                    ConfigSessao.setPropriedade("CODIGO", value);
                    break;
                case "desconto":
                    ConfigSessao.setPropriedade("DESCONTO", value);
                    break;
            }
        }

        // Validar CPF/CNPJ
        String cpf = ConfigSessao.getPropriedade("CPF", "").trim();
        // The documents are read back from the session store after the copy; an empty value skips
        // ValidadorDocumento entirely and counts as invalid.
        String cnpj = ConfigSessao.getPropriedade("CNPJ", "").trim();
        boolean validaCpf = !cpf.isEmpty() && validarCPF(cpf);
        boolean validaCnpj = !cnpj.isEmpty() && validarCNPJ(cnpj);

        // With neither document valid the code becomes 2; when both are valid the CNPJ wins,
        // giving TIPO j instead of f.
        if (!validaCpf && !validaCnpj) {
            conf = 2;
        }

        if (validaCnpj) {
            ConfigSessao.setPropriedade("TIPO", "j");
        } else if (validaCpf) {
            ConfigSessao.setPropriedade("TIPO", "f");
        }

        // Verificar campos obrigatórios (exceto CPF/CNPJ); ausências não causam erro
        for (String attr : requiredAttributes) {
            if (!"cpf".equals(attr) && !"cnpj".equals(attr)) {
                String value = ConfigSessao.getPropriedade(attr.toUpperCase(), "").trim();
                if (value.isEmpty()) {
                }
            }
        }

        // Processar Desconto
        String desc = ConfigSessao.getPropriedade("DESCONTO", "").trim();
        String desconto = desc;
        // Only whole-number percentages become a price multiplier: "15" gives 1.0 - 15/100 = 0.85,
        // stored under desc. Anything else, such as "12.5" or an empty value, stores 1, meaning no
        // discount.
        if (!desc.isEmpty() && desc.matches("[0-9]+")) {
            try {
                desc = String.valueOf(1.0 - (Double.parseDouble(desc) / 100));
                ConfigSessao.setPropriedade("desc", desc);
            } catch (NumberFormatException e) {
                BugsnagManager.notify(e, report -> report.addToTab("Context","desconto", desconto));
                ConfigSessao.setPropriedade("desc", "1");
            }
        } else {
            ConfigSessao.setPropriedade("desc", "1");
        }

// 2. Processar Propriedades Básicas
        conf = setBasicProperties(myAccount, email, conf);

// 3. Processar Endereços
        conf = setAddressProperties(myAccount, email, conf);

        return conf;
    }

    /**
     * Copies first and last name, e-mail, id and tax number, reporting and setting 2 for each one
     * that is null or blank. Group, website, store and gender are written unconditionally through
     * String.valueOf, and the birth date only when present.
     */
    private static int setBasicProperties(Account myAccount, String email, int conf) {
        String[] properties = {"NOME", "SOBRE", "EMAIL", "CUSTOMERID", "TAXVAT"};
        String[] values = {
                myAccount.getFirstname(),
                myAccount.getLastname(),
                myAccount.getEmail(),
                String.valueOf(myAccount.getId()),
                myAccount.getTaxvat()
        };

        for (int i = 0; i < properties.length; i++) {
            if (values[i] == null || values[i].trim().isEmpty()) {
                String property = properties[i];
                BugsnagManager.notify(new IllegalStateException("Propriedade ausente"), report -> report.addToTab("Context","property", property).addToTab("Context", "email", email));
                conf = 2;
            } else {
                ConfigSessao.setPropriedade(properties[i], values[i]);
                if (properties[i].equals("EMAIL")) {
                    ConfigSessao.setPropriedade(properties[i], values[i]); // Atribui o mesmo valor novamente
                }
            }
        }

        ConfigSessao.setPropriedade("GRUPOID", String.valueOf(myAccount.getGroup_id()));
        ConfigSessao.setPropriedade("WEBSITEID", String.valueOf(myAccount.getWebsite_id()));
        ConfigSessao.setPropriedade("STOREID", String.valueOf(myAccount.getStore_id()));
        ConfigSessao.setPropriedade("SEXO", String.valueOf(myAccount.getGender()));

        if (myAccount.getDob() != null) {
            ConfigSessao.setPropriedade("NASCIMENTO", myAccount.getDob());
        }

        return conf;
    }

    /**
     * Uses only the first address of the account. A null or empty list returns 2 immediately and
     * leaves every address and phone property untouched.
     */
    private static int setAddressProperties(Account myAccount, String email, int conf) {
        List<Address> addresses = myAccount.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            BugsnagManager.notify(new IllegalStateException("Sem endereços"), report -> report.addToTab("Context","email", email));
            return 2;
        }

        Address addr = addresses.get(0); // Usar o primeiro endereço

        // Validar regionId
        if (addr.getRegion_id() != null) {
            try {
                // A non-numeric region id is reported and gives 2; a null id gives 2 without any
                // report.
                int regionId = Integer.parseInt(addr.getRegion_id());
                ConfigSessao.setEstadoPorRegionId(regionId);
            } catch (NumberFormatException e) {
                BugsnagManager.notify(e, report -> report.addToTab("Context","region_id", addr.getRegion_id()));
                conf = 2;
            }
        } else {
            conf = 2;
        }

        // Validar telefones
        String telPrincipal = addr.getTelephone() != null ? addr.getTelephone() : "";
        // Null phone fields become empty strings so the validators can call contains, length and
        // substring; an empty string fails validation.
        String telOpcional = addr.getFax() != null ? addr.getFax() : "";

        // Either number failing sets 3 here; the same validators run again inside
        // handlePhoneValidation, which decides how the numbers map to CELULAR and TELEFONE.
        if (!validaPrincipal(telPrincipal) || !validaOpcional(telOpcional)) {
            conf = 3;
        }
        handlePhoneValidation(telPrincipal, telOpcional, conf);

        // Validar streets
        List<String> street = addr.getStreet();
        String logradouro = "";
        String numero = "";
        String complemento = "";
        String bairro = "";

        // Street lines are positional: street, number, then optional neighbourhood and complement.
        // Fewer than two lines gives 2 and leaves all four empty, and updateAddressProperties then
        // reports street, number and neighbourhood as missing.
        int streetSize = street != null ? street.size() : 0;
        if (streetSize >= 2) {
            logradouro = street.get(0);
            numero = street.get(1);
            if (streetSize >= 3) bairro = street.get(2);
            if (streetSize >= 4) complemento = street.get(3);
        } else {
            conf = 2;
        }

        // Validar e atualizar propriedades do endereço
        conf = updateAddressProperties(logradouro, numero, bairro, complemento, addr, myAccount, conf, email);

        return conf;
    }

    /**
     * Writes postcode, street, number, neighbourhood and city under both a plain key and a paired
     * copy, then repairs neighbourhood and complement. Any blank required value is reported and
     * gives 2.
     */
    private static int updateAddressProperties(String logradouro, String numero, String bairro, String complemento,
                                               Address addr, Account myAccount, int conf, String email) {
        String[] requiredProps = {"CEP", "ENDERECO", "NUMERO", "BAIRRO", "CIDADE"};
        String[] values = {addr.getPostcode(), logradouro, numero, bairro, addr.getCity()};
        String[] suffixProps = {"sCEP", "sENDERECO", "sNUMERO", "sBAIRRO", "sCIDADE"};

        for (int i = 0; i < requiredProps.length; i++) {
            if (values[i] == null || values[i].trim().isEmpty()) {
                String property = requiredProps[i];
                BugsnagManager.notify(new IllegalStateException("Propriedade ausente"), report -> report.addToTab("Context", "property", property).addToTab("Context", "email", email));
                conf = 2;
            } else {
                ConfigSessao.setPropriedade(requiredProps[i], values[i]);
                // Define também a propriedade com 's' inicial
                ConfigSessao.setPropriedade(suffixProps[i], values[i]);
            }
        }

        ConfigSessao.setPropriedade("COMPLEMENTO", complemento);
        ConfigSessao.setPropriedade("sCOMPLEMENTO", complemento);

        // Sem bairro: usa o complemento como bairro
        if (bairro.isEmpty() && !complemento.isEmpty()) {
            // Example: lines ["Rua A", "10", "", "Centro"] leave bairro empty, so Centro moves
            // into BAIRRO and the complement is cleared. The loop above has already reported the
            // empty bairro and set 2.
            ConfigSessao.setPropriedade("BAIRRO", complemento);
            ConfigSessao.setPropriedade("sBAIRRO", complemento);
            ConfigSessao.setPropriedade("COMPLEMENTO", "");
            ConfigSessao.setPropriedade("sCOMPLEMENTO", "");
        }

        // Validar se bairro contém números
        if (!bairro.isEmpty()) {
            // A neighbourhood containing a digit is treated as swapped with the complement: with
            // lines ["Rua A", "10", "Apto 3", "Centro"], BAIRRO becomes Centro, COMPLEMENTO
            // becomes Apto 3 and the code becomes 2.
            boolean hasDigit = bairro.chars().anyMatch(Character::isDigit);
            if (hasDigit) {
                ConfigSessao.setPropriedade("BAIRRO", complemento);
                ConfigSessao.setPropriedade("sBAIRRO", complemento);
                ConfigSessao.setPropriedade("COMPLEMENTO", bairro);
                ConfigSessao.setPropriedade("sCOMPLEMENTO", bairro);
                conf = 2;
            }
        }

        // Outras propriedades
        String paisID = addr.getCountry_id();
        // A null country defaults to BR for both keys.
        ConfigSessao.setPropriedade("PAISID", paisID != null ? paisID : "BR");
        ConfigSessao.setPropriedade("sPAISID", paisID != null ? paisID : "BR");

        long addressId = addr.getId();
        // Ids of zero or below are stored as 0.
        ConfigSessao.setPropriedade("ENDERECOID", String.valueOf(addressId > 0 ? addressId : 0));

        if (addr.getCompany() != null) {
            ConfigSessao.setPropriedade("PROFISSAO", addr.getCompany());
        }

        ConfigSessao.setPropriedade("BILLING", myAccount.getDefault_billing());
        ConfigSessao.setPropriedade("SHIPPING", myAccount.getDefault_shipping());

        return conf;
    }

    /**
     * Both validators run again here, so PRINCIPAL and OPCIONAL hold the raw numbers again before
     * adjustPhonesBasedOnLength reads them back.
     */
    private static void handlePhoneValidation(String telPrincipal, String telOpcional, int conf) {
        boolean validaPrincipal = validaPrincipal(telPrincipal);
        boolean validaOpcional = validaOpcional(telOpcional);

        // With neither number valid, no CELULAR or TELEFONE is written; only the raw PRINCIPAL and
        // OPCIONAL left by the validators remain.
        if (!validaPrincipal && !validaOpcional) {
            conf = 3;
        } else if (!validaPrincipal && validaOpcional) {
            // When only the optional number is valid, the arguments are swapped so it becomes
            // PRINCIPAL and the invalid main number becomes OPCIONAL.
            adjustPhones(telOpcional, telPrincipal, 15, "OPCIONAL", "PRINCIPAL");
            conf = 3;
        } else if (validaPrincipal && validaOpcional) {
            adjustPhonesBasedOnLength(telPrincipal, telOpcional);
        } else if (validaPrincipal && !validaOpcional) {
            // Only the main number is valid: it goes to CELULAR when it has 15 characters,
            // otherwise to TELEFONE.
            adjustPhones(telPrincipal, telOpcional, 15, "CELULAR", "TELEFONE");
        }
    }

    /**
     * Puts the first number into CELULAR when its length equals length (15 in every call here,
     * e.g. (11) 91234-5678) and into TELEFONE otherwise, with the second number taking the other
     * slot; both are then stored as PRINCIPAL and OPCIONAL in argument order.
     */
    private static void adjustPhones(String principal, String opcional, int length, String prop1, String prop2) {
        if (principal.length() == length) {
            ConfigSessao.setPropriedade("CELULAR", principal);
            ConfigSessao.setPropriedade("TELEFONE", opcional);
        } else {
            ConfigSessao.setPropriedade("TELEFONE", principal);
            ConfigSessao.setPropriedade("CELULAR", opcional);
        }
        ConfigSessao.setPropriedade("PRINCIPAL", principal);
        ConfigSessao.setPropriedade("OPCIONAL", opcional);
    }

    /**
     * Both numbers are valid and the 15-character one is taken as the mobile, judged from the
     * lengths the validators just stored. With (11) 91234-5678 then (11) 3123-4567 the main stays
     * mobile; in reverse order the two are swapped so PRINCIPAL holds the mobile. Equal lengths
     * write neither CELULAR nor TELEFONE.
     */
    private static void adjustPhonesBasedOnLength(String telPrincipal, String telOpcional) {
        if (ConfigSessao.getPropriedade("PRINCIPAL").length() == 15 && ConfigSessao.getPropriedade("OPCIONAL").length() == 14) {
            ConfigSessao.setPropriedade("CELULAR", telPrincipal);
            ConfigSessao.setPropriedade("TELEFONE", telOpcional);
        } else if (ConfigSessao.getPropriedade("PRINCIPAL").length() == 14 && ConfigSessao.getPropriedade("OPCIONAL").length() == 15) {
            ConfigSessao.setPropriedade("CELULAR", telOpcional);
            ConfigSessao.setPropriedade("TELEFONE", telPrincipal);
            ConfigSessao.setPropriedade("PRINCIPAL", telOpcional);
            ConfigSessao.setPropriedade("OPCIONAL", telPrincipal);
        }
    }

    /**
     * Prepares a writable working folder per OS, stores it as AppTmp, downloads two files into it,
     * uses the second as an RSA public key to decrypt the first through
     * MainPhoto.do_RSADecryption, and writes the resulting pairs into ConfigSessao before deleting
     * both files. Every failure goes to exibirErro, which ends the program.
     */
    public static void get() {
        String tmpDir = null;
        try {
            // The os property must already be Win, Linux or Mac; a null value makes the String
            // switch throw NullPointerException, which reaches the generic catch below.
            String os = ConfigSessao.getPropriedade("os");
            switch (os) {
                case "Win":
                    tmpDir = System.getenv("LOCALAPPDATA");
                    if (tmpDir == null || tmpDir.isEmpty()) {
                        throw new IllegalStateException("Variável LOCALAPPDATA não definida.");
                    }
                    tmpDir = tmpDir + "\\PhotoKiosk-4\\";
                    File tmpTest = new File(tmpDir);
                    if (!tmpTest.exists() && !tmpTest.mkdirs()) {
                        throw new IOException("Falha ao criar diretório: " + tmpDir);
                    }
                    if (!tmpTest.canWrite()) {
                        throw new SecurityException("Diretório não gravável: " + tmpDir);
                    }
                    break;
                case "Linux":
                    tmpDir = "/tmp/PhotoKiosk-4/";
                    tmpTest = new File(tmpDir);
                    if (!tmpTest.exists() && !tmpTest.mkdirs()) {
                        throw new IOException("Falha ao criar diretório: " + tmpDir);
                    }
                    if (!tmpTest.canWrite()) {
                        throw new SecurityException("Diretório /tmp/PhotoKiosk-4 não gravável");
                    }
                    break;
                case "Mac":
                    tmpDir = System.getenv("HOME") + "/PhotoKiosk-4/";
                    tmpTest = new File(tmpDir);
                    if (!tmpTest.exists() && !tmpTest.mkdirs()) {
                        throw new IOException("Falha ao criar diretório: " + tmpDir);
                    }
                    if (!tmpTest.canWrite()) {
                        throw new SecurityException("Diretório ~/PhotoKiosk-4 não gravável");
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Sistema operacional não suportado: " + os);
            }

            // Define o caminho temporário
            ConfigSessao.setPropriedade("AppTmp", tmpDir);

            // Especifica o nome dos arquivos a serem baixados
            String fileOri1 = "Teste4"; // Nome do arquivo de origem no servidor
            String destino1 = tmpDir + fileOri1;  // Nome do arquivo de destino no diretório local
            String fileOri2 = "Photo4";
            String destino2 = tmpDir + fileOri2;

            // Chama o método downLoadHttp para baixar o arquivo
            if (!DownLoad.downLoadHttp(fileOri1, destino1, "https://kiosk-store.example/photokiosk_ws/Resource/") ||
                    !DownLoad.downLoadHttp(fileOri2, destino2, "https://kiosk-store.example/photokiosk_ws/Resource/")) {
                // The || stops at the first failed download, so the second file is not fetched
                // when the first one fails.
                throw new IOException("Falha ao baixar um ou mais arquivos: " + destino1 + ", " + destino2);
            }
            try (FileInputStream fis1 = new FileInputStream(destino1);
                 FileInputStream fis2 = new FileInputStream(destino2)) {
                // Ler os arquivos baixados
                byte[] data = fis1.readAllBytes();
                byte[] publicKeyBytes = fis2.readAllBytes();

                // Decodificar a chave pública
                KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
                // The second file must hold the key in X.509 SubjectPublicKeyInfo encoding;
                // anything else raises InvalidKeySpecException.
                EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                PublicKey publicKey = publicKeyFactory.generatePublic(publicKeySpec);

                // Descriptografa o conteúdo do primeiro arquivo com a chave pública
                String decryptedText = MainPhoto.do_RSADecryption(data, publicKey);

                // Processa o texto descriptografado
                String[] s = decryptedText.split(";");
                // The decrypted text is a list of key:value entries separated by semicolons, e.g.
                // "a:1;b:2" stores a=1 and b=2 after trimming.
                for (String item : s) {
                    String[] p = item.split(":");
                    if (p.length == 2) { // Certifica-se de que o par chave-valor é válido
                        String key = p[0].trim();
                        String value = p[1].trim();
                        try {
                            ConfigSessao.setPropriedade(key, value);
                        } catch (Exception e) {
                            BugsnagManager.notify( e);
                        }
                    }
                }
            }

            // Excluir os arquivos baixados após o processamento
            File file1 = new File(destino1);
            File file2 = new File(destino2);

            // Deletion runs only when everything above succeeded; a failed delete is reported
            // without stopping the method.
            if (file1.exists() && !file1.delete()) {
                BugsnagManager.notify("Falha ao deletar arquivo: 1 - " + file1.getAbsolutePath());
            }
            if (file2.exists() && !file2.delete()) {
                BugsnagManager.notify("Falha ao deletar arquivo: 2 - " + file2.getAbsolutePath());

            }

        } catch (SecurityException | IOException | IllegalStateException | UnsupportedOperationException e) {
            // exibirErro calls System.exit, so each catch branch ends the program once the dialog
            // is closed.
            exibirErro(e.getMessage());
            BugsnagManager.notify( e);
        } catch (
                NoSuchAlgorithmException | InvalidKeySpecException e) {
            exibirErro("Erro na descriptografia RSA: " + e.getMessage());
            BugsnagManager.notify( e);

        } catch (Exception e) {
            exibirErro("Erro inesperado: " + e.getMessage());
            BugsnagManager.notify( e);
        }
    }


    /**
     * Sends the detail message to the error reporter but shows the user only a fixed restart
     * notice, then exits with status 0.
     */
    private static void exibirErro(String mensagem) {
        String errorMsg = "Ocorreu um erro inesperado e o PhotoKiosk precisará ser fechado.\n" +
                "Por favor, reinicie o programa e tente novamente.\n" +
                "Se o problema persistir, entre em contato pelo WhatsApp: (00) 90000-0000.";
        BugsnagManager.notify(mensagem);

        JOptionPane.showMessageDialog(null, errorMsg);
        System.exit(0); // Fecha o programa
    }

    /**
     * Accepts numbers shaped like (11) 3123-4567 (14 characters) or (11) 91234-5678 (15
     * characters); substring(1, 3) is the area code and substring(5, 6) the first digit after it.
     * The input is stored as PRINCIPAL whatever the result.
     */
    static boolean validaPrincipal(String principal) {
        boolean retorna = true;
        // Rejects text containing none of the three separators, which includes the empty string.
        if (!principal.contains("(") && !principal.contains(")") && !principal.contains("-") && retorna) {
            retorna = false;
        } else if (principal.length() < 14 && retorna) {
            retorna = false;
        } else if (principal.length() == 14 && (
                principal.substring(1, 3).equals("  ") ||
                        principal.substring(1, 3).equals("00") ||
                        principal.substring(1, 3).equals("99") && retorna)) {
            // Area codes that are blank, 00 or 99 are rejected for both lengths.
            retorna = false;
        } else if (principal.length() == 15 && (
                principal.substring(1, 3).equals("  ") ||
                        principal.substring(1, 3).equals("00") ||
                        principal.substring(1, 3).equals("99") && retorna)) {
            retorna = false;
        } else if (principal.length() == 14 && principal.substring(5, 6).equals("9") && retorna) {
            // A 14-character number may not start with 9 and a 15-character one must, so (11)
            // 91234-567 fails and (11) 31234-5678 fails.
            retorna = false;
        } else if (principal.length() == 15 && !principal.substring(5, 6).equals("9") && retorna) {
            retorna = false;
        }
        ConfigSessao.setPropriedade("PRINCIPAL", principal);
        return retorna;
    }

    /**
     * Same rules as validaPrincipal, applied to the optional number and stored as OPCIONAL.
     */
    static boolean validaOpcional(String opcional) {
        boolean retorna = true;
        if (!opcional.contains("(") && !opcional.contains(")") && !opcional.contains("-") && retorna) {
            retorna = false;
        } else if (opcional.length() < 14 && retorna) {
            retorna = false;
        } else if (opcional.length() == 14 && (
                opcional.substring(1, 3).equals("  ") ||
                        opcional.substring(1, 3).equals("00") ||
                        opcional.substring(1, 3).equals("99") && retorna)) {
            retorna = false;
        } else if (opcional.length() == 15 && (
                opcional.substring(1, 3).equals("  ") ||
                        opcional.substring(1, 3).equals("00") ||
                        opcional.substring(1, 3).equals("99") && retorna)) {
            retorna = false;
        } else if (opcional.length() == 14 && opcional.substring(5, 6).equals("9") && retorna) {
            retorna = false;
        } else if (opcional.length() == 15 && !opcional.substring(5, 6).equals("9") && retorna) {
            retorna = false;
        }
        ConfigSessao.setPropriedade("OPCIONAL", opcional);
        return retorna;
    }

    /**
     * Validações
     *
     * @param cpf String
     * @return boolean - Se o CPF é validado
     */

    private static boolean validarCPF(String cpf) {
        // Reached only with a non-empty, trimmed value from processAccountData.
        return br.com.norlavik.util.ValidadorDocumento.validarCPF(cpf);
    }

    /**
     * Validações
     *
     * @param cnpj String
     * @return boolean - Se o CNPJ é validado
     */

    private static boolean validarCNPJ(String cnpj) {
        // Reached only with a non-empty, trimmed value from processAccountData.
        return br.com.norlavik.util.ValidadorDocumento.validarCNPJ(cnpj);
    }
}
