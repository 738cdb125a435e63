/*
 * Opens a web page in a browser, choosing it from a site flag and a one-letter page code. site "1"
 * selects the first store's set of pages and any other value the second store's; an unknown page
 * code keeps the default page. The os property from ConfigSessao decides how the browser is
 * launched. Launch failures and unsupported systems are reported to Bugsnag instead of thrown.
 */
package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import com.bugsnag.Severity;

import java.io.IOException;

public class AbrePagina {

    public void abrePagina(String site, String pagina) {
        String tempUrl = "https://segunda-loja.example/revelacao.html/"; // Default URL
        var os = ConfigSessao.getPropriedade("os");
        // In both branches, codes c and d map to the same page, and m points to the same external
        // help page.
        if (site.equals("1")) {
            switch (pagina) {
                case "f":
                    tempUrl = "https://primeira-loja.example/customer/account/login/";
                    break;
                case "c":
                    tempUrl = "https://primeira-loja.example/revelacao.html/";
                    break;
                case "w":
                    tempUrl = "https://primeira-loja.example/resolucao-vs-impressao";
                    break;
                case "d":
                    tempUrl = "https://primeira-loja.example/revelacao.html/";
                    break;
                case "p":
                    tempUrl = "https://primeira-loja.example/redirect-photokiosk";
                    break;
                case "r":
                    tempUrl = "https://primeira-loja.example/customer/account/forgotpassword/";
                    break;
                case "m":
                    tempUrl = "https://canaltech.com.br/desktop/como-alterar-a-resolucao-do-monitor";
                    break;
            }
        } else {
            switch (pagina) {
                case "f":
                    tempUrl = "https://segunda-loja.example/customer/account/login/";
                    break;
                case "c":
                    tempUrl = "https://segunda-loja.example/revelacao.html/";
                    break;
                case "w":
                    tempUrl = "https://segunda-loja.example/resolucao-vs-impressao";
                    break;
                case "d":
                    tempUrl = "https://segunda-loja.example/revelacao.html/";
                    break;
                case "p":
                    tempUrl = "https://segunda-loja.example/redirect-photokiosk";
                    break;
                case "r":
                    tempUrl = "https://segunda-loja.example/customer/account/forgotpassword/";
                    break;
                case "m":
                    tempUrl = "https://canaltech.com.br/desktop/como-alterar-a-resolucao-do-monitor";
                    break;
            }
        }
        // Copied into a final variable so the Bugsnag lambdas below can capture it.
        final String url = tempUrl;
        try {
            switch (os) {
                case "Win" -> {
                    // start runs through cmd.exe; pb.start returns at once and the launched
                    // process is not waited on.
                    var pb = new ProcessBuilder("cmd.exe", "/c", "start", url);
                    pb.start();
                }
                case "Mac" -> {
                    var pb = new ProcessBuilder("open", url);
                    pb.start();
                }
                case "Linux" -> {
                    // Builds one shell command joined with ||, so each browser runs only if the
                    // previous one exits with failure, e.g. epiphany "url" || firefox "url" || and
                    // so on.
                    String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror", "netscape", "opera", "links", "lynx"};
                    var cmd = new StringBuilder();
                    for (int i = 0; i < browsers.length; i++) {
                        cmd.append(i == 0 ? "" : " || ").append(browsers[i]).append(" \"").append(url).append("\"");
                    }
                    var pb = new ProcessBuilder("sh", "-c", cmd.toString());
                    pb.start();
                }
                // Any other os value opens nothing and is reported as a warning with the URL, site
                // and page attached.
                default ->
                    BugsnagManager.notify(new UnsupportedOperationException("Unsupported OS: " + os), report -> {
                        report.setSeverity(Severity.WARNING);
                        report.addToTab("Context", "URL", url);
                        report.addToTab("Context", "Site", site);
                        report.addToTab("Context", "Page", pagina);
                    });
            }
        } catch (IOException e) {
            BugsnagManager.notify(e, report -> {
                report.setSeverity(Severity.ERROR);
                report.addToTab("Context", "URL", url);
                report.addToTab("Context", "OS", os);
                report.addToTab("Context", "Site", site);
                report.addToTab("Context", "Page", pagina);
            });
        }
    }

}
