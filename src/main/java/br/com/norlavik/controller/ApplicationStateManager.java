package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.mainApps.PhotoNews;
import br.com.norlavik.model.ConfigSessao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationStateManager
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationStateManager.class.getName());
    private final MainPhoto mainPhoto;
    private final RecoveryHandler recoveryHandler;
    private boolean allowRecovery = true;

    // Constantes para valores mínimos de validação
    private static final int MIN_PEDIDO_SIZE = 95; // bytes mínimos do arquivo do pedido
    private static final int MIN_AVISO_SIZE = 5;   // bytes mínimos do Aviso.html

    public ApplicationStateManager(MainPhoto mainPhoto, RecoveryHandler recoveryHandler)
    {
        this.mainPhoto = mainPhoto;
        this.recoveryHandler = recoveryHandler;
    }

    /**
     * Ponto de entrada central para a inicialização do estado da aplicação.
     */
    public void initialize()
    {
        try
        {
            // The UI is reset before recovery, so recovery handlers can disable buttons
            // afterwards.
            initializeUI();
            boolean recovered = recoverState();
            displayNotifications(recovered);


        } catch (Exception e)
        {
           
            BugsnagManager.notify(e);
        }
    }

    /**
     * Inicializa os componentes da UI em um estado padrão conhecido.
     */
    public void initializeUI()
    {
      
        mainPhoto.setlabel4(true);
        mainPhoto.btRevelacao.setEnabled(true);
        mainPhoto.btImpressao.setEnabled(true);
        mainPhoto.btFineArt.setEnabled(true);
        mainPhoto.btFotoProduto.setEnabled(true);
        mainPhoto.btEncadernacao.setEnabled(true);
        mainPhoto.btImporta.setEnabled(true);
        mainPhoto.btAlbumBox.setEnabled(true);

    }

    /**
     * Orquestra a recuperação de um estado anterior, se houver.
     *
     * @return {@code true} se um estado foi recuperado, {@code false} caso
     * contrário.
     */
    public boolean recoverState()
    {
        if (allowRecovery == false)
        {
            return false; // Recovery is disabled
        }
        
        String osPath = ConfigSessao.getPropriedade("PEDIDOCFG");
        if (osPath == null) {
            String errorMsg = "PEDIDOCFG não configurado";
            
            BugsnagManager.notify(new IllegalStateException(errorMsg));
            return false;
        }
        File pedido = new File(osPath);
        String confirma = ConfigSessao.getPropriedade("_confirma", "");
        
        try
        {
            // Primeiro verifica se o envio foi confirmado ("e" ou "w")
            if ((confirma.equals("e") || confirma.equals("w")) && pedido.exists() && pedido.length() > MIN_PEDIDO_SIZE)
            {
               
                recoveryHandler.recuperaEnvio();
                return true;
            }
            
            // Depois verifica se há uma seleção salva
            if (pedido.exists() && pedido.length() > MIN_PEDIDO_SIZE)
            {
               
                recoveryHandler.recuperaSelecao();
                return true;
            }
            
            // Por último verifica se o arquivo é pequeno (pedido vazio ou muito pequeno)
            if (pedido.exists() && pedido.length() <= MIN_PEDIDO_SIZE)
            {
                mainPhoto.delearquivos();
                // Local files are deleted before server data is cancelled, so a failure on the
                // server side leaves nothing local to retry from.
                cancelServerData();
                return false;
            }
            
            // Nenhum estado válido encontrado
            return false;

        } catch (Exception e)
        {
          
            BugsnagManager.notify(e);
            return false;
        }
    }

    /**
     * Desabilita temporariamente o sistema de recovery
     */
    public void disableRecovery()
    {
        allowRecovery = false;
      
    }

    /**
     * Reabilita o sistema de recovery
     */
    public void enableRecovery()
    {
        allowRecovery = true;
      
    }

    private void cancelServerData()
    {
        try
        {
            String email = ConfigSessao.getPropriedade("email");
            // Email addresses in the company domain clear the order on the server. All others
            // clear the stored S3 objects.
            if (email != null && email.contains("pcf.com"))
            {
                CancelaPedido cp = new CancelaPedido();
                cp.limpaServidor();
            } else
            {
                CancelaObjS3 cp = new CancelaObjS3();
                cp.limpaServidor(null);
            }

        } catch (Exception e)
        {
            String errorMsg = "Erro ao cancelar dados no servidor: " + e.getMessage();
           
            BugsnagManager.notify(errorMsg + "  " + e.getMessage());
        }

    }

    /**
     * Exibe as notificações da interface ao usuário, como novidades e avisos.
     *
     * @param recovered true se uma sessão anterior foi recuperada, para evitar
     * exibir novidades por cima da mensagem de recuperação.
     */
    public void displayNotifications(boolean recovered)
    {

        displayPhotoNews(recovered);
        displayAviso();
    }

    /**
     * Exibe a janela de novidades se a imagem PhotoNews.jpg for válida.
     *
     * @param recovered true se uma sessão foi recuperada.
     */
    private void displayPhotoNews(boolean recovered)
    {
        String filesep = ConfigSessao.getPropriedade("filesep", File.separator);
        String photoNewsPath = ConfigSessao.getPropriedade("pv.user.home") + "Resource" + filesep + "PhotoNews.jpg";
        Icon icon;
        icon = new ImageIcon(photoNewsPath);

        // A missing image gives width -1, so pnw is 9 and no news window is shown. Only images
        // wider than 90 px are displayed.
        int pnw = icon.getIconWidth() + 10;
        int pnh = icon.getIconHeight() + 15;

        // News is not shown over a recovered session.
        if (pnw > 100 && !recovered)
        {
            PhotoNews pn = new PhotoNews(mainPhoto, false, pnw, pnh);
            pn.setTitle("Novidades");
            pn.setImagem(icon);
            pn.setVisible(true);
        }
    }

    /**
     * Lê o arquivo Aviso.html e exibe seu conteúdo na interface.
     */
    private void displayAviso()
    {
        String filesep = ConfigSessao.getPropriedade("filesep", File.separator);
        File avisoFile = new File(ConfigSessao.getPropriedade("pv.user.home") + "Resource" + filesep + "Aviso.html");
        // Files of 5 bytes or less are ignored, and the label keeps its previous text.
        if (avisoFile.exists() && avisoFile.length() > MIN_AVISO_SIZE)
        {
            try (FileReader arq = new FileReader(avisoFile); BufferedReader lerArq = new BufferedReader(arq))
            {
                StringBuilder aviso = new StringBuilder("<html><font size='5' color='white'>");
                String linha = lerArq.readLine();
                // Each line is followed by "<br>". Line breaks are kept this way because the label
                // renders HTML.
                if (linha != null)
                {
                    aviso.append(linha).append("<br>");
                }
                while ((linha = lerArq.readLine()) != null)
                {
                    aviso.append(linha).append("<br>");
                }
                aviso.append("</font></html>");
                mainPhoto.jLabel7.setText(aviso.toString());
                
               
            } catch (IOException e)
            {
                String errorMsg = "Erro ao ler Aviso.html: " + e.getMessage();
                              
                BugsnagManager.notify(errorMsg + "  " + e.getMessage());
            }
        }
    }

}
