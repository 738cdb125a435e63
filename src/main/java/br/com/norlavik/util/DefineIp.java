/*
 * Picks one of two server addresses for a user. It first matches the email against two
 * account-name patterns and, if neither matches, checks the home directory path. An email match
 * wins over the home directory, and when nothing matches the first address is returned.
 */
package br.com.norlavik.util;

import br.com.norlavik.model.ConfigSessao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefineIp {

    public static String defineIp(String email) {
        var home = ConfigSessao.getPropriedade("user.home");
        // find looks for the pattern anywhere in the string, so text before pcf0 still matches.
        Pattern pattern = Pattern.compile("pcf0.*?@loja\\.example");
        Matcher matcher = pattern.matcher(email);
        if (matcher.find()) {
            return "192.168.1.2";
        } else {
            Pattern pattern1 = Pattern.compile("photo0.*?@loja\\.example");
            matcher = pattern1.matcher(email);
            if (matcher.find()) {
                return "192.168.253.2";
            } else {
                if (home.contains("/home/atende0")) {
                    return "192.168.1.2";
                } else if (home.contains("/home/photo0")) {
                    return "192.168.253.2";
                } else if (home.contains("/home/pcf0")) {
                    return "192.168.1.2";
                } else if (home.contains("/home/pcd0")) {
                    return "192.168.253.2";
                }
            }
        }
        return "192.168.1.2";
    }

}
