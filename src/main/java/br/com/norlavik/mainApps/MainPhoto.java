/*
 * Main kiosk window: a four-step toolbar, a split pane whose right side shows either up to ten
 * folder tabs of selection thumbnails or the panel of files being sent, and a status bar. The
 * constructor builds components, creates helper managers, stops early when another instance holds
 * the lock, and otherwise runs Config to start updates, cleanup and background order creation.
 * Order data lives in property files named by ConfigSessao keys, and the single Propertie object
 * reads whichever file setFilename named last. Sending starts an FTP or S3 uploader; four
 * completion flags then trigger finalizarOS, and Quit ends the process, optionally wiping order
 * data.
 */
package br.com.norlavik.mainApps;

import br.com.norlavik.beans.PainelConfigAlmofada;
import br.com.norlavik.beans.PainelConfigCalendario;
import br.com.norlavik.beans.PainelConfigCamisa;
import br.com.norlavik.beans.PainelConfigCaneca;
import br.com.norlavik.beans.PainelConfigEncad;
import br.com.norlavik.beans.PainelConfigFineArt;
import br.com.norlavik.beans.PainelConfigFotoDocumento;
import br.com.norlavik.beans.PainelConfigGrandesFormatos;
import br.com.norlavik.beans.PainelConfigInstax;
import br.com.norlavik.beans.PainelConfigMousePad;
import br.com.norlavik.beans.PainelConfigPolaloid;
import br.com.norlavik.beans.PainelConfigPolaroidLegenda;
import br.com.norlavik.beans.PainelConfigQuebraCabeca;
import br.com.norlavik.beans.PainelSelecionaFotoProduto;
import br.com.norlavik.controller.ApplicationInstanceManager;
import br.com.norlavik.controller.ApplicationStateManager;
import br.com.norlavik.controller.CancelaObjS3;
import br.com.norlavik.controller.CancelaPedido;
import br.com.norlavik.controller.ProductPersonalizationVerifier;
import br.com.norlavik.controller.RecoveryHandler;
import br.com.norlavik.controller.StatusPedidoHttp;
import br.com.norlavik.controller.TabCreator;
import br.com.norlavik.controller.ThumbSelecaoController;
import br.com.norlavik.controller.UpManagerFTP;
import br.com.norlavik.controller.UpManagerS3;
import br.com.norlavik.controller.UpdateManager;
import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.ListaHashMap;
import br.com.norlavik.util.AbrePagina;
import br.com.norlavik.util.ImageFilter;
import br.com.norlavik.util.ImageReader;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.util.Reiniciar;
import br.com.norlavik.util.Utils;
import br.com.norlavik.view.PainelThumbsPedido;
import br.com.norlavik.view.PainelThumbsSelecao;
import br.com.norlavik.view.QrcodePixView;
import br.com.norlavik.view.StatusBarPanel;
import br.com.norlavik.view.ThumbPedido;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Top-level window and hub of shared state: helper objects such as RecoveryHandler, TabCreator and
 * the uploaders receive this instance, and several fields are package-visible or public so they
 * can read and change buttons, panels and flags directly.
 */
public class MainPhoto extends JFrame {

    /**
     * Fields marked transient below are skipped if the frame is ever serialized; the Swing
     * components themselves are not marked.
     */
    private static final long serialVersionUID = 1L;
    /**
     * SLF4J logger for this class; the handlers in this window report failures through
     * BugsnagManager.notify.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MainPhoto.class);

    // Nomes de chaves de propriedade
    private static final String PATH_OS_KEY = "PATH_OS";
    /**
     * Session key whose value is the path of the order file; each line of that file describes one
     * selected image, mostraPedido parses it, and many handlers judge its byte length to decide
     * whether anything is selected.
     */
    private static final String PEDIDO_CFG_KEY = "PEDIDOCFG";

    // Painéis
    PainelSelecionaFotoProduto fotoProdutoPanel;
    /**
     * Panel listing the files of the order being sent; null until mostraPedido first builds it,
     * then replaced by a new instance on every later call. The atualizarUI methods write to it
     * directly, so they may only run after a send has started.
     */
    public PainelThumbsPedido painelThumbPedido;
    /**
     * One selection panel per folder tab, indexed by tab position and sized to MAX_PAINEIS in
     * initComponents. Code here indexes it with painelID or with tab indexes, so the array slot
     * and the tab position must always refer to the same folder.
     */
    PainelThumbsSelecao[] painelThumbSelecao;

    /**
     * Holds the jTabbedPane and the painelThumbSelecao array object passed at construction;
     * criarNovoPedido therefore nulls the array slots in place and calls resetForNewOrder instead
     * of allocating a new array.
     */
    private transient TabCreator tabCreator;

    /**
     * Update flag received by the constructor; Config hands it to UpdateManager.performUpdate, and
     * a true result from that call ends Config before the window is sized or an order is created.
     */
    boolean atualize;

    /**
     * Text shown by the exit worker when S3 cleanup throws; mostrarMensagemComTimerEFechar turns
     * its newlines into HTML line breaks and then quits the application after the timeout.
     */
    private static final String ERROR_MESSAGE = """
            Erro ao cancelar pedido.statusBarPanel
            Contate nosso suporte por:
                E-mail: suporte@loja-alfa.example
                WhatsApp: (00) 90000-0001
            """;

    /**
     * Construtor principal da aplicação
     *
     * @param email Endereço de email
     * @param atualizacao Indicador de atualização
     */
    public MainPhoto(String email, boolean atualizacao) {
        // Components must exist first: the managers created next receive this window, and
        // TabCreator receives the jTabbedPane and painelThumbSelecao objects built inside
        // initComponents.
        initComponents();

        // Inicializar componentes core do aplicativo
        recoveryHandler = new RecoveryHandler(this);
        // Created after the recovery handler because it is given that handler as a collaborator.
        stateManager = new ApplicationStateManager(this, recoveryHandler);
        atualize = atualizacao;
        // Its checkSingleInstance result decides whether the constructor continues;
        // formWindowClosing later calls releaseLock on the same object.
        instanceManager = new ApplicationInstanceManager();
        folderTabManager = new FolderTabManager(this);
        cacheCleaner = new CacheCleaner();
        // Created before the early return so that every final field is assigned on every
        // constructor path, which Java requires for the single-instance exit below to compile.
        properties = new Propertie();

        // Verificar instância única - retornar logo se temos uma instância existente
        if (!instanceManager.checkSingleInstance()) {
            return;
        }

        // Inicializar componentes de UI
        tabCreator = new TabCreator(this, jTabbedPane, painelThumbSelecao);
        prodPersVerifier = new ProductPersonalizationVerifier(this);

        // Configurar UI e realizar tarefas de configuração
        configureUI();
        Config();

        // Verificar configuração de memória
        ImageReader ir = new ImageReader();
        ir.checkHeapSize();
    }

    /**
     * Configura componentes da interface do usuário
     */
    private void configureUI() {
        // The product panel is built once here; btFotoProdutoActionPerformed places it on the
        // split pane's left side and retornaPedido removes it again.
        fotoProdutoPanel = new PainelSelecionaFotoProduto(this);
        setIconImage(loadIcon());
    }

    /**
     * Resolves the logo from the classpath; Toolkit.getImage returns at once and the pixels are
     * loaded lazily when the icon is first drawn.
     */
    private Image loadIcon() {
        URL url = this.getClass().getResource("/br/com/norlavik/imagens/logo.png");
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Builds every Swing component and both GroupLayouts: the dark toolbar panel with step
     * captions, buttons and vertical separators, then the content pane stacking toolbar, split
     * pane and status bar. Most job buttons start disabled and are enabled later by setPathOs,
     * retornaPedido, restauraOpcao or the album import handler. Closing the window is routed to
     * formWindowClosing instead of disposing the frame.
     */
    private void initComponents() {

        papel = new javax.swing.ButtonGroup();
        cor = new javax.swing.ButtonGroup();
        borda = new javax.swing.ButtonGroup();
        margem = new javax.swing.ButtonGroup();
        filete = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        btImporta = new javax.swing.JButton();
        btSelecionar = new javax.swing.JButton();
        btCancelar = new javax.swing.JButton();
        btEnviar = new javax.swing.JButton();
        btSair = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        btRevelacao = new javax.swing.JButton();
        btImpressao = new javax.swing.JButton();
        btEncadernacao = new javax.swing.JButton();
        btFotoProduto = new javax.swing.JButton();
        btAlbumBox = new javax.swing.JButton();
        btFineArt = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jSeparator2 = new javax.swing.JSeparator();
        jSeparator3 = new javax.swing.JSeparator();
        jSeparator4 = new javax.swing.JSeparator();
        jSeparator5 = new javax.swing.JSeparator();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        // Status bar at the bottom of the window; the setInfoText, upload and progress methods
        // further down all write to it.
        statusBarPanel = new StatusBarPanel();

        jSplitPane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, null, jTabbedPane);
        jTabbedPane = new javax.swing.JTabbedPane();

        // The close box never closes the frame by itself; formWindowClosing releases the instance
        // lock and clicks the exit button so the same confirmation and cleanup logic runs as for
        // the SAIR button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // The window title comes from the VERSION system property, which must be set before the
        // window is built or the title is empty.
        setTitle(System.getProperty("VERSION"));
        setBackground(new java.awt.Color(51, 51, 51));
        setLocation(new java.awt.Point(0, 0));
        // Lower bound on window size; Config later enlarges the window to the full screen and
        // maximizes it.
        setMinimumSize(new java.awt.Dimension(800, 600));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(51, 51, 51));
        // Preferred toolbar height of 131 pixels; the content-pane layout keeps the toolbar at its
        // preferred height while the split pane takes the remaining space.
        jPanel1.setPreferredSize(new java.awt.Dimension(1280, 131));

        jLabel1.setBackground(new java.awt.Color(130, 130, 130));
        jLabel1.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Captions are HTML so the ordinal superscript renders inside a plain JLabel; opaque
        // labels are needed for the background colours to show.
        jLabel1.setText("<html>1<SUP>o</SUP> PASSO</html>");
        jLabel1.setOpaque(true);

