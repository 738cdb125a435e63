package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Utilitário para baixar arquivos via HTTP.
 * Baixa arquivos de URLs HTTP e os grava no sistema de arquivos local.
 */
public class HttpDownloadUtility {

   /**
    * Tamanho do buffer utilizado para ler/escrever dados durante o download.
    */
   private static final int BUFFER_SIZE = 8192;

   /**
    * Shared static state: concurrent downloads overwrite each other's code, so error messages may
    * report another request's code.
    */
   static int responseCode;

   /**
    * Realiza o download do arquivo da URL especificada e o salva no caminho especificado.
    *
    * @param fileURL A URL do arquivo a ser baixado.
    * @param savePath O caminho local onde o arquivo será salvo.
    * @param len O tamanho atual do arquivo local.
    * @throws IllegalArgumentException Se a URL estiver em um formato inválido.
    */
   public static void downloadFile(String fileURL, String savePath, long len) {
      try {
         URI uri = new URI(fileURL);  // Cria um objeto URI a partir da URL
         URL url = uri.toURL();       // Cria um objeto URL a partir do URI

         HttpURLConnection httpConn = (HttpURLConnection) url.openConnection(); // Abre a conexão HTTP

         try {
            responseCode = httpConn.getResponseCode(); // Verifica o código de resposta HTTP

            if (responseCode == HttpURLConnection.HTTP_OK) {
               // -1 when the server sends no length, which never equals a local length, so such
               // files are always downloaded.
               int contentLength = httpConn.getContentLength(); // Obtém o tamanho do arquivo

               // Baixa se o tamanho difere do arquivo local ou se o caminho de destino contém certos termos
               if (len != contentLength || savePath.contains("novidade") ||
                     savePath.contains("tabela") || savePath.contains("Photo") ||
                     savePath.contains("sku") || savePath.contains("Teste") ||
                     savePath.contains("price") || savePath.contains("id") ||
                     savePath.contains("indice") || savePath.contains("Aviso") ||
                     savePath.contains("pix")) {

                  // The output stream truncates the existing file before reading; a failure
                  // midway deletes the partial file.
                  try (InputStream inputStream = httpConn.getInputStream();
                        FileOutputStream outputStream = new FileOutputStream(savePath)) {

                     int bytesRead = -1;
                     byte[] buffer = new byte[BUFFER_SIZE];

                     // Lê os dados da conexão e escreve no arquivo local
                     while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                     }
                  } catch (FileNotFoundException ex) {
                     // Captura exceção caso o arquivo não seja encontrado
                     BugsnagManager.notify("54 No file to download. Server replied HTTP code: " + responseCode + "  " + fileURL);
                  } catch (IOException ex) {
                     new File(savePath).delete();
                     throw ex;
                  }
               }
            }
         } finally {
            // Garante que a conexão seja fechada após o download ou em caso de erro
            httpConn.disconnect();
         }
      } catch (URISyntaxException ex) {
         // Tratamento de erro relacionado a um URI inválido
         throw new IllegalArgumentException("Invalid URL format: " + fileURL, ex);
      } catch (IOException ex) {
         // Tratamento de erro relacionado a I/O (entrada/saída)
         BugsnagManager.notify("64 No file to download. Server replied HTTP code: " + responseCode + "  " + fileURL);
      }
   }
}