        jLabel3.setBackground(new java.awt.Color(90, 90, 90));
        jLabel3.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(255, 255, 255));
        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel3.setText("<html>3<SUP>o</SUP> PASSO</html>");
        jLabel3.setOpaque(true);

        jLabel4.setBackground(new java.awt.Color(70, 70, 70));
        jLabel4.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel4.setForeground(new java.awt.Color(255, 255, 255));
        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel4.setText("<html>4<SUP>o</SUP> PASSO</html>");
        jLabel4.setOpaque(true);

        // Red caption above the exit button; its minimum width of 37 pixels keeps the text
        // readable when the toolbar shrinks.
        jLabel2.setBackground(new java.awt.Color(255, 0, 0));
        jLabel2.setForeground(new java.awt.Color(255, 255, 255));
        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setText("SAIR");
        jLabel2.setMinimumSize(new java.awt.Dimension(37, 20));
        jLabel2.setOpaque(true);
        jLabel2.setPreferredSize(new java.awt.Dimension(3, 20));

        // getResource returns null for a missing path and the ImageIcon constructor then throws,
        // so every icon path in this method must exist in the packaged resources or the window
        // cannot be built.
        btImporta.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/busca.png"))); // NOI18N
        btImporta.setToolTipText("Buscar arquivos. Selecione até 5 pastas");
        btImporta.setBorderPainted(false);
        // Import stays disabled until setPathOs has created the order folder, so files cannot be
        // imported before the order has a destination.
        btImporta.setEnabled(false);
        btImporta.setFocusPainted(false);
        btImporta.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btImporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btImportaActionPerformed(evt);
            }
        });

        btSelecionar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/seleciona.png"))); // NOI18N
        // This handler validates the defaults first, asks for a quantity, and then runs the bulk
        // selection of the current folder tab.
        btSelecionar.setToolTipText("Seleciona todas as imagens conforme configurado no passo 2");
        btSelecionar.setBorderPainted(false);
        btSelecionar.setFocusPainted(false);
        btSelecionar.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btSelecionar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btSelecionarActionPerformed(evt);
            }
        });

        btCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/cancelar.png"))); // NOI18N
        // Handled by btCancelarActionPerformed, which offers clearing the current folder, nothing,
        // or every folder.
        btCancelar.setToolTipText("Cancela toda a seleção desta pasta");
        btCancelar.setBorderPainted(false);
        btCancelar.setFocusPainted(false);
        btCancelar.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btCancelarActionPerformed(evt);
            }
        });

        btEnviar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/enviar.png"))); // NOI18N
        // Handled by btEnviarActionPerformed, which hides the selection tabs, shows the order
        // panel and starts one uploader.
        btEnviar.setToolTipText("Envia os arquivos para nosso servidor");
        btEnviar.setBorderPainted(false);
        btEnviar.setFocusPainted(false);
        btEnviar.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btEnviar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btEnviarActionPerformed(evt);
            }
        });

        // Exit button; the window close box and encerrarAplicacao both click it programmatically
        // so every exit passes through the same checks.
        btSair.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/sair4.png"))); // NOI18N
        btSair.setBorderPainted(false);
        btSair.setFocusPainted(false);
        btSair.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btSair.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btSairActionPerformed(evt);
            }
        });

        jLabel5.setBackground(new java.awt.Color(50, 50, 50));
        jLabel5.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel5.setForeground(new java.awt.Color(255, 255, 255));
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setOpaque(true);

        jLabel6.setBackground(new java.awt.Color(51, 51, 51));
        jLabel6.setForeground(new java.awt.Color(255, 255, 255));
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Banner spanning the whole toolbar width; its preferred size of 0 by 0 lets the layout
        // stretch it instead of sizing it from its text.
        jLabel6.setText("PAINEL DE SELEÇÃO  (Poderá selecionar até 10 pastas)");
        jLabel6.setMaximumSize(new java.awt.Dimension(2147483647, 2147483647));
        jLabel6.setOpaque(true);
        jLabel6.setPreferredSize(new java.awt.Dimension(0, 0));

        jLabel8.setBackground(new java.awt.Color(110, 110, 110));
        jLabel8.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel8.setForeground(new java.awt.Color(255, 255, 255));
        jLabel8.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel8.setText("<html>2<SUP>o</SUP> PASSO - SELECIONE O TIPO DE TRABALHO</html>");
        jLabel8.setOpaque(true);

        btRevelacao.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/revelacao.png"))); // NOI18N
        btRevelacao.setToolTipText("Configura tamanho. cor. papel, margem ...");
        // Every job-type button starts disabled; retornaPedido, restauraOpcao and the album
        // handler decide later which ones the user may press.
        btRevelacao.setEnabled(false);
        btRevelacao.setFocusPainted(false);
        btRevelacao.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btRevelacao.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btRevelacaoActionPerformed(evt);
            }
        });

        btImpressao.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/GrandesFormatos.png"))); // NOI18N
        btImpressao.setBorderPainted(false);
        btImpressao.setEnabled(false);
        btImpressao.setFocusPainted(false);
        btImpressao.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btImpressao.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btImpressaoActionPerformed(evt);
            }
        });

        btEncadernacao.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/encadernacao.png"))); // NOI18N
        btEncadernacao.setBorderPainted(false);
        btEncadernacao.setEnabled(false);
        btEncadernacao.setFocusPainted(false);
        btEncadernacao.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btEncadernacao.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btEncadernacaoActionPerformed(evt);
            }
        });

        btFotoProduto.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/fotoproduto.png"))); // NOI18N
        // Unlike the other job buttons it does not open a dialog; it switches the split pane to
        // show the product menu on the left.
        btFotoProduto.setToolTipText("Mostra menu adicional de foto produtos");
        btFotoProduto.setBorderPainted(false);
        btFotoProduto.setEnabled(false);
        btFotoProduto.setFocusPainted(false);
        btFotoProduto.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btFotoProduto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btFotoProdutoActionPerformed(evt);
            }
        });

        btAlbumBox.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/albumbox.png"))); // NOI18N
        // Imports a zipped layout project; its handler unzips the file and loads the images as a
        // binding job.
        btAlbumBox.setToolTipText("Importe projetos de diagramação criados no AlbumBox.com.br");
        btAlbumBox.setBorderPainted(false);
        btAlbumBox.setEnabled(false);
        btAlbumBox.setFocusPainted(false);
        btAlbumBox.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btAlbumBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btAlbumBoxActionPerformed(evt);
            }
        });

        btFineArt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/fineart.png"))); // NOI18N
        btFineArt.setBorderPainted(false);
        btFineArt.setEnabled(false);
        btFineArt.setFocusPainted(false);
        btFineArt.setMargin(new java.awt.Insets(10, 10, 10, 10));
        btFineArt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btFineArtActionPerformed(evt);
            }
        });

        // Vertical separators between the toolbar steps; the layouts below fix them at 4 pixels
        // wide and 100 pixels tall.
        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);

        jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);

        jSeparator3.setBackground(new java.awt.Color(102, 102, 102));
        jSeparator3.setOrientation(javax.swing.SwingConstants.VERTICAL);

        jSeparator4.setBackground(new java.awt.Color(102, 102, 102));
        jSeparator4.setForeground(new java.awt.Color(255, 255, 255));
        jSeparator4.setOrientation(javax.swing.SwingConstants.VERTICAL);

        jSeparator5.setBackground(new java.awt.Color(102, 102, 102));
        jSeparator5.setOrientation(javax.swing.SwingConstants.VERTICAL);

        jLabel9.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/emotion1.png"))); // NOI18N

        jLabel10.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/emotion2.png"))); // NOI18N

        // Horizontal layout: each step is a column with its caption above a row of 75-pixel
        // buttons, columns are split by thin vertical separators with 6-pixel gaps, and the
        // jLabel6 banner spans the full width in parallel.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(btImporta, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btAlbumBox, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                                .addGap(6, 6, 6)
                                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(btRevelacao, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btEncadernacao, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btImpressao, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btFineArt, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btFotoProduto, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(btSelecionar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btCancelar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(btEnviar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                                .addGap(6, 6, 6)
                                .addComponent(jSeparator4, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(btSair, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                                .addGap(6, 6, 6)
                                .addComponent(jSeparator5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGap(5, 5, 5)
                                                .addComponent(jLabel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 13, Short.MAX_VALUE)))
                        )
                        .addComponent(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Vertical layout: 20-pixel captions on top, 75-pixel buttons after a 6-pixel gap,
        // 100-pixel separators alongside, and the 17-pixel banner at the bottom followed by a
        // final 6-pixel gap.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(jSeparator2, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jSeparator3, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jSeparator4, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jSeparator1, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addGroup(jPanel1Layout.createSequentialGroup()
                                                                        .addGap(6, 6, 6)
                                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                                        .addComponent(btSelecionar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                                .addComponent(btEncadernacao, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                                .addComponent(btImpressao, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                                .addComponent(btFineArt, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                                .addComponent(btImporta, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                                .addComponent(btFotoProduto, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                                .addComponent(btRevelacao, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                                                                        .addComponent(btCancelar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                        .addComponent(btEnviar, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                                                                .addComponent(btAlbumBox, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                                                        .addGap(0, 0, Short.MAX_VALUE))
                                                                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                .addComponent(btSair, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                                                        .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                                                                                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                                        .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                                                                        .addGap(6, 6, 6))))))
                                                .addComponent(jSeparator5, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                                .addGap(6, 6, 6)
                                .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6))
        );

        jSplitPane1.setBackground(new java.awt.Color(80, 80, 80));
        // Initial split: the left side holds nothing and takes 100 pixels; handlers set location
        // and divider size to 0 to hide it, and criarNovoPedido restores these two values.
        jSplitPane1.setDividerLocation(100);
        jSplitPane1.setDividerSize(5);
        jSplitPane1.setForeground(new java.awt.Color(0, 0, 0));
        jSplitPane1.setMinimumSize(new java.awt.Dimension(373, 199));
        jSplitPane1.setPreferredSize(new java.awt.Dimension(128, 26));
        jTabbedPane.setBackground(new java.awt.Color(80, 80, 80));
        jTabbedPane.setForeground(new java.awt.Color(51, 51, 51));
        // Scroll layout keeps up to ten folder tabs on one row with arrows instead of wrapping
        // into several rows.
        jTabbedPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPane.setMinimumSize(new java.awt.Dimension(250, 197));
        jTabbedPane.setOpaque(true);
        jTabbedPane.setPreferredSize(new java.awt.Dimension(5, 5));
        // Every change of selected tab, including those caused by setSelectedIndex calls in code,
        // runs jTabbedPaneStateChanged and so moves painelID.
        jTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPaneStateChanged(evt);
            }
        });


        // Installs the tab pane as the right side; retornaPedido and criarNovoPedido swap back to
        // this same component after the order panel was shown.
        jSplitPane1.setRightComponent(jTabbedPane);

        // Allocated once here; criarNovoPedido empties the slots in place so TabCreator, which
        // holds this array object, keeps seeing the same array.
        painelThumbSelecao = new PainelThumbsSelecao[MAX_PAINEIS];

        // Content pane stacks toolbar, split pane and status bar vertically with no gaps; the
        // split pane absorbs extra height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 1606, Short.MAX_VALUE)
                        .addComponent(statusBarPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
                                .addGap(0, 0, 0)
                                .addComponent(statusBarPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        // pack sizes the frame from preferred sizes and the frame is centred; Config later
        // replaces this with a maximized, screen-sized window.
        pack();
        setLocationRelativeTo(null);
    }

    // Constantes
    private static final int MAX_PAINEIS = 10;

    // Classes de gerenciamento
    private final transient ApplicationStateManager stateManager;
    /**
     * Owns the single-instance lock checked by the constructor and released by formWindowClosing.
     */
    private final transient ApplicationInstanceManager instanceManager;
    private final transient FolderTabManager folderTabManager;
    private final transient CacheCleaner cacheCleaner;
    /**
     * Null until the single-instance check passes; verificaProdPers dereferences it, so sending
     * requires the full constructor path to have run.
     */
    private transient ProductPersonalizationVerifier prodPersVerifier = null;
    private final transient RecoveryHandler recoveryHandler;

    // Progresso de carregamento de um painel
    private static class PanelProgress {

        /**
         * Files reported as loaded so far; setProgressValueBar1 keeps it between the given value
         * and totalFiles.
         */
        int currentProgress;
        int totalFiles;

        PanelProgress(int totalFiles) {
            // Floor of 1 keeps updateProgressBar's division by totalFiles defined; a panel created
            // with 0 files stores 1, so 0 of 1 shows as 0 percent.
            this.totalFiles = Math.max(totalFiles, 1);
            this.currentProgress = 0;
        }
    }

    // Mapa para rastrear o progresso por painel
    private final transient Map<Integer, PanelProgress> panelProgressMap
            = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Panel whose progress the status bar shows; -1 means none is active, in which case
     * updateProgressBar shows the combined percentage of all panels.
     */
    private volatile int activePanelId = -1;
    /**
     * Guards activePanelId and the entries of panelProgressMap, both in the public progress
     * methods and in the event-thread update they post.
     */
    private final transient Object progressLock = new Object();

    // Variaveis do Design, maioria aqui public, apenas necessário Quando usado em classes referenciadas
    public JButton btAlbumBox;
    public JButton btEnviar;
    public JButton btFotoProduto;
    public JButton btRevelacao;
    public JButton btEncadernacao;
    public JButton btImpressao;
    public JButton btSelecionar;
    public JButton btImporta;
    public JButton btFineArt;
    public JButton btCancelar;
    public JLabel jLabel7;
    private ButtonGroup borda;
    private ButtonGroup cor;
    private ButtonGroup filete;
    private ButtonGroup margem;
    private ButtonGroup papel;
    private JButton btSair;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSplitPane jSplitPane1;
    private JTabbedPane jTabbedPane;
    private StatusBarPanel statusBarPanel;

    /**
     * Created in setTaskComplete when the delivery-method task reports; finalizarOS calls
     * setPaymentMethod on it, which only happens once all four flags, including the
     * delivery-method one, are true.
     */
    transient FinalizaPedido finalizaPedido;
    /**
     * Thread running painelThumbPedido as a Runnable; mostraPedido starts a new one every time it
     * rebuilds the order panel.
     */
    transient Thread threadtp;

    /**
     * Single properties accessor shared by every method; setFilename re-targets it, so each read
     * or write touches whichever file was named last, and code must name its file before using it.
     */
    private final transient Propertie properties;
    /**
     * Only one of these two uploaders is created per send, chosen by the e-mail domain and
     * operating system test in btEnviarActionPerformed.
     */
    private transient UpManagerFTP upftp;
    private transient UpManagerS3 ups3;

    /**
     * Rebuilt by getQtLaminas with every file of every tab, covers and boxes included; null until
     * that method first runs.
     */
    ArrayList<File> filet;

    /**
     * Executa o método de configuração inicial
     */
    public final void Config() {
        try {

            // The exit handler reads "fechar" as a percentage of finalization and refuses to exit
            // above 65, so a fresh session starts at 0.
            ConfigSessao.setPropriedade("fechar", "0");

            // Verificar se precisa de atualização antes de executar outras operações
            UpdateManager updateManager = new UpdateManager(this);
            // A true result from the update manager ends startup here, leaving the window unsized
            // and no order created.
            if (updateManager.performUpdate(atualize)) {
                return;
            }

            // Limpar cache
            ExecutorService executor = Executors.newFixedThreadPool(2);
            cacheCleaner.cleanCacheAsync(executor);
            executor.submit(() -> {
                DownLoad.downloadInit(this);
            });
            executor.submit(() -> {
                DeletaOs.deletaOs(ConfigSessao.getPropriedade("pv.user.home"), 10);
            });
            // shutdown stops new submissions but lets the three queued tasks finish; it does not
            // wait, so startup continues while they run.
            executor.shutdown();

            // Inicializar tamanho da janela
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Screen size becomes the maximum and preferred size before the frame is maximized.
            configureWindowSize(screenSize);

            // Continuar com outras configurações
            ConfigSessao.setPropriedade("ORDER", "");
            // Shows the JVM's maximum heap in kibibytes; a 2 GiB maximum displays as 2097152.
            statusBarPanel.setInfoText5(Runtime.getRuntime().maxMemory() / 1024);

            // Points the shared properties object at the main configuration file before the
            // background order creation starts.
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));

            // Inicializar pedido de forma assíncrona
            ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
            backgroundExecutor.submit(() -> {
                try {
                    CriaPedidoHttps.criaPedidoHttps(this, () -> {
                        // Callback após criação do pedido
                        SwingUtilities.invokeLater(() -> {
                            try {
                                stateManager.initialize();
                            } catch (Exception ex) {
                                BugsnagManager.notify(ex);
                            }
                        });
                    });
                } catch (Exception e) {
                    BugsnagManager.notify(e);
                }
            });
            backgroundExecutor.submit(ListaHashMap::produto);
            backgroundExecutor.shutdown();
        } catch (HeadlessException e) {
            BugsnagManager.notify(e);
        }
    }

    /**
     * Cria um novo pedido e redefine o estado da UI
     */
    private void criarNovoPedido() {
        // Apagar pedido existente e criar novo
        delepedido();
        limpapadrao();
        if (CriaPedidoHttps.criaPedidoHttps(this)) {

            // Redefinir UI
            stateManager.initializeUI();
            // Selection, cancel and send are re-enabled because disableButtons turned them off
            // when the previous order was sent.
            btSelecionar.setEnabled(true);
            btCancelar.setEnabled(true);
            btEnviar.setEnabled(true);
            // Clearing the four completion flags means setTaskComplete must see all four tasks
            // again before finalizarOS can run for the new order.
            enviado = false;
            adicionado = false;
            finalizar = false;
            entregametodo = false;

            ConfigSessao.reiniciar();

            setInfoText1(0);
            setInfoText2Zera();
            setInfoText3Zera();
            setInfoText4Zera();

            // Remover abas
            try {
                // Removing all tabs fires the change listener, which moves painelID to -1 until a
                // new folder is loaded.
                jTabbedPane.removeAll();
            } catch (Exception e) {
                BugsnagManager.notify(e);
            }

            if (jTabbedPane.getTabCount() > 0) {
                for (int i = 0; i < jTabbedPane.getTabCount(); i++) {
                }
            }

            // Limpar painel de pedidos
            jSplitPane1.remove(painelThumbPedido);
            jSplitPane1.setRightComponent(jTabbedPane);
            jTabbedPane.revalidate();
            jTabbedPane.repaint();

            // Limpar todas as referências a painéis de thumbnails para garantir GC
            for (int i = 0; i < painelThumbSelecao.length; i++) {
                if (painelThumbSelecao[i] != null) {
                    painelThumbSelecao[i].stopRunning(); // Para execuções em andamento
                    painelThumbSelecao[i] = null;
                }
            }

            // Resetar o tabCreator para garantir que ele use novos painéis
            tabCreator.resetForNewOrder();

            // Restores the startup divider values that the send handler set to 0.
            jSplitPane1.setDividerSize(5);
            jSplitPane1.setDividerLocation(100);
            jSplitPane1.setLeftComponent(null);
            jSplitPane1.revalidate();
            jSplitPane1.repaint();
            // painelThumbPedido still refers to the previous order panel at this point, so this
            // resets that panel's progress bar to 0.
            atualizarUI(0);
        }
    }

    /**
     * Configura dimensões da janela
     */
    private void configureWindowSize(Dimension screenSize) {
        this.setMaximumSize(screenSize);
        this.setPreferredSize(screenSize);
        this.setExtendedState(MAXIMIZED_BOTH);
    }

    /**
     * Descriptografa dados RSA
     */
    public static String do_RSADecryption(byte[] cipherText, PublicKey publicKey)
            throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] result = cipher.doFinal(cipherText);
        return new String(result);
    }

    /**
     * Seleciona arquivos para importação
     */
    public File[] getFile(String diretorio) {
        JFileChooser fC = new JFileChooser();
        fC.setCurrentDirectory(new File(diretorio));
        fC.setFileFilter(new ImageFilter());
        fC.setAcceptAllFileFilterUsed(false);
        fC.setMultiSelectionEnabled(true);
        fC.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // ImagePreview is attached as the chooser's accessory beside the file list.
        fC.setAccessory(new ImagePreview(fC));
        int result = fC.showOpenDialog(this);
        if (result == JFileChooser.CANCEL_OPTION) {
            return null;
        }
        File[] files = fC.getSelectedFiles();
        if (files[0].length() <= 19 && files.length <= 1) {
            return null;
        }
        return (fC.getSelectedFiles());
    }

    // Validação de produtos personalizados
    public boolean verificaProdPers() {
        boolean result = prodPersVerifier.verificaProdPers();
        if (!result) {
            String fileName = ConfigSessao.getPropriedade(PEDIDO_CFG_KEY);
            File file = new File(fileName);
            if (file.exists() && file.length() >= 100) {
                // avisa sobre as personalizações sem ajuste
                JOptionPane.showMessageDialog(this, "Há serviços sem ajuste de corte", "", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Avisa da falta de arquivos
                JOptionPane.showMessageDialog(this, "Nenhuma imagem selecionada", "", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        return result;
    }

    /**
     * Delegates to FolderTabManager; retornaPedido uses it to rebuild the tabs from the order file
     * when the first panel is missing.
     */
    public boolean verificaPastas(File pedido) {
        return folderTabManager.verificaPastas(pedido);
    }

    /**
     * Delegates to TabCreator; the import button passes panel "0" without recovery, the album
     * handler passes "" with the binding trigger on.
     */
    public void lerDiretorio(File[] files, boolean triggerEncadernacao, boolean recuperacao, String painel) {
        tabCreator.lerDiretorio(files, triggerEncadernacao, recuperacao, painel);
    }

    // Método auxiliar para extrair o título da aba
    public String extractTabTitle(String path, boolean recuperacao) {
        if (recuperacao) {
            // Para recuperação, usar o caminho original gravado no pedido
            properties.setFilename(ConfigSessao.getPropriedade("PEDIDOCFG"));
            String fileName = path;
            String configStr = properties.getVariavel2(fileName);

            if (configStr == null || configStr.trim().isEmpty()) {
                return "Recuperado_" + fileName;
            }

            String[] config = configStr.split(";");
            // Index 12 must exist, so any value with fewer than 13 fields falls back to the
            // generated title.
            if (config.length < 13) {
                return "Recuperado_" + fileName;
            }

            String originalPath = config[12];
            int lastSep = originalPath.lastIndexOf(filesep);
            // The second search starts just before the last separator; if the last separator is at
            // position 0 the search starts at -1 and returns -1, so the fallback applies.
            int secondLastSep = originalPath.lastIndexOf(filesep, lastSep - 1);

            if (secondLastSep == -1 || lastSep == -1) {
                return "Recuperado_" + fileName;
            }

            return originalPath.substring(secondLastSep + 1, lastSep);
        } else {
            // Para seleção normal, extrair o nome da pasta
            String directoryPath = path;
            int lastSep = directoryPath.lastIndexOf(filesep);
            if (lastSep == -1) {
                return directoryPath;
            }

            return directoryPath.substring(lastSep + 1);
        }
    }

    /**
     * Obtém os controladores de thumbnail do painel especificado
     *
     * @param panelId O índice do painel para buscar controladores de thumbnail
     * @return Lista de controladores de thumbnail, ou lista vazia se o painel
     * for inválido
     */
    public java.util.List<ThumbSelecaoController> getThumbControllersForPanel(int panelId) {
        // instanceof is false for null, so an empty slot returns an empty list just like an
        // out-of-range id.
        if (panelId >= 0 && panelId < MAX_PAINEIS && painelThumbSelecao[panelId] instanceof PainelThumbsSelecao) {
            PainelThumbsSelecao panel = painelThumbSelecao[panelId];
            return panel.getThumbControllers();
        }
        return new java.util.ArrayList<>();
    }

    /**
     * Brings the user back from the send view to the selection view: clears the completion flags,
     * pauses this session's uploader, stops the order panel, puts the tab pane back and re-enables
     * buttons, keeping the job-type buttons off for a binding order. When the first selection
     * panel no longer exists, the tabs are rebuilt from the order file.
     */
    public void retornaPedido() {

        enviado = false;
        adicionado = false;
        finalizar = false;
        entregametodo = false;

        // The uploader is chosen by the e-mail domain and the system. The branch must match the
        // one btEnviarActionPerformed used to create upftp or ups3, or the other field may still
        // be null here.
        if (!(ConfigSessao.getPropriedade("email").contains("pcf.com")
                && ConfigSessao.getPropriedade("os").contains("Linux"))) {
            if (ups3.isAlive()) {
                ups3.setPaused(true);
            }
        } else {
            if (upftp.isAlive()) {
                upftp.setPaused(true);
            }
        }

        // With upenable false the exit dialog no longer describes an upload in progress and no
        // longer pauses an uploader.
        upenable = false;

        // Stops the order panel's work before it is detached from the split pane.
        painelThumbPedido.Stop();

        jSplitPane1.remove(painelThumbPedido);
        // Container.remove ignores a component that is not a child, so both removals are harmless
        // when only one of the panels is shown.
        jSplitPane1.remove(fotoProdutoPanel);
        jSplitPane1.setRightComponent(jTabbedPane);

        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));

        // Impede Revelação e Impressão se o serviço for encadernação
        if (properties.getVariavel("SERVICO").equals("encad")) {
            btRevelacao.setEnabled(false);
            btImpressao.setEnabled(false);
            btFineArt.setEnabled(false);
            btFotoProduto.setEnabled(false);
        } else {
            btRevelacao.setEnabled(true);
            btImpressao.setEnabled(true);
            btFineArt.setEnabled(true);
            btFotoProduto.setEnabled(true);
        }

        btImporta.setEnabled(true);
        btAlbumBox.setEnabled(true);
        btSelecionar.setEnabled(true);
        btEncadernacao.setEnabled(true);
        btCancelar.setEnabled(true);
        btEnviar.setEnabled(true);
        // Slot 0 empty means the tabs were cleared; verificaPastas reloads folders from the order
        // file named by the session.
        if (painelThumbSelecao[0] == null) {
            String pedido = ConfigSessao.getPropriedade(PEDIDO_CFG_KEY);
            File pedidocfg = new File(pedido);
            this.verificaPastas(pedidocfg);
        }
    }

    public ThumbPedido[] getThumbPedidos() {
        // Null-safe accessor: before the first send the order panel does not exist and callers
        // receive null.
        return painelThumbPedido != null ? painelThumbPedido.getThumbPedido() : null;
    }

    /**
     * Indexes outside the thumb array are ignored instead of throwing, and a null array is skipped
     * as well.
     */
    public void setThumbProgressValue(int index, int value) {
        ThumbPedido[] thumbs = painelThumbPedido.getThumbPedido();
        if (thumbs != null && index >= 0 && index < thumbs.length) {
            thumbs[index].setProgressValue(value);
        }
    }

    public boolean isThumbVisible(int index) {
        ThumbPedido[] thumbs = getThumbPedidos();
        // isShowing is true only when the thumb and all its ancestors are visible on screen, so
        // thumbs in a hidden or detached panel report false.
        return thumbs != null && index >= 0 && index < thumbs.length && thumbs[index] != null && thumbs[index].isShowing();
    }

    /**
     * Exposes pausapedido, which the exit handler sets to true while its confirmation dialog is
     * open during an order in progress.
     */
    public boolean pausaFinaliza() {
        return pausapedido;
    }

    /**
     * Shows texto in a non-modal dialog centred on screen and disposes it after tempo
     * milliseconds; newlines become HTML breaks because the label renders the text as HTML, and a
     * value of 10000 closes it after ten seconds.
     */
    public void mostrarMensagemComTimer(String texto, int tempo) {
        // Cria o JDialog e configura-o
        JDialog dialog = new JDialog();
        dialog.setTitle("Atenção");
        JPanel panel = new JPanel();
        String html = "<html>" + texto.replace("\n", "<br>") + "</html>";
        panel.add(new JLabel(html));
        dialog.getContentPane().add(panel);
        dialog.setModal(false); // Define como não modal
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); // Não fecha a aplicação ao fechar o
        // JDialog
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        // Mostra o JDialog
        dialog.setVisible(true);

        // Cria o timer para fechar o dialog após o tempo especificado
        java.util.Timer timer = new java.util.Timer();
        // The timer's thread ends once it has closed the dialog. The dialog is non-modal, so
        // this method returns at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dispose(); // Fecha o JDialog
                timer.cancel();
            }
        }, tempo); // Tempo em milissegundos
    }

    // metodo para exibir para mensagem de estorno
    private void exibirMensagemEstorno(String message) {
        String mensagem2 = "Operação de estorno de pagamento retornou a mensagem:\n"
                + message
                + "\n\nEm caso de dúvidas entre em contato com nosso suporte.\nWhatsApp: (00) 90000-0001\n\n";

        JOptionPane.showMessageDialog(null, mensagem2, "Cancelamento do pagamento", JOptionPane.INFORMATION_MESSAGE);
    }

    //  Evento de clique do botão IMPORTAR
    private void btImportaActionPerformed(ActionEvent evt) {
        String defaultDirectory = ConfigSessao.getPropriedade("user.home");
        File[] selected = getFile(defaultDirectory);

        if (selected != null) {
            lerDiretorio(selected, false, false, "0");
        }
    }

    /**
     * painelID follows the selected tab on every change, including -1 when all tabs are removed.
     * The active progress panel is only switched for indexes inside the panel array, and the
     * folder count comes from getImageCount(int), which returns 0 for -1 or an empty slot.
     */
    private void jTabbedPaneStateChanged(ChangeEvent evt) {
        painelID = jTabbedPane.getSelectedIndex();

        // Atualiza só o que muda ao trocar aba
        int selectedIndex = jTabbedPane.getSelectedIndex();
        if (selectedIndex >= 0 && selectedIndex < painelThumbSelecao.length) {
            setActivePanel(painelID);
        }
        setInfoText1(getImageCount(selectedIndex));
    }

    //  Evento de clique do botão CANCELAR
    private void btCancelarActionPerformed(ActionEvent evt) {

        String pedido = ConfigSessao.getPropriedade(PEDIDO_CFG_KEY);
        properties.setFilename(pedido);
        int conf;
        int thumbs;

        if (new File(pedido).exists() && new File(pedido).length() > 0) {
            // With encad set the dialog is skipped and conf is forced to 2, which is how
            // clickCancelaTodas and resetAlbumBox clear everything without asking.
            if (!encad) {
                Object[] opcoes = {"Apagar seleção desta pasta", "Não apagar", "Apagar seleção de todas as pastas"};
                conf = JOptionPane.showOptionDialog(null, "Apagar seleção",
                        "Apagar seleção", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, opcoes, null);
            } else {
                // Sou encad
                conf = 2;
            }

            // conf is the index of the chosen entry in opcoes; closing the dialog gives -1, which
            // matches neither branch.
            if (conf == 0) {
                // Apaga as selecoes da pasta atual
                try {
                    // painelID may point at a tab without a panel; the resulting
                    // NullPointerException is caught below and only reported.
                    thumbs = painelThumbSelecao[painelID].getFull_File_List_Length();
                    if (thumbs > 0) {
                        java.util.List<ThumbSelecaoController> controllers
                                = painelThumbSelecao[painelID].getThumbControllers();
                        // Bounded by both the file count and the controller count, so a panel
                        // whose controllers are still being created is partly unmarked without an
                        // index error.
                        for (int j = 0; j < thumbs && j < controllers.size(); j++) {
                            controllers.get(j).desmarcarSelecao();
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, "Nenhuma imagem foi selecionada");
                    }
                } catch (NullPointerException ex) {
                    BugsnagManager.notify(ex);
                }

            } else if (conf == 2) {
                // Apaga as seleções de todas as pastas
                int k = jTabbedPane.getTabCount();
                for (int i = 0; i < k; i++) {
                    try {
                        thumbs = painelThumbSelecao[i].getFull_File_List_Length();
                        if (thumbs > 0) {
                            java.util.List<ThumbSelecaoController> controllers
                                    = painelThumbSelecao[i].getThumbControllers();
                            if (controllers != null) {
                                for (int j = 0; j < thumbs && j < controllers.size(); j++) {
                                    controllers.get(j).desmarcarSelecao();
                                }
                            }
                        }
                    } catch (NullPointerException ex) {
                        BugsnagManager.notify(ex);
                    }
                }
                // After unmarking, the order file is truncated and the working folder's files
                // deleted, so nothing of this order remains to send.
                delepedido();
                delearquivos();
                // For binding, job buttons are re-enabled and the status bar's fourth value is
                // zeroed, since the binding configuration no longer applies.
                if (encad) {
                    restauraOpcao();
                    statusBarPanel.setInfoText4zera(0);
                }
            }
            // encad is cleared after every non-empty run; clickCancelaTodas saves and restores its
            // own value around its clicks.
            encad = false;
        } else /* Caso não tenha pedido.cfg */ {
            // With no order file the service type is read from the main configuration to decide
            // whether to warn.
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            // Evitando que aparece a mensagem quando é encad. Não precisa selecionar
            if (!properties.getVariavel("SERVICO").equals("encad")) {
                JOptionPane.showMessageDialog(null, "Nenhuma imagem foi selecionada");
            }
        }
    }

    //  Evento de clique do botão ENVIAR
    private void btEnviarActionPerformed(ActionEvent evt) {
        // Verificar se há problemas de personalização
        if (!verificaProdPers()) {
            return;
        }

        // Ocultar painéis
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);

        // Verificar se encadernação está liberada
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        // liberado is set by setLiberacaoEncad; until it is true a binding order cannot be sent.
        if (properties.getVariavel("SERVICO").equals("encad") && !liberado) {
            String mensagem = "<html><font size='4' color='black'><center><strong>Atenção!</strong></center><br>Seu pedido contém erros, retorne a configuração e corrija antes de enviar<br></font></html>";
            JOptionPane.showMessageDialog(this, mensagem, "", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // mostraPedido returns null when the order file is 100 bytes or smaller and otherwise also
        // swaps in a new order panel, so the uploader receives the panel it just created.
        File[] files = mostraPedido();
        int fileLength = (files != null) ? files.length : 0;

        if (fileLength > 0) { // Use fileLength instead of files.length to avoid NullPointerException
            // The session's order number is handed to the uploader along with the files and the
            // new order panel.
            String osfull = ConfigSessao.getPropriedade("_numero_os");
            // Besides disabling every button, disableButtons marks the upload as active for the
            // exit handler.
            disableButtons();
            upenable = true;

            // Decide entre envio por FTP ou S3
            if (ConfigSessao.getPropriedade("email").contains("pcf.com")
                    && ConfigSessao.getPropriedade("os").contains("Linux")) {
                upftp = new UpManagerFTP(files, this, osfull, painelThumbPedido);
                upftp.start();
            } else {
                ups3 = new UpManagerS3(files, this, osfull, painelThumbPedido);
                ups3.start();
            }
        } else {
            JOptionPane.showMessageDialog(this, "Nenhuma imagem selecionada", "", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // Gerenciamento de arquivos do pedido
    public File[] mostraPedido() {
        List<File> fileList = new ArrayList<>();
        File[] files = null;

        String pedido = ConfigSessao.getPropriedade(PEDIDO_CFG_KEY);
        String nome;
        String p;

        if (new File(pedido).exists() && new File(pedido).length() > 100) {
            properties.setFilename(pedido);

            // Obter seleção usando explicitamente o caractere delimitador
            try (BufferedReader reader = new BufferedReader(new FileReader(pedido))) {
                String s1;
                while ((s1 = reader.readLine()) != null) {
                    // Each line has the form "name = ;f1;f2…"; splitting on " = ;" yields the key
                    // and the remaining fields.
                    String[] configpedido = s1.split(" = ;");
                    nome = configpedido[0];
                    // Putting back the ';' consumed by the split makes servico[0] the empty text
                    // before it and servico[1] the first field; "0-a.jpg = ;x;y" gives servico "",
                    // "x", "y".
                    String descricao = ";" + configpedido[1];
                    String[] servico = descricao.split(";");

                    // Large-format and binding entries are sent under their original file name
                    // taken from field 12, kept behind the two-character panel prefix; "1-capa"
                    // with field 12 "/home/u/Album/capa.tif" becomes "1-capa.tif" when the
                    // separator is '/'.
                    if (servico[13].equals("gf") || servico[13].equals("encad")) {
                        nome = nome.substring(0, 2) + servico[12].substring(servico[12].lastIndexOf(ConfigSessao.getPropriedade("file.separator")) + 1);
                    } else {
                        // Every other entry goes through Utils.renomeiaParaJPG to obtain the name
                        // stored in the order folder.
                        nome = Utils.renomeiaParaJPG(nome);
                    }

                    // PATH_OS is concatenated without a separator, so its value must already end
                    // with one.
                    File file = new File(ConfigSessao.getPropriedade(PATH_OS_KEY) + nome);
                    if (!file.exists()) {
                        p = "^\\d";
                        Pattern r = Pattern.compile(p);
                        Matcher mm = r.matcher(nome);
                        // remove do pedido o arquivo inexistente
                        if (mm.find()) {
                            properties.setVariavelApaga(nome, "");
                        }
                    }

                    // Verifica se o nome começa com dígito seguido de '-'
                    if (nome.length() >= 2 && Character.isDigit(nome.charAt(0)) && nome.charAt(1) == '-') {
                        fileList.add(file);
                    }
                }

                // Converter a ArrayList para o array File[]
                files = fileList.toArray(File[]::new);
            } catch (IOException ex) {
                BugsnagManager.notify(ex);
            }

            try {
                // Faz backup do cfg
                Path pathI = Paths.get(pedido);
                Path pathO = Paths.get(ConfigSessao.getPropriedade(PATH_OS_KEY)
                        + ConfigSessao.getPropriedade("_numero_os"));
                Files.copy(pathI, pathO, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                BugsnagManager.notify(ex);
            }
            // Re-targets the shared properties object at the main configuration to read the
            // service type.
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            if (properties.getVariavel("SERVICO").equals("encad")) {
                // Binding orders also carry encadernacao.cfg into a sub-folder named by the order
                // number under the user's program folder.
                File inFile = new File(ConfigSessao.getPropriedade("pv.user.home") + "encadernacao.cfg");
                File outFile = new File(ConfigSessao.getPropriedade("pv.user.home") + ConfigSessao.getPropriedade("_numero_os") + filesep + "encadernacao.cfg");

                try (
                        InputStream ist = new FileInputStream(inFile); OutputStream ost = new FileOutputStream(outFile)) {
                    // available on a file stream reports the bytes left in the file, so this
                    // buffer is sized for the whole file before one read and one write.
                    byte[] buffer1 = new byte[ist.available()];

                    ist.read(buffer1);
                    ost.write(buffer1);
                } catch (IOException | OutOfMemoryError ex) {
                    BugsnagManager.notify((Exception) ex);
                }
            }

            // The previous order panel is detached and dropped before a fresh one is created for
            // this display.
            if (painelThumbPedido != null) {
                // Se já existe um painelThumbPedido, removê-lo do UI
                jSplitPane1.remove(painelThumbPedido);
                painelThumbPedido = null;  // Permitir o garbage collection
            }

            // Criar um novo painelThumbPedido
            painelThumbPedido = new PainelThumbsPedido(this);

            // Atualizar a UI
            jSplitPane1.remove(jTabbedPane);
            // The new order panel replaces the tab pane on the right side of the split pane.
            jSplitPane1.setRightComponent(painelThumbPedido);
            painelThumbPedido.DisplayImages(files);

            // The order panel is a Runnable; a new thread runs it after its images have been
            // handed over.
            threadtp = new Thread(painelThumbPedido);
            threadtp.start();
        }
        return files;
    }

    /**
     * Disables every toolbar button except exit and marks the upload as active; used when sending
     * starts.
     */
    void disableButtons() {
        btImporta.setEnabled(false);
        btAlbumBox.setEnabled(false);
        btRevelacao.setEnabled(false);
        btEncadernacao.setEnabled(false);
        btImpressao.setEnabled(false);
        btFineArt.setEnabled(false);
        btFotoProduto.setEnabled(false);
        btSelecionar.setEnabled(false);
        btCancelar.setEnabled(false);
        btEnviar.setEnabled(false);
        upenable = true;
    }

    //  Evento de clique do botão SAIR
    private void btSairActionPerformed(ActionEvent evt) {
        int escolha;
        // "fechar" holds finalization progress: atualizaStatusOs stores 100,
        // finalizarPedidoComSucesso and Config store 0, and encerrarAplicacao stores 65.
        int progress = Integer.parseInt(ConfigSessao.getPropriedade("fechar", "0"));
        String cep = ConfigSessao.getPropriedade("ceporigem", "");
        String os = ConfigSessao.getPropriedade("_numero_os", "Não definido");
        String loja;
        // The store contact line in the notices depends on whether the origin postal code contains
        // one fixed prefix.
        if (cep.contains("30160")) {
            loja = "Loja Alfa (00) 3000-0001 - Setor de Revelação <br>";
        } else {
            loja = "Loja Beta (00) 3000-0002 <br>";
        }
        // The test is strict, so the 65 stored by encerrarAplicacao passes and that forced exit
        // can still reach the Suspend option.
        if (progress > 65) {
            String texto = ("                   ATENÇÃO!                          <br><br>Não é possível interromper a finalização, pois já está <br>em progresso com mais de 65%. <br>Caso deseje cancelar o pedido, entre em contato <br>imediatamente com: <br><br>"
                    + loja
                    + "e forneça o número da OS: " + os + ".<br><br>");
            mostrarMensagemComTimer(texto, 10000);
            return;
        } else if (!ConfigSessao.getPropriedade("_paymentid", "").equals("")) {
            if (ConfigSessao.getPropriedade("_returnmessage", "").equals("approved")
                    || ConfigSessao.getPropriedade("_returnmessage", "").equals("in_process")) {
                String texto = ("                   ATENÇÃO!                          <br><br>O pedido está em fase de finalização após pagamento <br>aprovado ou em validação. <br>Caso deseje cancelar, entre em contato imediatamente <br>com: <br><br>"
                        + loja
                        + "e forneça o número da OS: " + os + ".<br><br>");
                mostrarMensagemComTimer(texto, 10000);
                return;
            } else if (ConfigSessao.getPropriedade("_returnmessage", "").contains("pending")) {
                String texto = ("                   ATENÇÃO!                          <br><br>Não é possível interromper a finalização após escolher <br>pagamento via Pix. O pedido será liberado após a <br>confirmação da transferência. <br>Caso deseje cancelar o pedido, entre em contato <br>imediatamente com: <br><br>"
                        + loja
                        + "e forneça o número da OS: " + os + ".<br><br>");
                // The pending-payment notice stays up 20 seconds instead of 10 because its text is
                // longer.
                mostrarMensagemComTimer(texto, 20000);
                return;
            }
        }
        String pedido = ConfigSessao.getPropriedade(PEDIDO_CFG_KEY);

        // Reset on every click and set again only in the confirmation branch below, so
        // pausaFinaliza reports true only while that dialog is being answered.
        pausapedido = false;
        boolean continuar = false;

        File f = new File(pedido);

        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        String servico = properties.getVariavel("SERVICO");
        boolean isencad = false;
        String msg2 = "<font color=blue  size='4'>Suspender&nbsp;-&nbsp;&nbsp;</font>"
                + "<font color=black size='4'>Poderá retornar e revisar seu pedido depois<br></font>";
        // For binding the Suspend line is removed from the text, matching the two-button dialog
        // shown below.
        if (servico.equals("encad")) {
            isencad = true;
            msg2 = "";
        }
        String statusconf = ConfigSessao.getPropriedade("_confirma");

        if (statusconf != null && (statusconf.equals("e") || statusconf.equals("w"))) {

            // Marks the order as paused for pausaFinaliza while the user decides.
            pausapedido = true;

            String pagarme = "";
            // Adds a refund line to the message when the stored cancellation value is longer than
            // ten characters.
            boolean cancelcc = ConfigSessao.getPropriedade("cancelacc", "").length() > 10;
            if (cancelcc) {
                pagarme = "<font color=black size='4'>O pagamento com cartão será estornado</font><br>";
            }
            String msg;
            // When an upload is under way and the order file is larger than 100 bytes, the running
            // uploader is paused until the user answers.
            if (upenable && new File(pedido).exists() && new File(pedido).length() > 100) {
                msg = ("<html><font color=black  size='4'>Você  está enviando  arquivos para  revelação!</font><br><br>");

                if (ConfigSessao.getPropriedade("email").contains("pcf.com")
                        && ConfigSessao.getPropriedade("os").contains("Linux")) {
                    if (upftp != null) {
                        upftp.setPaused(true);
                    }
                } else if (ups3 != null) {
                    ups3.setPaused(true);
                }
            } else {
                msg = ("<html><font color=black  size='4'>Você tem arquivos a serem enviados para revelação!</font><br><br>");
            }

            String mensagem = ("<html><font color=black size='5'>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Atenção!</font><br><br>"
                    + msg
                    + msg2 + pagarme
                    + "<font color=blue  size='4'>Continuar&nbsp;&nbsp;-&nbsp;&nbsp;</font><font color=black size='4'>Retornará para o envio / finalização</font><br>"
                    + "<font color=blue  size='4'>Sair &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;</font><font color=black size='4'>Apagará toda seleção e os arquivos já enviados<br></font>"
                    + pagarme + "</html>");
            // Choice indexes map to the switch below: 0 Sair is YES_OPTION, 1 Continuar is
            // NO_OPTION, 2 Suspender is CANCEL_OPTION, and closing the dialog gives -1, handled by
            // default.
            Object[] opcoes = {"Sair", "Continuar", "Suspender"};
            Object[] opcoes1 = {"Sair", "Continuar"};
            if (isencad) {
                escolha = JOptionPane.showOptionDialog(null, mensagem, "Sair", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, opcoes1, null);
            } else {
                escolha = JOptionPane.showOptionDialog(null, mensagem, "Sair", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, opcoes, null);
            }
            // The notice dialog is shown only in the Exit and Suspend branches, before their
            // server calls.
            AvisoDialog avisoDialog = new AvisoDialog();
            boolean quit;

            switch (escolha) {
                // Exit: the server must accept status "c" first; if it refuses, Reiniciar runs and
                // break leaves the switch, after which Quit(true) is still called because
                // continuar is false.
                case JOptionPane.YES_OPTION -> {
                    quit = true;
                    if (!StatusPedidoHttp.statusPedido(this, "c", "1")) {
                        Reiniciar.reiniciar(0, "Retorno de C ao sair Os " + ConfigSessao.getPropriedade("_numero_os"));
                        break;
                    }
                    // A card payment is refunded before cleanup, and a non-empty result is shown
                    // to the user.
                    if (ConfigSessao.getPropriedade("_pago").equals("cc")) {
                        // cancela pagamento por cartão
                        String message = CancelaMercadoPago.cancelaMercadoPago();
                        if (!message.isEmpty()) {
                            // exibe a mensagem do cancelamento do pagamento
                            String mensagem2 = "Operação de estorno de pagamento retornou a mensagem: \n"
                                    + message
                                    + "\n\nEm caso de dúvidas entre em contato com nosso suporte.\n WhatsApp: (00) 90000-0001\n\n";
                            JOptionPane.showMessageDialog(null, mensagem2, "Cancelamento do pagamento", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }

                    avisoDialog.avisoDialog();
                    // Cart deletion and server cleanup run off the event thread; done always runs
                    // on the event thread after doInBackground returns, including its early
                    // returns, and ends the process with Quit(true).
                    SwingWorker<Void, Void> worker0 = new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            // Se ceporigem for nulo não precisa fazer nenhuma deleção
                            if (ConfigSessao.getPropriedade("ceporigem") != null) {
                                String codelj = "pedro_cine_foto_view";
                                if (ConfigSessao.getPropriedade("ceporigem").equals("30112-020")) {
                                    codelj = "norlavik_view";
                                }
                                try {
                                    DeletaItensCart deletacart = new DeletaItensCart();
                                    deletacart.deleta(codelj);
                                } catch (Exception ex) {
                                    BugsnagManager.notify(ex);
                                    // On failure a modal notice is shown from the worker thread;
                                    // its timer quits the application after five seconds.
                                    String texto = "Erro ao cancelar pedido.\n" +
                                            "Contate nosso suporte por:\n" +
                                            "E.mail: suporte@loja-alfa.example ou\n" +
                                            "WhatsApp: (00)90000-0001\n";
                                    mostrarMensagemComTimerEFechar(texto, 5000, true);
                                    return null;
                                }
                                // The server-side cleanup follows the same domain test as the
                                // uploader choice: a cleanup class for one domain, S3 object
                                // removal for everyone else.
                                if (ConfigSessao.getPropriedade("email").contains("pcf.com")) {
                                    CancelaPedido cp = new CancelaPedido();
                                    boolean limpa = cp.limpaServidor();
                                    if (!limpa) {
                                        String texto = ("Erro ao cancelar pedido.statusBarPanel\n"
                                                + "Contate nosso suporte por:\n"
                                                + "    E-mail: suporte@loja-alfa.example\n"
                                                + "    WhatsApp: (00) 90000-0001\n");
                                        mostrarMensagemComTimerEFechar(texto, 5000, true);
                                        return null; // Interrompe a execução aqui
                                    }
                                } else {
                                    CancelaObjS3 cp = new CancelaObjS3();
                                    try {
                                        // Only S3Exception is caught here; any other exception
                                        // ends doInBackground and done still quits.
                                        cp.limpaServidor(null);
                                    } catch (S3Exception ex) {
                                        mostrarMensagemComTimerEFechar(ERROR_MESSAGE, 5000, true);
                                        return null; // Interrompe a execução aqui
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void done() {
                            Quit(true);
                        }
                    };
                    worker0.execute();
                    // O encerramento fica a cargo do worker ao terminar a limpeza
                    return;
                }
                // Continue: resumes the paused uploader and clears the pause; if all four
                // completion flags are already set, finalization is started from here.
                case JOptionPane.NO_OPTION -> {

                    if (ConfigSessao.getPropriedade("email").contains("pcf.com")
                            && ConfigSessao.getPropriedade("os").contains("Linux")) {
                        if (upftp != null) {
                            upftp.setPaused(false);
                        }
                    } else if (ups3 != null) {
                        ups3.setPaused(false);
                    }
                    continuar = true;
                    quit = false;
                    pausapedido = false;
                    if (enviado && adicionado && entregametodo && finalizar) {
                        finalizarOS();
                    }
                }
                // Suspend: refunds a card payment and sends status "c", deletes the cart items,
                // waits half a second and then calls Quit(false) below, which exits without
                // deleting the order file, working folder or defaults, so the selection remains
                // for the next start.
                case JOptionPane.CANCEL_OPTION -> {
                    quit = false;

                    avisoDialog.avisoDialog();
                    if (ConfigSessao.getPropriedade("_pago", "").equals("cc")) {
                        // cancela pagamento por cartão
                        String message = CancelaMercadoPago.cancelaMercadoPago();
                        if (!message.isEmpty()) {
                            // exibe a mensagem do cancelamento do pagamento
                            exibirMensagemEstorno(message);
                        }
                        // The status update runs only for card payments; a refusal calls
                        // Reiniciar.
                        if (!StatusPedidoHttp.statusPedido(this, "c", "1")) {
                            Reiniciar.reiniciar(0, "Retorno de C ao sair Os " + ConfigSessao.getPropriedade("_numero_os"));
                        }
                    }
                    if (!ConfigSessao.getPropriedade("ceporigem", "").equals("")) {
                        String codelj = "pedro_cine_foto_view";
                        if (ConfigSessao.getPropriedade("ceporigem").equals("30112-020")) {
                            codelj = "norlavik_view";
                        }
                        try {
                            DeletaItensCart deletacart = new DeletaItensCart();
                            deletacart.deleta(codelj);
                        } catch (Exception ex) {
                            // Unlike the Exit branch, a cart deletion failure here calls Reiniciar
                            // instead of showing a notice.
                            Reiniciar.reiniciar(0, "Erro ao cancelar pedido em suspender.");
                        }
                    }
                    // Aguarda 500 milissegundos
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                }
                // Closing the dialog behaves like Continue: the uploader resumes and the session
                // goes on.
                default -> {
                    if (ConfigSessao.getPropriedade("email").contains("pcf.com")
                            && ConfigSessao.getPropriedade("os").contains("Linux")) {
                        if (upftp != null) {
                            upftp.setPaused(false);
                        }
                    } else if (ups3 != null) {
                        ups3.setPaused(false);
                    }
                    continuar = true;
                    quit = false;
                    pausapedido = false;
                    if (enviado && adicionado && entregametodo && finalizar) {
                        finalizarOS();
                    }
                }
            }
            // Exit and Suspend reach this point with continuar false; quit is true for Exit, false
            // for Suspend.
            if (!continuar) {
                Quit(quit);
            }

        } else if (f.length() > 0) {

            String mensagem = ("<html><font color=black size='5'>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Atenção!</font><br><br>"
                    + "<font color=black size='4'>Você possui imagens  selecionadas  para revelação!</font><br><br>"
                    + msg2
                    + "<font color=blue  size='4'>Continuar &nbsp;&nbsp;-&nbsp;&nbsp;</font><font color=black size='4'>Permanecerá na tela de seleção</font><br>"
                    + "<font color=blue  size='4'>Sair &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;</font><font color=black size='4'>Apagará toda seleção e fechará o PhotoKiosk</font><br>"
                    + "</html>");
            Object[] opcoes = {"Sair", "Continuar", "Suspender"};
            Object[] opcoes1 = {"Sair", "Continuar"};
            if (isencad) {
                escolha = JOptionPane.showOptionDialog(null, mensagem, "Deseja realmente sair?",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes1, null);
            } else {
                escolha = JOptionPane.showOptionDialog(null, mensagem, "Deseja realmente sair?",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, null);
            }
            switch (escolha) {
                // Here Sair quits deleting everything, Continuar re-enables the import buttons,
                // and Suspend or closing the dialog falls to default, quitting while keeping the
                // selection.
                case JOptionPane.YES_OPTION ->
                    Quit(true);
                case JOptionPane.NO_OPTION -> {
                    btImporta.setEnabled(true);
                    btAlbumBox.setEnabled(true);
                    if (enviado && adicionado && entregametodo && finalizar) {
                        finalizarOS();
                    }
                }
                default -> {
                    Quit(false);
                }
            }

        } else {
            // Nothing selected and no order in progress, so the application exits and cleans up
            // without asking.
            Quit(true);
        }
    }

    /**
     * Modal notice that closes itself: setVisible blocks the calling thread until the timer
     * disposes the dialog, and the timer is scheduled first so it is already counting. With fechar
     * true the timer thread then calls Quit(true), deleting order data and exiting. Newlines in
     * texto become HTML breaks.
     */
    private void mostrarMensagemComTimerEFechar(String texto, int tempoMilissegundos, boolean fechar) {
        // Cria o diálogo
        JDialog dialog = new JDialog((JFrame) null, "Erro", true);
        dialog.setLayout(new BorderLayout());

        // Cria o rótulo com o texto formatado em HTML
        JLabel label = new JLabel("<html>" + texto.replaceAll("\n", "<br>") + "</html>");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        dialog.add(label, BorderLayout.CENTER);

        // Define o tamanho do diálogo
        dialog.setSize(400, 200); // Ajuste o tamanho conforme necessário
        dialog.setLocationRelativeTo(null); // Centraliza o diálogo

        // Cria um timer para fechar o diálogo após 'tempoMilissegundos'
        java.util.Timer timer = new java.util.Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dispose(); // Fecha o diálogo
                if (fechar) {
                    Quit(true);
                }
            }
        }, tempoMilissegundos);

        // Mostra o diálogo até o timer fechá-lo
        dialog.setVisible(true);
    }

    /**
     * Switches to the given tab, waits half a second on the calling thread, then enables and
     * clicks the select button, whose action runs synchronously inside doClick. selecionaTodas
     * uses it to carry a binding selection from one folder tab to the next.
     */
    public void clickSelecionarTodas(int painel) {
        painelID = painel;
        jTabbedPane.setSelectedIndex(painelID);
        // The repaint is posted to the event queue; the sleep below gives the switch time to
        // settle before selecting.
        SwingUtilities.invokeLater(() -> {
            jTabbedPane.revalidate();
            jTabbedPane.repaint();
        });

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        btSelecionar.setEnabled(true); // Garantir que o botão de selecionar esteja habilitado
        btSelecionar.doClick(); // Chamar o evento do botão de selecionar
    }

    //  Evento de clique do botão SELECIONAR TODAS
    private void btSelecionarActionPerformed(ActionEvent evt) {
        if (!verificaPadrao()) {
            return;
        }
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        String q = "1";

        if (!properties.getVariavel("SERVICO").equals("encad")) {
            SelecionaLote selecionaLote = new SelecionaLote(this, true);
            selecionaLote.setVisible(true);
            q = selecionaLote.getQuant();
        }

        if (!q.equals("0")) {
            setQuant(q);
            // The size stored for later use comes from PADRAO_T in the main configuration, which
            // properties still points at.
            setTamanho(properties.getVariavel("PADRAO_T"));
            try {
                marcaTodas();
                // The send button becomes available as soon as a selection ran without throwing.
                if (!btEnviar.isEnabled()) {
                    btEnviar.setEnabled(true);
                }
            } catch (IllegalThreadStateException e) {
                JOptionPane.showMessageDialog(this,
                        "Erro ao iniciar a barra de progresso: " + e.getMessage()
                        + "\nTente novamente.",
                        "Erro",
                        JOptionPane.ERROR_MESSAGE);
                // A thread-state failure lets the existing progress dialog restart its worker.
                if (progressSelecao != null) {
                    progressSelecao.restartProgress(); // Método para reiniciar a thread
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "Erro inesperado: " + e.getMessage(),
                        "Erro",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Fine-art configuration. When the order file is larger than 95 bytes the user is warned
     * first: for a binding order Cancel aborts, since continuing turns the order into prints only;
     * otherwise an informational notice says existing selections keep their settings. The modal
     * dialog then supplies the quantity.
     */
    private void btFineArtActionPerformed(ActionEvent evt) {

        // Ocultar painéis
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);

        File f = new File(ConfigSessao.getPropriedade("PEDIDOCFG"));
        if (f.exists() && f.length() > 95) {
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            if (properties.getVariavel("SERVICO").equals("encad")) {
                int op = JOptionPane.showConfirmDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagens selecionadas para encadernação.<br>"
                        + "Optando por continuar, a configuração de encadernação<br>"
                        + "será apagada e seu pedido passa a ser apenas revelação.<br>"
                        + "mantendo a cofiguração de tamanho, papel e com borda,<br></font></html>", "Atenção",
                        JOptionPane.OK_CANCEL_OPTION);
                // Only the Cancel button aborts; closing the confirm box returns CLOSED_OPTION and
                // continues.
                if (op == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            } else {
                JOptionPane.showMessageDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagen selecionadas.<br>"
                        + "Alterar a configuração  não mudará <br>"
                        + "o que já foi selecionado.</font></html>",
                        "Atenção", JOptionPane.INFORMATION_MESSAGE);
            }

        }
        PainelConfigFineArt painelConfigFineArt = new PainelConfigFineArt(this, true);
        painelConfigFineArt.setVisible(true);
        // getQuant is read after setVisible returns, which for a modal dialog means after the user
        // closed it.
        setQuant(painelConfigFineArt.getQuant());
    }

    /**
     * Same warning step as the fine-art handler, then the print configuration dialog; the quantity
     * is fixed at "1" afterwards.
     */
    private void btRevelacaoActionPerformed(ActionEvent evt) {
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);

        File f = new File(ConfigSessao.getPropriedade("PEDIDOCFG"));

        if (f.exists() && f.length() > 95) {
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            if (properties.getVariavel("SERVICO").equals("encad")) {
                int op = JOptionPane.showConfirmDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagens selecionadas para encadernação.<br>"
                        + "Optando por continuar, a configuração de encadernação<br>"
                        + "será apagada e seu pedido passa a ser apenas revelação.<br>"
                        + "mantendo a cofiguração de tamanho, papel e com borda,<br></font></html>", "Atenção",
                        JOptionPane.OK_CANCEL_OPTION);
                if (op == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            } else {
                JOptionPane.showMessageDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagen selecionadas.<br>"
                        + "Alterar a configuração  não mudará <br>"
                        + "o que já foi selecionado.</font></html>",
                        "Atenção", JOptionPane.INFORMATION_MESSAGE);
            }

        }
        PainelRevelacao pr = new PainelRevelacao(this, true);
        pr.setVisible(true);
        setQuant("1");
    }

    /**
     * Binding configuration. Option 0, "Fechar", aborts. Otherwise counts every loaded image; if
     * selections exist the user must confirm they will be cleared, and all folders are cancelled.
     * Between 10 and 37 images, both included, switch the service to binding, reset an empty or
     * over-61 sheet count to 0, disable the other job buttons and open the binding dialog; 9 or 38
     * images are refused with a notice.
     */
    private void btEncadernacaoActionPerformed(ActionEvent evt) {
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);
        int op;

        Object[] opcoes = {"Fechar", "Continuar"};
        op = JOptionPane.showOptionDialog(this,
                "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                + "<font color='#FF0000' size='4'>Aguarde todas as imagens serem carregadas <br>"
                + "para iniciar a configuração da encadernação.<br></font></html>", "Confirmação",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, null);
        if (op == JOptionPane.YES_OPTION) {
            return;
        }
        // getImageCount selects every tab while counting, which moves painelID to the last tab; a
        // folder of 12 and one of 15 give 27.
        int ql = getImageCount();

        File file = new File(ConfigSessao.getPropriedade("PEDIDOCFG"));
        if (file.exists() && file.length() > 0) {
            String mensagem = "<html><font size='4' color='red' ><center><strong>Atenção!</center><br>"
                    + "As imagens serão desmarcadas para que a seleção seja feita<br>"
                    + "automaticamente após a configuração do seu álbum,<br>"
                    + "</strong></font></html>";
            Object[] opcoes1 = {"Continuar", "Voltar"};
            int conf = JOptionPane.showOptionDialog(null, mensagem, "Atenção",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes1, null);
            if (conf != JOptionPane.YES_OPTION) {
                return;
            }
            // clickCancelaTodas clears selections in every tab without asking and re-enables the
            // job buttons before this method disables some of them again.
            clickCancelaTodas();
        }
        if (ql > 0) {
            if (ql > 9 && ql < 38) {
                properties.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
                String nl = properties.getVariavel("NUMERO DE LAMINAS");
                // The sheet count is reset when empty or above 61; a non-numeric value would make
                // parseInt throw.
                if (nl.equals("") || Integer.parseInt(nl) > 61) {
                    properties.setVariavel("NUMERO DE LAMINAS", "0");
                }

                btRevelacao.setEnabled(false);
                btImpressao.setEnabled(false);
                btFineArt.setEnabled(false);
                btFotoProduto.setEnabled(false);

                properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
                // Marks the order as binding in the main configuration before the dialog opens, so
                // the other handlers and the send check see the new service type.
                properties.setVariavel("SERVICO", "encad");
                PainelConfigEncad ce = new PainelConfigEncad(this, true);
                ce.setVisible(true);
                setQuant("1");
                // encad true makes the cancel handler skip its question and clear all folders.
                encad = true;
            } else {
                JOptionPane.showMessageDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'>A quantidade de lâminas deve estar entre 10 e 35 para álbuns encadernados<br>"
                        + "e entre 10 e 20 para foto livros.<br>Lembre-se: 1 lâmina corresponde a 2 páginas.<br></font></html>", "Atenção",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this,
                    "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                    + "<font color='#FF0000' size='4'>Nenhum &nbsp; arquivo foi &nbsp; encontrado na área de trabalho.<br>"
                    + "Selecione os arquivos clicando nos ícones do 1<SUP>o</SUP> passo <br>"
                    + "e aguarde o carregamento das imagens. <br></font></html>", "Atenção",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Large-format configuration with the same warning step as the fine-art handler; the modal
     * dialog supplies the quantity afterwards.
     */
    private void btImpressaoActionPerformed(ActionEvent evt) {
        // Ocultar painéis
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);

        // Verificar se existe configuração de revelação
        File f = new File(ConfigSessao.getPropriedade("PEDIDOCFG"));
        if (f.exists() && f.length() > 95) {

            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            if (properties.getVariavel("SERVICO").equals("encad")) {
                int op = JOptionPane.showConfirmDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagens selecionadas para encadernação.<br>"
                        + "Optando por continuar, a configuração de encadernação<br>"
                        + "será apagada e seu pedido passa a ser apenas revelação.<br>"
                        + "mantendo a cofiguração de tamanho, papel e com borda,<br></font></html>", "Atenção",
                        JOptionPane.OK_CANCEL_OPTION);
                if (op == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            } else {
                JOptionPane.showMessageDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagen selecionadas.<br>"
                        + "Alterar a configuração  não mudará <br>"
                        + "o que já foi selecionado.</font></html>",
                        "Atenção", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        PainelConfigGrandesFormatos gf = new PainelConfigGrandesFormatos(this, true);
        gf.setVisible(true);
        setQuant(gf.getQuant());
    }

    /**
     * Marks the service as products and shows the product menu on the left with a visible 10-pixel
     * divider. No selection warning is shown here; each product method below performs that check
     * through verificarConfiguracaoExistente.
     */
    private void btFotoProdutoActionPerformed(ActionEvent evt) {
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        properties.setVariavel("SERVICO", "prod");
        jSplitPane1.setDividerLocation(170);
        jSplitPane1.setDividerSize(10);
        jSplitPane1.setLeftComponent(fotoProdutoPanel);
    }

    /**
     * Imports a zipped layout project. On approval it clears current tabs and order data through
     * resetAlbumBox, empties the import cache, and stores the project's binding data; a project
     * without that data is rejected. The zip is then unzipped to a temporary folder and loaded
     * with the binding trigger on, and the buttons are set for a binding order.
     */
    private void btAlbumBoxActionPerformed(ActionEvent evt) {
        // Ocultar painéis
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);

        JFileChooser fC = new JFileChooser();
        fC.setCurrentDirectory(new File(ConfigSessao.getPropriedade("user.home")));
        fC.setFileFilter(new AlbumBoxExportationFileFilter());
        fC.setAcceptAllFileFilterUsed(false);
        fC.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int result = fC.showOpenDialog(this);
        // Any result other than Cancel, including an error result, goes on to the import.
        if (result != JFileChooser.CANCEL_OPTION) {
            try {
                resetAlbumBox();
                DeletaAlbumBox.deletaCache();
                File file = fC.getSelectedFile();
                // A false result means the file has no binding information; the notice is shown
                // and nothing is loaded.
                if (!AlbumBox.storeInPropertiesFile(file)) {
                    JOptionPane.showMessageDialog(this,
                            "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                            + "<font color='#FF0000' size='5'> O arquivo `" + file.getName() + "` não contém informações sobre a encadernação do álbum.<br>"
                            + "Entre em contato com o Album Box. <br></font></html>", "Atenção",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                File[] extracted = Utils.temporaryUnzip(file);
                lerDiretorio(extracted, true, false, "");
            } catch (HeadlessException | IOException ex) {
                BugsnagManager.notify(ex);
            }
            // The binding button state is applied even when unzipping or reading failed, because
            // the catch above does not return.
            setQuant("1");
            btImporta.setEnabled(true);
            btAlbumBox.setEnabled(true);
            btRevelacao.setEnabled(false);
            btEncadernacao.setEnabled(true);
            btImpressao.setEnabled(false);
            btFineArt.setEnabled(false);
            btFotoProduto.setEnabled(false);
            btSelecionar.setEnabled(false);
            btCancelar.setEnabled(true);
            btEnviar.setEnabled(true);
        } else {
            return;
        }
    }

    /**
     * Releases the single-instance lock, then reuses the exit button's dialogs and cleanup for the
     * close box.
     */
    private void formWindowClosing(WindowEvent evt) {
        instanceManager.releaseLock();
        btSair.doClick();
    }

    /**
     * Lets the user pick a margin colour; cancelling the chooser returns null, which becomes
     * white.
     */
    public Color corMargem() {
        Color color = null;

        color = JColorChooser.showDialog(this, "Escolha a cor", color);
        if (color == null) {
            color = Color.WHITE;
        }
        return color;
    }

    /**
     * Same chooser for the filete colour; cancelling gives light gray instead.
     */
    public Color corFilet() {
        Color color = null;

        color = JColorChooser.showDialog(this, "Escolha a cor", color);
        if (color == null) {
            color = Color.LIGHT_GRAY;
        }
        return color;
    }

    /**
     * Checks the defaults stored in the main configuration and lists every missing item in one
     * message, returning false if any is missing. Size is missing when empty, "Selecionar", "x" or
     * containing "Grande"; paper, colour and border must be non-empty. Right after limpapadrao the
     * message lists size, paper, colour and border, because PADRAO_T holds "Selecionar" and the
     * others are empty.
     */
    public boolean verificaPadrao() {

        // Variáveis...
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        String tamanho = properties.getVariavel("PADRAO_T");
        String defpapel = properties.getVariavel("PADRAO_P");
        String defcor = properties.getVariavel("PADRAO_C");
        String defborda = properties.getVariavel("PADRAO_B");
        String defmargem = properties.getVariavel("PADRAO_M");
        String deffilete = properties.getVariavel("PADRAO_F");
        String defcormargem = properties.getVariavel("PADRAO_CM");
        String defcorfilete = properties.getVariavel("PADRAO_CF");

        // String...
        String msg = "Defina o tipo de tabalho no 2o. passo e\n configure seu pedido.\n";
        String msg1 = "";
        String msg2 = "";
        String msg3 = "";
        String msg4 = "";
        String msg5 = "";
        String msg6 = "";
        String msg7 = "";
        String msg8 = "";

        // Verificações...
        if (tamanho.equals("") || tamanho.equals("Selecionar") || tamanho.equals("x") || tamanho.contains("Grande")) {
            msg1 = "Tamanho\n";
        }

        if (defpapel.equals("")) {
            msg2 = "Papel\n";
        }
        if (defcor.equals("")) {
            msg3 = "Cor\n";
        }
        if (defborda.equals("")) {
            msg4 = "Borda\n";
        }

        // Borderless prints need an explicit margin choice; an empty value adds "Com ou Sem
        // margem" to the list.
        if (defborda.equals("Sem borda") && defmargem.equals("")) {
            msg5 = "Com ou Sem margem\n";
        }
        // For borderless prints with a margin, the filete choice and the margin colour are
        // required, plus a filete colour when "Com filete" is chosen.
        if (defborda.equals("Sem borda") && defmargem.equals("Com margem")) {
            if (defmargem.equals("")) {
                msg5 = "Margem\n";
            }
            if (deffilete.equals("")) {
                msg6 = "Filete\n";
            }
            if (defmargem.equals("Com margem") && defcormargem.equals("")) {
                msg7 = "Escolha cor da margem";
            }
            if (deffilete.equals("Com filete") && defcorfilete.equals("")) {
                msg8 = "Escolha cor do filete";
            }
        }
        // All parts empty means nothing is missing and the method returns true.
        String concat = msg1.concat(msg2).concat(msg3).concat(msg4).concat(msg5).concat(msg6).concat(msg7).concat(msg8);

        if (!concat.equals("")) {
            JOptionPane.showMessageDialog(this, msg + concat);
            return false;
        }

        return true;
    }

    /**
     * Walks every file of every tab and classifies it by name, ignoring case: names containing
     * "capa" count as covers, "estojo" as boxes, everything else as sheets. For covers and boxes
     * it stores the original and temporary thumbnail paths, the last match winning. Counts go to
     * the binding configuration with pages as twice the sheets, so 22 sheets and one cover store
     * 22, 44 and 1.
     */
    public int getQtLaminas() {

        // Variáveis
        int ql = 0;
        int capa = 0, estojo = 0;
        int q;
        q = jTabbedPane.getTabCount();
        File[] file;
        // filet is rebuilt from scratch, so getFilet returns this run's files in tab order.
        filet = new ArrayList<>();
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));

        // Percorre todos os arquivos e identifica tipo
        for (int i = 0; i < q; i++) {
            // Uses tab indexes as array indexes, so every tab must have its panel in the matching
            // slot.
            file = painelThumbSelecao[i].getFullFileList();
            int j = file.length;
            String thumbsdir;
            for (int jj = 0; jj < j; jj++) {
                filet.add(file[jj]);
                if (file[jj].getName().toLowerCase().contains("capa")) {
                    capa++;
                    String urlcapatmp;
                    if (ConfigSessao.getPropriedade("os").toLowerCase().contains("win")) {
                        // Example: pv.tmp "C:\tmp\" and parent "D:\Fotos" give "C:\tmp\D:\Fotos\";
                        // the next step keeps the first three characters and replaces later
                        // colons, yielding "C:\tmp\D_\Fotos\" before the converted file name is
                        // appended.
                        thumbsdir = ConfigSessao.getPropriedade("pv.tmp") + file[jj].getParent().substring(0) + filesep;
                        // Troca ':' da unidade por '_' no caminho temporário
                        urlcapatmp = thumbsdir.substring(0, 3) + thumbsdir.substring(3).replaceAll(":", "_") + Utils.renomeiaParaJPG(file[jj].getName());
                    } else {
                        // Elsewhere the full file path is appended to pv.tmp, so "/tmp/pv" and
                        // "/home/u/capa.png" give "/tmp/pv/home/u/capa.png" before conversion.
                        urlcapatmp = Utils.renomeiaParaJPG(ConfigSessao.getPropriedade("pv.tmp") + file[jj].toString());
                    }
                    String urlcapa = file[jj].toString();

                    properties.setVariavel("URL CAPA TMP", urlcapatmp);
                    properties.setVariavel("URL CAPA", urlcapa);

                } else if (file[jj].getName().toLowerCase().contains("estojo")) {
                    estojo++;

                    String urlestojotmp;
                    if (ConfigSessao.getPropriedade("os").toLowerCase().contains("win")) {
                        thumbsdir = ConfigSessao.getPropriedade("pv.tmp") + file[jj].getParent().substring(0) + filesep;
                        // Troca ':' da unidade por '_' no caminho temporário
                        urlestojotmp = thumbsdir.substring(0, 3) + thumbsdir.substring(3).replaceAll(":", "_") + Utils.renomeiaParaJPG(file[jj].getName());
                    } else {
                        urlestojotmp = Utils.renomeiaParaJPG(ConfigSessao.getPropriedade("pv.tmp") + file[jj].toString());
                    }
                    String urlestojo = file[jj].toString();

                    properties.setVariavel("URL ESTOJO TMP", urlestojotmp);
                    properties.setVariavel("URL ESTOJO", urlestojo);

                } else {
                    ql++;
                }
            }
        }
        properties.setVariavel("NUMERO DE LAMINAS", String.valueOf(ql));
        // Each sheet counts as two pages.
        properties.setVariavel("NUMERO DE PAGINAS", String.valueOf(ql * 2)); // Convênio de lâmina igual 2 páginas
        properties.setVariavel("NUMERO CAPA", String.valueOf(capa));
        properties.setVariavel("NUMERO ESTOJO", String.valueOf(estojo));
        return ql;
    }

    /**
     * Returns the list built by the last getQtLaminas call, or null if it never ran.
     */
    public ArrayList<File> getFilet() {
        return filet;
    }

    /**
     * Writes one key into the main configuration file, leaving properties pointed at it.
     */
    public void setPadrao(String chave, String valor) {
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        properties.setVariavel(chave, valor);
    }

    // Abre o diálogo de progresso da seleção
    public void marcaTodas() {
        if (progressSelecao == null) {
            progressSelecao = new ProgressSelecao(null, "Selecionando arquivos", true, this);
            progressSelecao.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        }
        progressSelecao.setVisivel(true, painelID);
    }

    // Seleciona todas as imagens do painel atual
    public void selecionaTodas() {
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        // Read before properties is re-targeted, because the following lines switch it to the
        // binding file and then the loop switches it to the order file.
        boolean encader = properties.getVariavel("SERVICO").equals("encad");
        String encadcfg = ConfigSessao.getPropriedade("CONFIG_ENCAD");
        properties.setFilename(encadcfg);
        // Box files are accepted only when the binding configuration puts a photo on the box.
        boolean estojo = properties.getVariavel("FOTO ESTOJO").equals("foto no estojo")
                || properties.getVariavel("ESTOJO").equals("box c/foto");
        // Cover files are accepted only for the listed cover types that use a photo.
        boolean capas = properties.getVariavel("CAPA").equals("revestida com foto")
                || properties.getVariavel("CAPA").equals("foto na frente")
                || properties.getVariavel("CAPA").equals("foto na frente e verso")
                || properties.getVariavel("CAPA").equals("foto na frente com acrilico")
                || properties.getVariavel("CAPA").equals("janela com foto")
                || properties.getVariavel("CAPA").equals("magnetica com foto");
        String pedido = ConfigSessao.getPropriedade("PEDIDOCFG");

        int jasele, sele, notsele, atencao, qualiencad, semestcapa;

        try {
            if (painelThumbSelecao != null && painelThumbSelecao[painelID] != null) {
                totalfile = painelThumbSelecao[painelID].getFullFileList().length;

                // An empty panel throws and the catch below only reports it, so no summary dialog
                // is shown.
                if (totalfile == 0) {
                    throw new IllegalStateException("Nenhum arquivo disponível para seleção.");
                }

                java.util.List<ThumbSelecaoController> controllers = painelThumbSelecao[painelID].getThumbControllers();

                if (controllers == null || controllers.isEmpty()) {
                    throw new IllegalStateException("Lista de controllers vazia ou não inicializada.");
                }
                // Reinicialização do diálogo de progresso
                if (progressSelecao == null) {
                    progressSelecao = new ProgressSelecao(null, "Selecionando arquivos", true, this);
                    progressSelecao.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
                }

                // Progress restarts at 0 with the file count as maximum for this panel.
                progressSelecao.setProgressValue(0);
                progressSelecao.setProgressMax(totalfile);
                progressSelecao.setLabel3();

                // Preparação do diretório temporário
                String thumbsdir;
                // "inux" matches both "Linux" and "linux". The first file's parent, without its
                // leading '/', is appended, so "/tmp/pv/" and "/home/u/Fotos" give
                // "/tmp/pv/home/u/Fotos/".
                if (ConfigSessao.getPropriedade("os").contains("inux")) {
                    thumbsdir = ConfigSessao.getPropriedade("pv.tmp") + painelThumbSelecao[painelID].getFullFileList()[0].getParent().substring(1) + filesep;
                } else {
                    thumbsdir = ConfigSessao.getPropriedade("pv.tmp") + painelThumbSelecao[painelID].getFullFileList()[0].getParent().substring(0) + ConfigSessao.getPropriedade("file.separator");
                    // On other systems colons after the drive prefix become '_', so the temporary
                    // path holds no second drive letter.
                    thumbsdir = thumbsdir.substring(0, 3) + thumbsdir.substring(3).replaceAll(":", "_");
                }
                // mkdirs also creates missing parent folders of the temporary thumbnail directory.
                if (!(new File(thumbsdir)).exists()) {
                    new File(thumbsdir).mkdirs();
                }

                // Inicialização de contadores
                processados = jasele = sele = notsele = atencao = qualiencad = semestcapa = 0;
                String fcapa = null, festojo = null;

                // Processamento de arquivos
                for (int i = 0; i < totalfile; i++) {
                    // Re-pointed on every pass so the lookup below always reads the order file,
                    // wherever the previous pass's calls left the shared object pointing.
                    properties.setFilename(pedido);
                    processados++;

                    boolean aceita = true;
                    String nomeArquivo = painelThumbSelecao[painelID].getFullFileList()[i].getName();
                    progressSelecao.setLabel1(nomeArquivo);
                    progressSelecao.setLabel2();
                    // Entries are keyed by panel and name, so panel 0's "foto.jpg" is
                    // "0-foto.jpg", the same shape mostraPedido keeps when sending.
                    String arquivo = properties.getVariavel(painelID + "-" + nomeArquivo);

                    // Verificação especial para encadernação
                    if (encader) {
                        // With a cover option that uses no photo, cover files are rejected and the
                        // last such name is kept for the summary; box files follow the same rule.
                        if (nomeArquivo.toLowerCase().contains("capa") && !capas) {
                            aceita = false;
                            fcapa = nomeArquivo;
                        }
                        if (encader && nomeArquivo.toLowerCase().contains("estojo") && !estojo) {
                            aceita = false;
                            festojo = nomeArquivo;
                        }
                    }

                    // Sem controlador para este arquivo, encerra o processamento
                    if (i >= controllers.size()) {
                        break;
                    }
                    ThumbSelecaoController selecaoController = controllers.get(i);
                    if (selecaoController != null) {
                        // Outside binding, a file already in the order file counts as selected and
                        // is left as is; binding ignores existing entries and checks each file
                        // again.
                        if (arquivo != null && !encader) {
                            jasele++;
                        } else if (aceita) {
                            if (!selecaoController.getSelecionado()) {
                                // The quantity chosen for this run is applied before the default
                                // configuration, then selection is attempted; getSelecionado
                                // afterwards tells whether it was accepted.
                                selecaoController.setQuantidade(getQuant());
                                selecaoController.setConfigPadrao();
                                selecaoController.setSelecionar();

                                // Contagem de seleção
                                if (selecaoController.getSelecionado()) {
                                    sele++;
                                } else {
                                    notsele++;
                                }
                            } else {
                                jasele++;
                            }

                            // Análise de qualidade
                            if (selecaoController.getSelecionado()) {
                                if (encader) {
                                    if ("2".equals(selecaoController.getQualidade())) {
                                        qualiencad++;
                                    }
                                } else if (selecaoController.getQualidade() != null
                                        && !"1".equals(selecaoController.getQualidade())) {
                                    atencao++;
                                }
                            }
                        } else {
                            // Files refused by the cover or box rule are counted here, giving the
                            // summary its skipped cover and box notes.
                            semestcapa++;
                        }

                        // Atualização da barra de progresso
                        progressSelecao.setProgressValue(processados);

                        progressSelecao.fimSelecao();

                        // Verificação de pausa/aborto
                        while (progressSelecao.pausa_on && !progressSelecao.abort) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                progressSelecao.pausa_on = false;
                                break;
                            }
                        }

                        // Tratamento de aborto
                        if (progressSelecao.abort) {
                            progressSelecao.fimSelecao();
                            handleSelectionResult(jasele, sele, notsele, atencao, qualiencad, semestcapa, fcapa, festojo, true);
                            return;
                        }
                    }
                }

                // Finalização da seleção
                handleSelectionResult(jasele, sele, notsele, atencao, qualiencad, semestcapa, fcapa, festojo, false);
                // Verificação de seleção automática para encadernação
                if (encad) {
                    int tabCount = jTabbedPane.getTabCount();
                    if (painelID == 0 && tabCount == 2) {
                        clickSelecionarTodas(1);
                    } else if (painelID == 1 && tabCount == 3) {
                        clickSelecionarTodas(2);
                    }
                }
            } else {
                throw new IllegalStateException("Painel de seleção não inicializado.");
            }
        } catch (NullPointerException ex) {
            BugsnagManager.notify(ex);
        } catch (IllegalStateException ex) {
            BugsnagManager.notify(ex);
        }
    }

    // Método auxiliar para gerenciar resultados da seleção
    private void handleSelectionResult(int jasele, int sele, int notsele, int atencao, int qualiencad,
            int semestcapa, String fcapa, String festojo, boolean aborta) {
        StringBuilder texto = new StringBuilder("<html>");
        String texto1 = "";
        String texto2 = "";
        String texto3 = "";
        String texto4 = "";
        String texto5 = "";
        String texto6 = "";

        // Lógica de construção de mensagem de resultado
        if (jasele == 1) {
            texto1 = "1 arquivo já estava selecionado.<br>";
        } else if (jasele > 1) {
            texto1 = jasele + " arquivos já estavam selecionados.<br>";
        }

        if (sele == 1) {
            texto2 = "Foi selecionado agora 1 arquivo.<br>";
        } else {
            texto2 = "Foram selecionados agora " + sele + " arquivos.<br>";
        }

        // Only one of qualiencad and atencao can be non-zero in a run, so texto3 ends up holding
        // at most one warning.
        if (qualiencad > 0) {
            texto3
                    = "<strong>ATENÇÃO!<br></strong>Os arquivos marcados com <img src='"
                    + this.getClass().getResource("/br/com/norlavik/imagens/ajuda.png")
                    + " '>foram selecionados,<br>porém requerem sua atenção.<br><br>"
                    + "Clique em OK e posicione o mouse sobre o icone indicado,<br>para ver a avaliação do arquivo.<br><br>";
        }

        if (atencao > 0) {
            texto3
                    = "<strong>ATENÇÃO!<br></strong>Os arquivos marcados com <img src='"
                    + this.getClass().getResource("/br/com/norlavik/imagens/e3i.png")
                    + " '>foram selecionados,<br>porém estão com baixa resolução.<br>";
        }

        if (notsele > 0) {
            texto4
                    = "<strong>ATENÇÃO!<br></strong>Os arquivos marcados com <img src='"
                    + this.getClass().getResource("/br/com/norlavik/imagens/e4i.png")
                    + " '>não foram selecionados.<br>"
                    + "Possíveis causas são:<br>"
                    + "- arquivo excede o limite de 50 Megapixel;<br>"
                    + "- arquivo pequeno para o tamanho pedido;<br>"
                    + "- perfil de cor não suportado;<br>"
                    + "- arquivo corrompido.<br>";
        }

        // Cover and box notes appear only when files were skipped and their names were recorded.
        if (semestcapa > 0) {
            if (fcapa != null) {
                texto5
                        = "<strong>ATENÇÃO!<br></strong>O arquivo " + fcapa
                        + " não foi selecionado porque a<br>"
                        + "capa escolhida não utiliza foto.<br>";
            }
            if (festojo != null) {
                texto6
                        = "<strong>ATENÇÃO!<br></strong>O arquivo " + festojo
                        + " não foi selecionado porque o<br>"
                        + "estojo ou box não utiliza foto.<br>";
            }
        }

        // Montar a mensagem final
        texto.append(texto1)
                .append(texto2)
                .append(texto3)
                .append(texto4)
                .append(texto5)
                .append(texto6)
                .append("</html>");

        // Exibição de mensagem baseada no tipo de seleção
        if (aborta) {
            // Lógica especial para seleção abortada
            if (sele == 1) {
                texto2 = "Foi selecionado agora 1 arquivo.<br>Deseja realmente cancelar?<br><br>";
            } else {
                texto2 = "Foram selecionados agora " + sele + " arquivos.<br>Deseja realmente cancelar?<br><br>";
            }

            // The abort dialog discards the earlier summary and keeps only the two counts plus the
            // question.
            texto = new StringBuilder("<html>")
                    .append(texto1)
                    .append(texto2)
                    .append("</html>");

            Object[] opcoes = {"Sim", "Não"};
            int op1 = JOptionPane.showOptionDialog(null,
                    texto.toString(), "Confirmação",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, opcoes, null);
            // Fecha a progressSelecao agora que a resposta foi recebida
            if (progressSelecao != null) {
                SwingUtilities.invokeLater(() -> {
                    progressSelecao.setVisible(false);
                    progressSelecao.dispose();
                });
            }
            // "Sim" unmarks the current panel the same way as option 0 of the cancel handler.
            if (op1 == JOptionPane.YES_OPTION) {
                try {
                    // Apaga as selecoes da pasta atual
                    int thumbs = painelThumbSelecao[painelID].getFull_File_List_Length();
                    if (thumbs > 0) {
                        java.util.List<ThumbSelecaoController> controllers
                                = painelThumbSelecao[painelID].getThumbControllers();
                        for (int j = 0; j < thumbs && j < controllers.size(); j++) {
                            controllers.get(j).desmarcarSelecao();
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, "Nenhuma imagem foi selecionada");
                    }
                } catch (NullPointerException ex) {
                    BugsnagManager.notify(ex);
                }
            }
        } else {
            JOptionPane.showMessageDialog(null, texto.toString(),
                    "Confirmação", JOptionPane.INFORMATION_MESSAGE);
            // After a completed run the quantity falls back to "1" for the next selection.
            setQuant("1");
        }
    }

    /**
     * Quantity text applied to each newly selected file by selecionaTodas; null until a handler
     * first sets it.
     */
    public String getQuant() {
        return opcao_quant;
    }

    public void setQuant(String quant) {
        opcao_quant = quant;
    }

    /**
     * Lets other classes move the current panel without selecting a tab.
     */
    public void setPainelID(int id) {
        this.painelID = id;
    }

    /**
     * Shows an error notice for a numeric code and always ends the process with status 0. Codes 1
     * to 10 pick a label and show the generic notice with order number and code; code 11 shows its
     * own notice; any other code shows nothing. Code 3, for instance, shows the generic text
     * ending in "3 - Erro validação do usuário (RegUser)".
     */
    public void fechaErro(int codigo) {
        String mensagem;
        boolean errof = true;

        // Determinar mensagem de erro baseada no código
        String erro;
        switch (codigo) {
            case 1 ->
                erro = "Erro de conexão FTP (UpManager)";
            case 2 ->
                erro = "Erro na atualização do pedido";
            case 3 ->
                erro = "Erro validação do usuário (RegUser)";
            case 4 ->
                erro = "Erro de conexão SQL (RegUser)";
            case 5 ->
                erro = "Erro SQL/FTP (RegUser)";
            case 6 ->
                erro = "Erro de conexão SQL (driver SQL)";
            case 7 ->
                erro = "Erro de conexão SQL (CriaPedido)";
            case 8 ->
                erro = "Erro de conexão (UpManager) ao enviar formulário do pedido";
            case 9 ->
                erro = "Erro de conexão SQL (UpManager) Update s";
            case 10 ->
                erro = "Erro de conexão (UpManager) ao enviar arquivos";
            case 11 -> {
                erro = "Alguns arquivos não foram enviados";
                mensagem = "<html><font color=black>Alguns arquivos não foram enviados corretamente, o PhotoKiosk será fechado.<br>"
                        + "Reinicie o PhotoKiosk e prossiga com o envio, se o erro persistir ligue para nós<br>"
                        + "informando a ordem de serviço     </font>"
                        + "<font color=red >" + ConfigSessao.getPropriedade("_numero_os")
                        + "<br></font>e o erro número <font color=red>"
                        + codigo + " - " + erro
                        + " </font><br><br><font color=black>Loja Alfa e Loja Beta<br>WhatsApp (00) 90000-0001 opção 3</font></html>";
                errof = false;
                JOptionPane.showMessageDialog(
                        null, mensagem, "Erro ", JOptionPane.ERROR_MESSAGE);
            }
            default -> {
                erro = "Erro SQL/FTP desconhecido)";
                errof = false;
            }
        }
        if (errof) {
            mensagem = ("<html><font color=black>Ocorreu um erro inesperado e o PhotoKiosk será fechado.<br>"
                    + "Reinicie o PhotoKiosk e se o erro persistir ligue para nós<br>"
                    + "informando a ordem de serviço </font>"
                    + "<font color=red >" + ConfigSessao.getPropriedade("_numero_os")
                    + "<br></font>e o erro número <font color=red>"
                    + codigo + " - " + erro
                    + " </font><br><br><font color=black>Loja Alfa e Loja Beta<br>WhatsApp (00) 90000-0001 opção 3</font></html>");
            JOptionPane.showMessageDialog(
                    null, mensagem, "Erro ", JOptionPane.ERROR_MESSAGE);
        }
        System.exit(0);
    }

    // Método auxiliar para atualizar tarefas completas
    public synchronized void setTaskComplete(String taskName, boolean status) {
        switch (taskName) {
            case "upload" ->
                enviado = status;
            case "cartAddition" ->
                adicionado = status;
            case "metodoEntrega" -> {
                entregametodo = status;
                finalizaPedido = new FinalizaPedido(this, painelThumbPedido);
            }
            case "finalizar" ->
                finalizar = status;
            default -> {
            }
        }

        // Verifica se todas as tarefas foram concluídas
        if (enviado && adicionado && finalizar && entregametodo) {
            finalizarOS();
        }
    }

    // Finalização do pedido
    public void finalizarOS() {
        // Criando um ExecutorService com uma única thread
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Esta tarefa será executada para finalizar o pedido de forma assíncrona
        executor.execute(() -> {

            try {
                // Etapa 1: Define método de pagamento e cancela o pagamento se houver falha
                int orderId;
                // Progresso de 96%
                atualizarUI(96);
                atualizarUI("Obtendo cotação ", "blue");
                // A return of 0 means the quote could not be registered; the payment is cancelled
                // and the cancellation result is shown in the notice.
                if ((orderId = finalizaPedido.setPaymentMethod()) == 0) {
                    handleError("Erro ao registrar pedido.", CancelaMercadoPago.cancelaMercadoPago());
                    return;
                }
                atualizarUI("Cotação: " + orderId, "blue");
                // Etapa 2: gera pedido
                // Progresso de 97%
                atualizarUI(97);
                atualizarUI("Gerando pedido da cotação: " + orderId, "blue");
                // Confirma que o pedido foi gerado
                if ((!ConsultaOrder.consultaOrder(orderId))) {
                    handleError("Erro ao confirmar pedido.", CancelaMercadoPago.cancelaMercadoPago());
                    return;
                }

                // Etapa 3: Atualiza status da Ordem de Serviço
                // Progresso de 98%
                atualizarUI(98);
                atualizarUI("Atualizando status da Ordem de Serviço", "blue");
                // An empty string means the status update succeeded; any other value is the error
                // text for the notice.
                String resultadoStatus = atualizaStatusOs();
                // metodo superior retornará vazio caso não haja erro, se o retorno for text significa que houve erro
                if (!resultadoStatus.isEmpty()) {
                    // No payment was cancelled at this step, so the notice shows a fixed
                    // placeholder as the cancellation result.
                    handleError(resultadoStatus, "Não se aplica.");
                    return;
                }

                // Se chegou aqui é porque tudo correu bem, pedido finalizado com sucesso
                SwingUtilities.invokeLater(this::finalizarPedidoComSucesso);

            } catch (Exception e) {
                BugsnagManager.notify(e);
            } finally {
                executor.shutdown();
            }

        });
    }

    // Método para tratar erros e exibir mensagens
    private void handleError(String mensagemErro, String resultadoCancelamento) {
        SwingUtilities.invokeLater(() -> exibirMensagemReinicio(resultadoCancelamento, mensagemErro));
    }

    // Método para exibir a mensagem de reinício
    private void exibirMensagemReinicio(String resultadoCancelamento, String motivoErro) {
        String mensagem = criarMensagemReinicio(resultadoCancelamento, motivoErro);
        JOptionPane.showMessageDialog(null, mensagem, "Reinício Necessário", JOptionPane.INFORMATION_MESSAGE);
        encerrarAplicacao();
    }

    // Método para criar a mensagem de erro formatada
    private String criarMensagemReinicio(String resultadoCancelamento, String motivoErro) {
        return "<html><font color=black>Oops! Algo deu errado." + // Mensagem de erro amigável
                "<br>Detalhes: " + motivoErro + "<br><br>" + // Motivo do erro
                "Resultado do cancelamento do pagamento: <font color=red>" + resultadoCancelamento + "</font><br><br>" + // Resultado do cancelamento do pagamento
                "Vamos fechar o PhotoKiosk. No próximo diálogo, clique em 'Suspender' para preservar sua seleção.<br>" + // Instrução para preservar a seleção
                "Após reiniciar o PhotoKiosk, clique em 'Enviar' para tentar novamente.<br><br>" + // Instrução para tentar novamente
                "Agradecemos pela paciência. Para dúvidas ou problemas, entre em contato conosco.<br>" + // Mensagem de agradecimento
                "WhatsApp: (00) 90000-0001<br></font></html>"; // Informação de contato
    }

    // Método para encerrar a aplicação com o progresso específico
    private void encerrarAplicacao() {
        if (btSair != null) {
            ConfigSessao.setPropriedade("fechar", "65");
            btSair.doClick();
        } else {
            System.exit(0);
        }
    }

    //atualiza status do pedido no servidor
    public String atualizaStatusOs() {
        String erro = "";
        if (ConfigSessao.getPropriedade("_pago").equals("px")) {
            // Faz o update do status na Ordem de Serviço
            if (!StatusPedidoHttp.statusPedido(this, "p", "0")) {
                erro = "Erro! não foi possível atualizar status do pedido";
                atualizarUI("Erro na Atualização do status da Ordem de Serviço", "red");
                ConfigSessao.setPropriedade("_paymentid", "");
                return erro;
            } else {
                try {
                    // Finalization runs off the event thread; the modal code view is shown on it.
                    SwingUtilities.invokeAndWait(() -> {
                        QrcodePixView pix = new QrcodePixView(this, true);
                        // When the code cannot be built, only a red message is shown and
                        // finalization continues.
                        if (pix.qrmp()) {
                            pix.setVisible(true);
                        } else {
                            atualizarUI("Erro na exibição da imagem do QRcode", "red");
                        }
                    });
                } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
                    BugsnagManager.notify(e);
                }
            }

        } else if (!StatusPedidoHttp.statusPedido(this, "s", "0")) {
            erro = "Erro! não foi possível atualizar status do pedido";
            atualizarUI("Erro na Atualização do status da Ordem de Serviço", "red");
            return erro;
        }
        atualizarUI(99);
        atualizarUI("Pedido Finalizado!", "white");
        atualizarUI(100);
        ConfigSessao.setPropriedade("fechar", "100");
        // The finish button text is changed on the event thread.
        SwingUtilities.invokeLater(() -> {
            painelThumbPedido.jButtonFinalizar.setIcon(null);
            painelThumbPedido.jButtonFinalizar.setText("Finalizado");
        });
        return erro;
    }

    // Método para tratar sucesso, exibindo opção de enviar novo pedido ou sair
    public void finalizarPedidoComSucesso() {
        // Obtém as configurações com base no local
        Map<String, String> configlocal = getConfiguracoesPorLocal(ConfigSessao.getPropriedade("ceporigem"));

        Object[] opcoes = {"Enviar novo pedido", "Sair"};

        // HTML com configuração local
        String msg = "<html><body>"
                + "    <table style='border-collapse: collapse; width: 600px; margin: auto;'>"
                + "        <tr>"
                + "            <td colspan='2' style='text-align: center; font-size: 14px; font-weight: bold;'>"
                + "                Pedido enviado com sucesso!"
                + "            </td>"
                + "        </tr>"
                + "        <tr>"
                + "            <td colspan='2' style='text-align: center; font-size: 14px;'>"
                + "                Anote o número da ordem de serviço: <font color='red'>" + ConfigSessao.getPropriedade("_numero_os") + "</font>"
                + "            </td>"
                + "        </tr>"
                + "    </table>"
                + "    <table style='border-collapse: collapse; width: 600px; margin: auto; font-size: 10px;'>"
                + "        <thead>"
                + "            <tr>"
                + "                <th style='border: 1px solid #cccccc; background-color: #c4c4c4; text-align: center; padding: 8px; width: 20%;'>"
                + "                    Status do pedido"
                + "                </th>"
                + "                <th style='border: 1px solid #cccccc; background-color: #c4c4c4; text-align: center; padding: 8px; width: 80%;'>"
                + "                    Descrição"
                + "                </th>"
                + "            </tr>"
                + "        </thead>"
                + "        <tbody>"
                + "            <tr>"
                + "                <td style='border: 1px solid #cccccc; background-color: #e0e0e0; text-align: center; padding: 8px;'>"
                + "                    Pendente"
                + "                </td>"
                + "                <td style='border: 1px solid #cccccc;  background-color: #e0e0e0; padding: 8px;'>"
                + "                    Ocorre após o envio e até o processamento do pedido (tempo médio de 1 min)"
                + "                </td>"
                + "            </tr>"
                + "            <tr>"
                + "                <td style='border: 1px solid #cccccc; background-color: #e0e0e0; text-align: center; padding: 8px;'>"
                + "                    Os recebida"
                + "                </td>"
                + "                <td style='border: 1px solid #cccccc;  background-color: #e0e0e0;padding: 8px;'>"
                + "                    Neste ponto, seu pedido já está em produção <font color='red'>(será impossível cancelar)</font><br>"
                + "                    - Revelação em papel brilhante ou fosco - até 2hs<br>"
                + "                    - Revelação em papel Silk - até 24hs<br>"
                + "                    - Grandes formatos - até 48hs<br>"
                + "                    * Para Motoboy adicionar 1 dia útil <br>"
                + "                    * Para Sedex adicionar 1 dia útil + o prazo dos Correios "
                + "                </td>"
                + "            </tr>"
                + "            <tr>"
                + "                <td style='border: 1px solid #cccccc;  background-color: #e0e0e0;text-align: center; padding: 8px;'>"
                + "                    Serviço pronto"
                + "                </td>"
                + "                <td style='border: 1px solid #cccccc;  background-color: #e0e0e0;padding: 8px;'>"
                + "                    Seu pedido saiu do laboratório e está disponível " + configlocal.get("loja")
                + "                </td>"
                + "            </tr>"
                + "            <tr>"
                + "                <td style='border: 1px solid #cccccc; background-color: #e0e0e0; text-align: center; padding: 8px;'>"
                + "                    Serviço entregue"
                + "                </td>"
                + "                <td style='border: 1px solid #cccccc; background-color: #e0e0e0; padding: 8px;'>"
                + "                    Você já retirou o serviço ou está em trânsito para entrega."
                + "                </td>"
                + "            </tr>"
                + "        </tbody>"
                + "    </table>"
                + "    <table style='border-collapse: collapse; width: 600px; margin: auto; margin-top: 0px; font-size: 10px;'>"
                + "        <tr>"
                + "            <td colspan='2' style='text-align: left; padding: 2px; width: 100%;'>"
                + "                <span>Acompanhe o status do seu pedido em " + configlocal.get("site") + " ou app PhotoKiosk para smartphone</span>"
                + "            </td>"
                + "        </tr>"
                + "        <tr>"
                + "            <td colspan='2' style='text-align: left; padding: 4px; width: 100%;'>"
                + "                <span>" + configlocal.get("contato") + "</span>"
                + "            </td>"
                + "        </tr>"
                + "    </table>"
                + "</body></html>";

        // Exibe o JOptionPane e captura a escolha do usuário
        int conf = JOptionPane.showOptionDialog(null, msg, "Atenção",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, null);

        // Informa o progresso para fechar
        ConfigSessao.setPropriedade("fechar", "0");

        // Apagar o qrcode dos arquivos
        atualizarUI(0);
        // The payment code files are named after the order number inside the user's program
        // folder.
        File qr = new File(ConfigSessao.getPropriedade("pv.user.home") + "QR_" + ConfigSessao.getPropriedade("_numero_os") + ".png");
        if (qr.exists()) {
            qr.delete();
        }
        qr = new File(ConfigSessao.getPropriedade("pv.user.home") + "QR_" + ConfigSessao.getPropriedade("_numero_os") + ".txt");
        if (qr.exists()) {
            qr.delete();
        }
        // Avaliando a escolha do usuário
        if (conf == JOptionPane.YES_OPTION) {
            // Ação para "Enviar novo pedido"
            criarNovoPedido();
        } else {
            // Ação para "Sair" ou fechar a janela
            String email = ConfigSessao.getPropriedade("EMAIL", "");
            String cep = ConfigSessao.getPropriedade("ceporigem");

            // Verifica o domínio do e-mail para evitar pagina de avaliação
            if (email.contains("@pcf.com") || email.contains("@pcd.com")) {
                // Não abre a página de avaliação
            } else {
                // The page code depends on whether the origin postal code equals one fixed value;
                // the code is never empty, so the page always opens outside the two domains.
                String codigoSite = cep.equals("30112-020") ? "1" : "2";
                if (!codigoSite.isEmpty()) {
                    new AbrePagina().abrePagina(codigoSite, "f");
                }
            }
            // Fecha o programa
            Quit(true);
        }
    }

    // Método auxiliar para definir a configuração local
    private Map<String, String> getConfiguracoesPorLocal(String local) {
        Map<String, String> config = new java.util.HashMap<>();
        if (local.equals("30112-020")) {
            config.put("contato", "telefone (00) 3000-0002 ou WhatsApp (00) 90000-0002");
            config.put("loja", "na loja Beta na Avenida Exemplo");
            config.put("site", "loja-beta.example");
        } else {
            config.put("contato", "telefone (00) 3000-0001 ou WhatsApp (00) 90000-0001");
            config.put("loja", "na loja Alfa na Rua Exemplo");
            config.put("site", "loja-alfa.example");
        }
        return config;
    }

    // Métodos de atualização de UI
    public void atualizarUI(String mensagem, String cor) {
        painelThumbPedido.setTextoMsg(mensagem, cor);
    }

    /**
     * Sets the order panel's progress bar directly; finalizarOS uses it for the 96 to 100 percent
     * steps.
     */
    public void atualizarUI(int t) {
        painelThumbPedido.jProgressBar1.setValue(t);
    }

    // Métodos de limpeza
    public void Quit(boolean deleta) {
        if (deleta) {
            delepedido();
            delearquivos();
            limpapadrao();
        }
        System.exit(0);
    }

    /**
     * Opening a FileWriter without append truncates the file to zero bytes; the file itself stays,
     * so later size tests see it as empty.
     */
    public void delepedido() {
        File file = new File(ConfigSessao.getPropriedade("PEDIDOCFG"));
        if (file.exists()) {
            try (FileWriter fw = new FileWriter(file, false)) {
                fw.flush();
            } catch (IOException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    /**
     * Resets the main configuration's defaults and customer fields, setting PADRAO_T to
     * "Selecionar", which verificaPadrao treats as unset, clears the radio groups, then blanks the
     * binding configuration's keys. properties is left pointed at the binding file.
     */
    public void limpapadrao() {
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        properties.setVariavel("PADRAO_T", "Selecionar");
        properties.setVariavel("PADRAO_P", "");
        properties.setVariavel("PADRAO_C", "");
        properties.setVariavel("PADRAO_B", "");
        properties.setVariavel("PADRAO_M", "");
        properties.setVariavel("PADRAO_CM", "");
        properties.setVariavel("PADRAO_F", "");
        properties.setVariavel("PADRAO_CF", "");
        properties.setVariavel("PADRAO_Q", "0");
        properties.setVariavel("LIBERADO", "");
        properties.setVariavel("ENTREGA", "");
        properties.setVariavel("PRECO", "");
        properties.setVariavel("CODCLIS", "");
        properties.setVariavel("NOMECLI", "");
        properties.setVariavel("TELCLI", "");
        properties.setVariavel("CELCLI", "");
        properties.setVariavel("CODCLI", "");
        properties.setVariavel("EMAILCLI", "");
        properties.setVariavel("CODV", "");
        properties.setVariavel("SINAL", "");
        properties.setVariavel("OBS", "");
        properties.setVariavel("SERVICO", "");
        properties.setVariavel("ADICIONAR", "");
        properties.setVariavel("MODELO", "");
        properties.setVariavel("ORIENTACAO", "");
        // Additional information kept only in the session is cleared too.
        ConfigSessao.setPropriedade("_informacoes_adicionais", "");

        // Limpa a Seleçao do ButtonGroup
        papel.clearSelection();
        cor.clearSelection();
        margem.clearSelection();
        borda.clearSelection();
        filete.clearSelection();

        // From here every write goes to the binding file, including the later PADRAO_T and
        // PADRAO_P writes.
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        properties.setVariavel("LAMINACAO FOTO", "");
        properties.setVariavel("CORTE", "");
        properties.setVariavel("ESTOJO", "");
        properties.setVariavel("DETALHES", "");
        properties.setVariavel("CAPA", "");
        properties.setVariavel("INICIAIS", "");
        properties.setVariavel("NOMES", "");
        properties.setVariavel("CONTRA CAPA", "");
        properties.setVariavel("CANTONEIRA", "");
        properties.setVariavel("COR CANTONEIRA", "");
        properties.setVariavel("COR DA LINHA", "");
        properties.setVariavel("LAMINACAO CAPA", "");
        properties.setVariavel("OBSENCAD", "");
        properties.setVariavel("ALBUM FECHADO", "");
        properties.setVariavel("ALBUM ABERTO", "");
        properties.setVariavel("ORIENTACAO", "");
        properties.setVariavel("TIPO DE PAGINAS", "");
        properties.setVariavel("NUMERO DE PAGINAS", "");

        properties.setVariavel("MATERIAL DA CAPA", "");
        properties.setVariavel("MATERIAL DO ESTOJO", "");
        properties.setVariavel("FOTO ESTOJO", "");
        properties.setVariavel("ACRILICO ESTOJO", "");
        properties.setVariavel("NUMERO DE LAMINAS", "");
        properties.setVariavel("URL CAPA", "");
        properties.setVariavel("URL CAPA TMP", "");
        properties.setVariavel("URL ESTOJO", "");
        properties.setVariavel("URL ESTOJO TMP", "");
        properties.setVariavel("NUMERO CAPA", "");
        properties.setVariavel("NUMERO ESTOJO", "");
        properties.setVariavel("PADRAO_TV", "");
        properties.setVariavel("PADRAO_TH", "");
        properties.setVariavel("PADRAO_RH", "");
        properties.setVariavel("PADRAO_RV", "");

        properties.setVariavel("MENOR PAPELAO CAPA", "");
        properties.setVariavel("MAIOR PAPELAO CAPA", "");
        properties.setVariavel("MENOR CAPA", "");
        properties.setVariavel("MAIOR CAPA", "");
        properties.setVariavel("LOMBADA", "");
        properties.setVariavel("FUGA", "");
        properties.setVariavel("ALBUM BOX", "");
        properties.setVariavel("VALOR", "");
        properties.setVariavel("PADRAO_T", "");
        properties.setVariavel("PADRAO_P", "");

        // limpa valores capa magnetica
        properties.setVariavel("MENOR CAPA MAGNETICA", "");
        properties.setVariavel("MAIOR CAPA MAGNETICA", "");
    }

    /**
     * Pega o diretório que contém as os PhotoKiosk usadas nas sessões e apaga
     * todos
     */
    public void delearquivos() {
        File file = new File(ConfigSessao.getPropriedade(PATH_OS_KEY));
        // Before an order exists PATH_OS is "", which names the working folder.
        if (!file.getPath().isEmpty() && file.exists()) {
            File[] list = file.listFiles();
            for (File filedele : list) {
                try {
                    filedele.delete();
                } catch (Exception ex) {
                    BugsnagManager.notify(ex);
                }
            }
        }
    }

    // Métodos de acesso mantidos para compatibilidade
    public PainelThumbsSelecao getPainelThumbSelecao() {
        return painelThumbSelecao[painelID];
    }

    /**
     * Prepares a fresh binding import: encad true makes the cancel click clear all folders and the
     * order without asking, then all tabs are removed. encad stays true afterwards.
     */
    public void resetAlbumBox() {
        encad = true;
        int k = jTabbedPane.getTabCount();
        if (k > 0) {
            btCancelar.doClick();
            jTabbedPane.removeAll();
        }
    }

    /**
     * Re-enables the import, job-type and select buttons; send and cancel keep their current
     * state.
     */
    public void restauraOpcao() {
        btRevelacao.setEnabled(true);
        btImpressao.setEnabled(true);
        btFineArt.setEnabled(true);
        btFotoProduto.setEnabled(true);
        btImporta.setEnabled(true);
        btAlbumBox.setEnabled(true);
        btEncadernacao.setEnabled(true);
        btSelecionar.setEnabled(true);
    }

    // Contagem de Imagens
    public int getPainelCount() {
        return jTabbedPane.getTabCount();
    }

    /**
     * Sums the file counts of every tab, selecting each tab in turn, so painelID and the active
     * progress panel end on the last tab.
     */
    public int getImageCount() {
        int i = getPainelCount();
        int q = 0;
        for (int x = 0; x < i; x++) {
            jTabbedPane.setSelectedIndex(x);

            q += painelThumbSelecao[x].getFull_File_List_Length();
        }

        return q;
    }

    /**
     * Bounds- and null-safe count for one panel, used by the tab change handler where the index
     * may be -1.
     */
    private int getImageCount(int panelId) {
        if (panelId < 0 || panelId >= painelThumbSelecao.length || painelThumbSelecao[panelId] == null) {
            return 0;
        }
        return painelThumbSelecao[panelId].getImageCount();
    }

    public void clickBtImporta() {

        btImporta.doClick();

    }

    public void clickBtSair() {
        btSair.doClick();
    }

    /**
     * Cancels every folder from the last tab to the first without prompting by forcing encad, then
     * re-enables the job buttons and restores encad, which each cancel click resets to false.
     */
    public void clickCancelaTodas() {
        // Armazena o valor original, pois o método pode ser chamado com encad já definido como true
        boolean encadanterior = encad;
        if (!encad) {
            encad = true;
        }
        int i = getPainelCount() - 1;
        for (int n = i; n > -1; n--) {
            jTabbedPane.setSelectedIndex(n);
            btCancelar.doClick();
        }
        restauraOpcao();
        encad = encadanterior;
    }

    /**
     * Creates the order folder if missing; mkdir creates only the last level, so its parent must
     * already exist. Import is enabled only after this runs.
     */
    public void setPathOs() {
        String pathos = ConfigSessao.getPropriedade("PATH_OS");
        if (!(new File(pathos)).exists()) {
            new File(pathos).mkdir();
        }
        btImporta.setEnabled(true);
    }

    /**
     * Size text stored by the select handler from PADRAO_T.
     */
    public void setTamanho(String t) {
        opcao_tamanho = t;
    }

    public String getTamanho() {
        return opcao_tamanho;
    }

    /**
     * Separate size text for large formats, set and read by other classes.
     */
    public void setTamanhoBig(String tamanho) {
        tamanho_big = tamanho;
    }

    public String getTamanhoBig() {
        return tamanho_big;
    }

    //<editor-fold defaultstate="collapsed" desc="Progress Methods">
    public void setActivePanel(int panelId) {
        synchronized (progressLock) {
            this.activePanelId = panelId;
            updateProgressBar();
        }
    }

    /**
     * Selecting the tab also fires the change listener, which moves painelID to the same panel.
     */
    public void setSelectPanel(int panelId) {
        jTabbedPane.setSelectedIndex(panelId);
        setActivePanel(panelId);
    }

    /**
     * Creates the panel's counter on first use; later calls only raise totalFiles, so 40 followed
     * by 25 keeps 40.
     */
    public void initProgressForPanel(int panelId, int totalFiles) {
        synchronized (progressLock) {
            panelProgressMap.computeIfAbsent(panelId, id -> new PanelProgress(totalFiles));
            PanelProgress progress = panelProgressMap.get(panelId);
            progress.totalFiles = Math.max(totalFiles, progress.totalFiles);
            updateProgressBar();
        }
    }

    /**
     * Clamps progress to the panel's total and ignores unknown panels; 50 reported for a total of
     * 40 stores 40, shown as 100 percent.
     */
    public void setProgressValueBar1(int panelId, int progress) {
        synchronized (progressLock) {
            PanelProgress panelProgress = panelProgressMap.get(panelId);
            if (panelProgress != null) {
                panelProgress.currentProgress = Math.min(progress, panelProgress.totalFiles);
                updateProgressBar();
            }
        }
    }

    /**
     * Computes the percentage on the event thread while holding the lock. For an active panel, 13
     * of 40 gives 32 by integer division; with no active panel the totals are pooled, so 10 of 20
     * and 5 of 10 give 15 of 30, which is 50.
     */
    private void updateProgressBar() {
        SwingUtilities.invokeLater(() -> {
            synchronized (progressLock) {
                if (activePanelId >= 0 && panelProgressMap.containsKey(activePanelId)) {
                    PanelProgress progress = panelProgressMap.get(activePanelId);
                    int percentage = (progress.currentProgress * 100) / progress.totalFiles;
                    statusBarPanel.setStatusBar1Value(percentage, "Painel " + activePanelId);
                } else {
                    int totalFiles = 0;
                    int totalProgress = 0;
                    for (PanelProgress progress : panelProgressMap.values()) {
                        totalFiles += progress.totalFiles;
                        totalProgress += progress.currentProgress;
                    }
                    int percentage = totalFiles > 0 ? (totalProgress * 100) / totalFiles : 0;
                    statusBarPanel.setStatusBar1Value(percentage, "Painel " + activePanelId);
                }
            }
        });
    }

    /**
     * Returns the status bar's current value; the panel id is not used.
     */
    public int getProgressValueBar1(int painelid) {
        return statusBarPanel.getStatusBar1Value();
    }

    /**
     * Reads the status bar's value and writes it back unchanged.
     */
    public void setProgressValueBar1(int painelId) {
        statusBarPanel.setStatusBar1Value(getProgressValueBar1(painelId));
    }
//</editor-fold>

    public void setProgressValueBarUpload(int progress) {
        statusBarPanel.setProgressUpload(progress);
    }

    public void resetProgressValueBarUpload() {
        statusBarPanel.resetProgressUpload();
    }

    public void setInfoText1(int q) {
        statusBarPanel.setQtNaPasta(q);
    }

    /**
     * Parses the count shown on the status bar; non-numeric text makes parseInt throw.
     */
    public int getQtNaPasta() {
        return (Integer.parseInt(statusBarPanel.getQtNaPasta()));
    }

    public void setFa(boolean fa) {
    }

    public void setInfoText2(int totalArquivosSelecionados) {
        statusBarPanel.setQtSelecionados(totalArquivosSelecionados);
    }

    public void setInfoText3(int totalQuantidadePedida) {
        statusBarPanel.setQtPedido(totalQuantidadePedida);
    }

    public void atualizaValorAcumulado(double preco) {
        statusBarPanel.setValorAcumulado(preco);
    }

    public void setInfoText2Zera() {
        statusBarPanel.setQtSelecionadosZ(0);
    }

    public void setInfoText3Zera() {
        statusBarPanel.setQtPedidoZ(0);
    }

    public void setInfoText4Zera() {
        statusBarPanel.setInfoText4Z(0.0);
    }

    public void setInfoText4(double valor) {
        statusBarPanel.setInfoText4Z(valor);
    }

    /**
     * Enables selection and cancel and asks the JVM to collect garbage, which it may ignore.
     */
    public void setEnableB2() {
        btSelecionar.setEnabled(true);
        btCancelar.setEnabled(true);
        System.gc();
    }

    /**
     * Updates the connection icon and its text on the status bar.
     */
    public void setlabel4(boolean conectado) {
        statusBarPanel.setImage(conectado);
        statusBarPanel.setText();
    }

    /**
     * Set by the binding configuration; btEnviarActionPerformed refuses to send a binding order
     * while this is false.
     */
    public void setLiberacaoEncad(boolean liberado) {

        this.liberado = liberado;
    }

    /**
     * Verifica se já existe uma configuração de pedido antes de adicionar novos
     * arquivos.
     *
     * @param tamanhoMinimo Tamanho mínimo do arquivo de configuração
     * @return true se pode prosseguir, false se deve cancelar a operação
     */
    private boolean verificarConfiguracaoExistente(int tamanhoMinimo) {
        File pedidoFile = new File(ConfigSessao.getPropriedade("PEDIDOCFG"));

        if (pedidoFile.exists() && pedidoFile.length() > tamanhoMinimo) {
            // Leaves properties pointed at the main configuration.
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            if (properties.getVariavel("SERVICO").equals("encad")) {
                int op = JOptionPane.showConfirmDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagens selecionadas para encadernação.<br>"
                        + "Optando por continuar, a configuração de encadernação<br>"
                        + "será apagada e seu pedido passa a ser apenas revelação,<br>"
                        + "mantendo a configuração de tamanho, papel e com borda,<br></font></html>",
                        "Atenção", JOptionPane.OK_CANCEL_OPTION);
                return op != JOptionPane.CANCEL_OPTION;
            } else {
                JOptionPane.showMessageDialog(this,
                        "<html><font color='#FF0033' size='5'> <center>Atenção</center></font><br>"
                        + "<font color='#FF0000' size='4'> Você já possui imagens selecionadas.<br>"
                        + "Alterar a configuração não mudará<br>"
                        + "o que já foi selecionado.</font></html>",
                        "Atenção", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        return true;
    }

    // Método para exibir configuração da Polaroid
    public void printPol(@SuppressWarnings("unused") int i) {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigPolaloid pol = new PainelConfigPolaloid(this, true);
                pol.setVisible(true);
                if (Integer.parseInt(pol.getQuant()) > 0) {
                    setQuant(pol.getQuant());
                }
            } catch (NumberFormatException | NullPointerException ex) {
                // cai aqui quando clicado no fechar, sem valor
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração da Polaroid com legenda
    public void printPolL(@SuppressWarnings("unused") int i) {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigPolaroidLegenda pol = new PainelConfigPolaroidLegenda(this, true);
                pol.setVisible(true);
                if (Integer.parseInt(pol.getQuant()) > 0) {
                    setQuant(pol.getQuant());
                }
            } catch (NumberFormatException | NullPointerException ex) {
                // cai aqui quando clicado no fechar, sem valor
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração da Instax
    public void printInstax(@SuppressWarnings("unused") int i) {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigInstax instax = new PainelConfigInstax(this, true);
                instax.setVisible(true);
                if (Integer.parseInt(instax.getQuant()) > 0) {
                    setQuant(instax.getQuant());
                }
            } catch (NumberFormatException | NullPointerException ex) {
                // cai aqui quando clicado no fechar, sem valor
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração do Quebra cabeça
    public void quebraCabeca() {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigQuebraCabeca qc = new PainelConfigQuebraCabeca(this, true);
                qc.setVisible(true);
            } catch (NullPointerException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração Calendário
    public void calendario() {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigCalendario ca = new PainelConfigCalendario(this, true);
                ca.setVisible(true);
            } catch (NullPointerException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração Foto Documento
    public void fotoDoc() {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigFotoDocumento fd = new PainelConfigFotoDocumento(this, true);
                fd.setVisible(true);
                if (Integer.parseInt(fd.getQuant()) > 0) {
                    setQuant(fd.getQuant());
                }
            } catch (NumberFormatException | NullPointerException ex) {
                // cai aqui quando clicado no fechar, sem valor
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração da Almofada
    public void almofada() {
        if (verificarConfiguracaoExistente(85)) {
            try {
                PainelConfigAlmofada al = new PainelConfigAlmofada(this, true);
                al.setVisible(true);
            } catch (NullPointerException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração do Mouse Pad
    public void mousePad() {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigMousePad mp = new PainelConfigMousePad(this, true);
                mp.setVisible(true);
            } catch (NullPointerException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração Camisa
    public void fotoCamisa() {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigCamisa cm = new PainelConfigCamisa(this, true);
                cm.setVisible(true);
            } catch (NullPointerException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    // Método para exibir configuração Caneca
    public void fotoCaneca() {
        if (verificarConfiguracaoExistente(95)) {
            try {
                PainelConfigCaneca cn = new PainelConfigCaneca(this, true);
                cn.setVisible(true);
            } catch (NullPointerException ex) {
                BugsnagManager.notify(ex);
            }
        }
    }

    // --- Variaveis --/
    String filesep, tamanho_big;
    /**
     * Current panel index; follows the selected tab, so it becomes -1 when all tabs are removed.
     */
    int painelID;
    /**
     * upenable marks an active upload for the exit handler; encad makes the cancel handler skip
     * its question; liberado gates sending a binding order.
     */
    boolean upenable = false,
            encad = false,
            liberado;

    /**
     * Quantity and size texts handed to controllers during bulk selection.
     */
    String opcao_quant, opcao_tamanho;

    /**
     * Per-run file total and processed count set by selecionaTodas.
     */
    int totalfile, processados;
    /**
     * True while the exit confirmation is open during an order in progress; read through
     * pausaFinaliza.
     */
    boolean pausapedido;
    /**
     * First of the four completion flags; setTaskComplete starts finalization once all of them are
     * true, and retornaPedido and criarNovoPedido clear them.
     */
    private boolean enviado = false;
    private boolean adicionado = false;
    private boolean entregametodo = false;
    private boolean finalizar = false;

    /**
     * Progress dialog created on demand by marcaTodas or selecionaTodas and reused afterwards.
     */
    private ProgressSelecao progressSelecao;

    {
        // Instance initializers run before the constructor body, so filesep is set before
        // initComponents and takes whatever separator ConfigSessao holds when the window is
        // created.
        filesep = ConfigSessao.getPropriedade("file.separator");
    }

}
