/*
 * Builds the order-closing screen: a left column with service, delivery and total labels, delivery
 * and payment radio buttons, a finalize button and progress feedback, and a right scroll area
 * filled with one thumbnail per order file. The caller passes the files to DisplayImages, then
 * runs run on a background thread; run prices the cart through CartCalculationController, enables
 * the options and submits one image-loading task per file to a four-thread pool. Each thumbnail is
 * added on the event thread and counts down a latch, and isRenderingComplete turns true once the
 * latch is released. Delivery handlers write shipping values into ConfigSessao, recompute
 * vrservico plus vrfrete, reset the payment choice and restart the shared AddProdutoCart task.
 * Payment handlers need a delivery choice first; card and Pix go through modal dialogs and, on
 * success, click the finalize button, which flags "finalizar" on MainPhoto.
 */
package br.com.norlavik.view;

import br.com.norlavik.beans.PainelCorreio;
import br.com.norlavik.beans.PainelMercadoPago;
import br.com.norlavik.beans.PainelMotoboy;
import br.com.norlavik.beans.PainelObs;
import br.com.norlavik.beans.QrcodePix;
import br.com.norlavik.controller.AddProdutoCart;
import br.com.norlavik.controller.CartCalculationController;
import br.com.norlavik.controller.PainelEntradaController;
import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.ImageProcessor;
import br.com.norlavik.util.ImageReader;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.util.ValidadorDocumento;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PainelThumbsPedido extends javax.swing.JPanel implements Runnable {

	private static final long serialVersionUID = 1L;
	/**
	 * One slot per file index, filled on the event thread as each image finishes; slots whose task
	 * failed or was never submitted stay null.
	 */
	private ThumbPedido[] thumb_list;
	/**
	 * Set only by DisplayImages; run sizes thumb_list, thumbsRendered and the latch from the
	 * cached length, which is 0 for a null array.
	 */
	private File[] full_file_list;
	private int full_file_list_length;
	/**
	 * Set to 102 by 122 at the start of each run and read by Resize_View_Area, so they hold 0
	 * before the first run.
	 */
	private int Thumb_width;
	private int Thumb_height;
	/**
	 * Computed by Resize_View_Area and never below 1 once computed; run triggers a resize each
	 * time it has submitted this many files, so while it is still 0 that check in the loop never
	 * matches.
	 */
	private int thumbs_on_row;
	private int view_width;
	private int view_height;
	/**
	 * Number of thumbnails actually added, reset by run and raised on the event thread; it drives
	 * the row count in Resize_View_Area and the resize listener's guard.
	 */
	private int thumb_count;
	/**
	 * Owner of this panel: used for the upload progress reset, as the AddProdutoCart argument, as
	 * the Pix dialog owner and for retornaPedido and setTaskComplete.
	 */
	public final MainPhoto mainPhoto;
	/**
	 * False until the first run; every later run empties envioPanel first so thumbnails from the
	 * previous run are not shown twice.
	 */
	private boolean firstTime;
	/**
	 * Raised by Stop and checked before each submission in run's loop; it stops new submissions
	 * but leaves already-submitted tasks running.
	 */
	private boolean aborta;
	/**
	 * Horizontal gap 5 and vertical gap 2; the same instance lays out envioPanel and feeds the
	 * size math in run and Resize_View_Area, so changing a gap changes both the layout and the
	 * computed rows.
	 */
	private final FlowLayout flowLayout;
	/**
	 * Pointed at the file named by the session property PEDIDOCFG inside run; each worker looks up
	 * its file name there and gets a semicolon-separated configuration line.
	 */
	private final transient Propertie properties;
	/**
	 * Shared by all four pool threads during a run.
	 */
	private final transient ImageReader imageReader;
	/**
	 * Replaced by a new instance on each run; its total and summary become vrservico and summary.
	 */
	private transient CartCalculationController cartCalculationController;

	/**
	 * vrservico is the cart price from the calculation and vrfrete the chosen delivery price;
	 * every total shown or stored in this class is their sum.
	 */
	private double vrservico = 0.00, vrfrete = 0.00;
	/**
	 * Last computed sum of vrservico and vrfrete; handed to the card and Pix dialogs as the amount
	 * to charge.
	 */
	double total;
	/**
	 * Static, so across every instance at most one AddProdutoCart task is current; startNewTask
	 * stops it before starting the next.
	 */
	private static AddProdutoCart currentTask;
	private static Thread currentThread;
	private static final Logger LOGGER = LoggerFactory.getLogger(PainelThumbsPedido.class);
	/**
	 * Cart summary from the last successful calculation; it stays null if run has not completed
	 * the calculation, and the cart button then shows an error instead of the summary.
	 */
	private transient Map<String, String> summary;
	/**
	 * True at an index once its thumbnail is on the panel, false after a failed task; written by
	 * the event-thread block and by the worker's catch.
	 */
	private boolean[] thumbsRendered;
	/**
	 * Starts at the file count and is counted down by the event-thread block on success, by the
	 * worker's catch on failure and by run's trailing loop for files never submitted, so run's
	 * await ends once each path has run for every index.
	 */
	private transient CountDownLatch renderLatch;
	/**
	 * Created fresh with four threads in each run and shut down after the latch is released, so
	 * tasks can finish in any order.
	 */
	private transient ExecutorService executor;
	/**
	 * Set after the latch is released; volatile so other threads polling isRenderingComplete see
	 * the change.
	 */
	private volatile boolean renderingComplete = false;

	public PainelThumbsPedido(MainPhoto mainPhoto) {
		// Marks in the session that the order is neither sent nor finalized yet;
		// clearButtonEntrega and clearButtonPgto write the same "finalizado" flag later.
		ConfigSessao.setPropriedade("enviado", "false");
		ConfigSessao.setPropriedade("finalizado", "false");
		this.full_file_list_length = 0;
		this.firstTime = false;
		this.vrservico = 0.00;
		this.vrfrete = 0.00;
		this.total = 0.00;
		this.mainPhoto = mainPhoto;
		this.properties = new Propertie();
		this.imageReader = new ImageReader();
		// Must come before the listener and colour calls below, since those touch components
		// initComponents creates.
		initComponents();

		// Recomputes rows and panel height on every resize, but only once thumbnails exist; with
		// none there is nothing to lay out.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (thumb_count > 0) {
					Resize_View_Area();
					envioPanel.revalidate();
					envioPanel.repaint();
				}
			}
		});

		// Gray 80,80,80 replaces the 51,51,51 background initComponents gave the thumbnail pane,
		// and also colours the left column and both viewports.
		Color fundoCinzaEscuro = new Color(80, 80, 80);

		jScrollPaneFechamento.setBackground(fundoCinzaEscuro);
		jScrollPaneFechamento.getViewport().setBackground(fundoCinzaEscuro);
		fechamentoPanel.setBackground(fundoCinzaEscuro);

		jScrollPaneEnvio.setBackground(fundoCinzaEscuro);
		jScrollPaneEnvio.getViewport().setBackground(fundoCinzaEscuro);
		envioPanel.setBackground(fundoCinzaEscuro);

		// Layout padrão
		flowLayout = new FlowLayout(FlowLayout.LEFT, 5, 2);
		// Replaces the FlowLayout set in initComponents, so the gaps used for layout are the same
		// ones Resize_View_Area and run compute with.
		this.envioPanel.setLayout(flowLayout);

		this.envioPanel.setVisible(true);
		this.jScrollPaneEnvio.setVisible(true);

		mainPhoto.resetProgressValueBarUpload();
	}

	/**
	 * Stops the current AddProdutoCart and interrupts its thread before creating and starting a
	 * new one for the given MainPhoto and panel; for example, picking one pickup store and then
	 * the other quickly leaves only the second task running.
	 */
	public static void startNewTask(MainPhoto p, PainelThumbsPedido c) {
		if (currentTask != null) {
			currentTask.stop();
			if (currentThread != null) {
				currentThread.interrupt();
			}
		}
		currentTask = new AddProdutoCart(p, c);

		currentThread = new Thread(currentTask); // cria nova Thread
		currentThread.start();
	}

	@Override
	public void run() {
		// Fixed size of every thumbnail; Resize_View_Area and the scroll increment both depend on
		// these two numbers.
		Thumb_width = 102;
		Thumb_height = 122;
		this.aborta = false;
		this.thumb_count = 0;
		// Cleared so only the files of this run can mark the order as FineArt again.
		this.fineArt = false;
		// On IOException the dialog is shown and run goes on loading thumbnails; the price labels,
		// delivery and payment options keep whatever they showed before.
		try {
			this.cartCalculationController = new CartCalculationController();
			this.cartCalculationController.processCartCalculation();
			this.vrservico = cartCalculationController.getTotalPrice();
			this.summary = cartCalculationController.getSummary();
			this.settotalServico(vrservico);
			this.btCarrinhoSetEnable();
			// setEntrega comes before setPagamento because it zeros vrfrete, which setPagamento
			// reads to decide whether pay-in-store is allowed.
			this.setEntrega();
			this.setPagamento();
		} catch (IOException e) {
			BugsnagManager.notify(e);
			JOptionPane.showMessageDialog(this, "Erro ao calcular o preço total e summary: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
		}

		// The first run keeps the empty panel; later runs remove the old thumbnails before the new
		// arrays are built.
		if (!this.firstTime) {
			this.firstTime = true;
		} else {
			this.envioPanel.removeAll();
		}

		// With zero files the latch starts at 0, so await returns at once and the final UI update
		// still runs.
		this.thumb_list = new ThumbPedido[full_file_list_length];
		this.thumbsRendered = new boolean[full_file_list_length];
		this.renderLatch = new CountDownLatch(full_file_list_length);

		// One scroll unit is a full row, 122 plus the 2 px vertical gap, so each wheel step moves
		// 124 px.
		this.jScrollPaneEnvio.getVerticalScrollBar().setUnitIncrement(this.Thumb_height + flowLayout.getVgap());

		// Must precede the submissions, since every worker reads its configuration line through
		// this same Propertie.
		this.properties.setFilename(ConfigSessao.getPropriedade("PEDIDOCFG"));

		this.executor = Executors.newFixedThreadPool(4);

		int thumbsProcessedInRow = 0;
		int i;
		// i lives outside the loop so the trailing loop can count down the files left unsubmitted
		// when aborta stops it early.
		for (i = 0; i < full_file_list_length && !aborta; i++) {
			final int index = i;

			executor.submit(() -> {

				String nomeArquivo = null;
				try {
					nomeArquivo = this.full_file_list[index].getName();
					// A file without a configuration line, or a line with too few fields for the
					// indexes read below, throws inside this try and ends up in the catch as a
					// failed thumbnail.
					String configpedido = this.properties.getVariavel2(nomeArquivo);
					String[] servico = configpedido.split(";");

					// Field 13 equal to "gf" flags the whole order as FineArt; setPagamento reads
					// the flag after the latch to lock card payment.
					if ("gf".equals(servico[13])) {
						this.fineArt = true;
					}

					BufferedImage imagem;
					// For "encad" in field 13, or "n" in field 14, the picture comes from the path
					// in field 11 instead of the file itself, and Retornar is disabled until the
					// post-latch block enables it again.
					if (servico[13].equals("encad") || servico[14].equals("n")) {
						SwingUtilities.invokeLater(() -> this.btRetorna.setEnabled(false));

						imagem = this.imageReader.readImage(servico[11]);
					} else {
						imagem = this.imageReader.readImage(this.full_file_list[index].toString());
					}

					Icon imageIcon = null;
					// A null image leaves the icon null; the thumbnail is still added, just
					// without a picture.
					if (imagem != null) {
						ImageProcessor imageProcessor = new ImageProcessor();
						imageIcon = imageProcessor.criaIconFormat(imagem, 90);
					}

					if (imagem != null) {
						imagem.flush();
					}

					// Copied into a final local so the event-thread lambda can capture it.
					final Icon finalIcon = imageIcon;

					// All component changes happen on the event thread. That includes thumb_count,
					// which only run() resets and only this counts up, so thumb IDs follow
					// completion order.
					SwingUtilities.invokeLater(() -> {
						this.thumb_list[index] = new ThumbPedido(index);
						this.thumb_list[index].setIcon(finalIcon);
						this.thumb_list[index].setPreferredSize(new java.awt.Dimension(this.Thumb_width, this.Thumb_height));
						this.thumb_list[index].setThumbID(this.thumb_count);
						this.thumb_count++;

						// Thumbnails join the panel in completion order, which can differ from
						// file order, while thumb_list stays indexed by file position.
						this.envioPanel.add(this.thumb_list[index]);
						this.envioPanel.revalidate();
						this.envioPanel.repaint();
						this.jScrollPaneEnvio.revalidate();
						this.jScrollPaneEnvio.repaint();
						// Marked and counted down only after the component is on the panel, so
						// await ends with each successful thumbnail already added.
						this.thumbsRendered[index] = true;
						this.renderLatch.countDown();
					});

				} catch (Exception e) {
					BugsnagManager.notify(e);
					this.thumbsRendered[index] = false;
					this.renderLatch.countDown();
				}
			});

			// Counts submissions, not completed thumbnails, so thumb_count can lag behind when the
			// per-row resize fires.
			thumbsProcessedInRow++;

			if (thumbsProcessedInRow == this.thumbs_on_row) {
				Resize_View_Area();
				thumbsProcessedInRow = 0;
			}

			try {
				// Paces submissions by 10 ms each.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				BugsnagManager.notify(e);
				Thread.currentThread().interrupt();
			}
		}

		// Files left unsubmitted after Stop() count down here, since no task will.
		for (; i < full_file_list_length; i++) {
			this.renderLatch.countDown();
		}

		try {
			// If this wait is interrupted, renderingComplete is not set and the flag is restored.
			this.renderLatch.await();
			this.renderingComplete = true;
			this.executor.shutdown();
		} catch (InterruptedException e) {
			BugsnagManager.notify(e);
			Thread.currentThread().interrupt();
		}

		// Atualiza a UI e habilita o botão Retorna
		SwingUtilities.invokeLater(() -> {
			// The thumb tasks have set fineArt by now, so the payment options are set again.
			this.setPagamento();
			// Runs with the final thumb_count, so the panel height now covers every added
			// thumbnail.
			Resize_View_Area();
			this.revalidate();
			this.repaint();

			// Retornar ends enabled after every run, whether or not a worker disabled it.
			if (!this.btRetorna.isEnabled()) {
				this.btRetorna.setEnabled(true);
			}
		});

	}

	/**
	 * Builds every component, its colours, fonts and listener; every delivery and payment radio
	 * and Retornar start disabled, and are enabled later by setEntrega, setPagamento and the end
	 * of run.
	 */
	private void initComponents() {

		buttonGroupEntrega = new javax.swing.ButtonGroup();
		buttonGroupPgto = new javax.swing.ButtonGroup();
		jScrollPaneFechamento = new javax.swing.JScrollPane();
		fechamentoPanel = new javax.swing.JPanel();
		jlOpcoesEnrega = new javax.swing.JLabel();
		jlMetodosPagtos = new javax.swing.JLabel();
		jlValorServico = new javax.swing.JLabel();
		jLabelVrMotoboyPcd = new javax.swing.JLabel();
		jLabelVrMotoboyPcf = new javax.swing.JLabel();
		jLabelVrSedex = new javax.swing.JLabel();
		jButtonFinalizar = new javax.swing.JButton();
		jRadioPcf = new javax.swing.JRadioButton();
		jRadioPcd = new javax.swing.JRadioButton();
		jRadioMotoboyPcf = new javax.swing.JRadioButton();
		jRadioMotoboyPcd = new javax.swing.JRadioButton();
		jRadioSedex = new javax.swing.JRadioButton();
		jRadioPagarCc = new javax.swing.JRadioButton();
		jRadioPagarLoja = new javax.swing.JRadioButton();
		jLabelTotal = new javax.swing.JLabel();
		jLabelEntrega = new javax.swing.JLabel();
		btCarrinho = new javax.swing.JButton();
		btRetorna = new javax.swing.JButton();
		jButtonObs = new javax.swing.JButton();
		labelMsg = new javax.swing.JLabel();
		jProgressBar1 = new javax.swing.JProgressBar();
		jRadioQrPix = new javax.swing.JRadioButton();
		jlMensagemProgresso = new javax.swing.JLabel();
		jlAnuncio = new javax.swing.JLabel();
		jScrollPaneEnvio = new javax.swing.JScrollPane();
		envioPanel = new javax.swing.JPanel();

		setBackground(new java.awt.Color(51, 51, 51));
		setForeground(new java.awt.Color(51, 51, 51));

		jScrollPaneFechamento.setBorder(null);
		jScrollPaneFechamento.setViewportView(fechamentoPanel);

		fechamentoPanel.setForeground(new java.awt.Color(51, 51, 51));
		fechamentoPanel.setPreferredSize(new java.awt.Dimension(350, 858));

		jlOpcoesEnrega.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jlOpcoesEnrega.setForeground(new java.awt.Color(255, 255, 255));
		jlOpcoesEnrega.setText("Opções de Entrega:");

		jlMetodosPagtos.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jlMetodosPagtos.setForeground(new java.awt.Color(255, 255, 255));
		jlMetodosPagtos.setText("Métodos de Pagamento:");

		jlValorServico.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jlValorServico.setForeground(new java.awt.Color(255, 255, 255));
		jlValorServico.setText("Serviço: R$ ");

		jLabelVrMotoboyPcd.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jLabelVrMotoboyPcd.setForeground(new java.awt.Color(255, 255, 255));
		jLabelVrMotoboyPcd.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabelVrMotoboyPcd.setHorizontalTextPosition(SwingConstants.RIGHT);

		jLabelVrMotoboyPcf.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jLabelVrMotoboyPcf.setForeground(new java.awt.Color(255, 255, 255));
		jLabelVrMotoboyPcf.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabelVrMotoboyPcf.setHorizontalTextPosition(SwingConstants.RIGHT);

		jLabelVrSedex.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jLabelVrSedex.setForeground(new java.awt.Color(255, 255, 255));
		jLabelVrSedex.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabelVrSedex.setHorizontalTextPosition(SwingConstants.RIGHT);

		jButtonFinalizar.setBackground(new java.awt.Color(0, 153, 0));
		jButtonFinalizar.setFont(new java.awt.Font("Roboto", 1, 12)); // NOI18N
		jButtonFinalizar.setForeground(new java.awt.Color(255, 255, 255));
		jButtonFinalizar.setText("Finalizar agora");
		jButtonFinalizar.setToolTipText("Clique e aguarde pop-up com número da Ordem de Serviço");
		jButtonFinalizar.setAlignmentY(0.0F);
		jButtonFinalizar.setHorizontalTextPosition(SwingConstants.CENTER);
		jButtonFinalizar.setIconTextGap(2);
		jButtonFinalizar.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonFinalizarActionPerformed(evt);
			}
		});

		// The five delivery radios share buttonGroupEntrega and the three payment radios share
		// buttonGroupPgto, so picking one clears the others in its group and the handlers test
		// each group's getSelection for null.
		buttonGroupEntrega.add(jRadioPcf);
		jRadioPcf.setForeground(new java.awt.Color(255, 255, 255));
		jRadioPcf.setToolTipText("");
		jRadioPcf.setEnabled(false);
		jRadioPcf.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioPcfActionPerformed(evt);
			}
		});

		buttonGroupEntrega.add(jRadioPcd);
		jRadioPcd.setForeground(new java.awt.Color(255, 255, 255));
		jRadioPcd.setToolTipText("");
		jRadioPcd.setEnabled(false);
		jRadioPcd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioPcdActionPerformed(evt);
			}
		});

		buttonGroupEntrega.add(jRadioMotoboyPcf);
		jRadioMotoboyPcf.setForeground(new java.awt.Color(255, 255, 255));
		jRadioMotoboyPcf.setToolTipText("");
		jRadioMotoboyPcf.setEnabled(false);
		jRadioMotoboyPcf.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioMotoboyPcfActionPerformed(evt);
			}
		});

		buttonGroupEntrega.add(jRadioMotoboyPcd);
		jRadioMotoboyPcd.setForeground(new java.awt.Color(255, 255, 255));
		jRadioMotoboyPcd.setEnabled(false);
		jRadioMotoboyPcd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioMotoboyPcdActionPerformed(evt);
			}
		});

		buttonGroupEntrega.add(jRadioSedex);
		jRadioSedex.setForeground(new java.awt.Color(255, 255, 255));
		jRadioSedex.setToolTipText("");
		jRadioSedex.setEnabled(false);
		jRadioSedex.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioSedexActionPerformed(evt);
			}
		});

		buttonGroupPgto.add(jRadioPagarCc);
		jRadioPagarCc.setForeground(new java.awt.Color(255, 255, 255));
		jRadioPagarCc.setToolTipText("Não armazenamos dados de cartão, toda transação é feita diretamente no webservice da MercadoPago.");
		jRadioPagarCc.setEnabled(false);
		jRadioPagarCc.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioPagarCcActionPerformed(evt);
			}
		});

		buttonGroupPgto.add(jRadioPagarLoja);
		jRadioPagarLoja.setForeground(new java.awt.Color(255, 255, 255));
		jRadioPagarLoja.setToolTipText("");
		jRadioPagarLoja.setEnabled(false);
		jRadioPagarLoja.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioPagarLojaActionPerformed(evt);
			}
		});

		jLabelTotal.setFont(new java.awt.Font("Roboto", 1, 18)); // NOI18N
		jLabelTotal.setForeground(new java.awt.Color(255, 255, 255));
		jLabelTotal.setText("Total: R$ ");

		jLabelEntrega.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jLabelEntrega.setForeground(new java.awt.Color(255, 255, 255));
		jLabelEntrega.setText("Entrega: R$ ");

		btCarrinho.setBackground(new java.awt.Color(51, 153, 255));
		btCarrinho.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		btCarrinho.setForeground(new java.awt.Color(255, 255, 255));
		btCarrinho.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/carrinho.png"))); // NOI18N
		btCarrinho.setText("Clique para ver resumo do pedido");
		btCarrinho.setIconTextGap(20);
		btCarrinho.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btCarrinhoActionPerformed(evt);
			}
		});

		btRetorna.setBackground(new java.awt.Color(51, 153, 0));
		btRetorna.setFont(new java.awt.Font("Roboto", 1, 12)); // NOI18N
		btRetorna.setForeground(new java.awt.Color(255, 255, 255));
		btRetorna.setText("Retornar seleção");
		btRetorna.setToolTipText("Se habilitado, retornará a página anterior, podendo editar configuração ou selecionar novos arquivos");
		btRetorna.setAlignmentY(0.0F);
		btRetorna.setEnabled(false);
		btRetorna.setIconTextGap(2);
		btRetorna.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btRetornaActionPerformed(evt);
			}
		});

		jButtonObs.setBackground(new java.awt.Color(51, 153, 255));
		jButtonObs.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jButtonObs.setForeground(new java.awt.Color(255, 255, 255));
		jButtonObs.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/edit.png"))); // NOI18N
		jButtonObs.setText("     Clique para informações adicionais");
		jButtonObs.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonObsActionPerformed(evt);
			}
		});

		labelMsg.setForeground(new java.awt.Color(51, 153, 0));
		labelMsg.setHorizontalAlignment(SwingConstants.CENTER);
		labelMsg.setHorizontalTextPosition(SwingConstants.CENTER);

		jProgressBar1.setStringPainted(true);

		buttonGroupPgto.add(jRadioQrPix);
		jRadioQrPix.setForeground(new java.awt.Color(255, 255, 255));
		jRadioQrPix.setToolTipText("");
		jRadioQrPix.setEnabled(false);
		jRadioQrPix.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioQrPixActionPerformed(evt);
			}
		});

		jlMensagemProgresso.setFont(new java.awt.Font("Roboto", 1, 14)); // NOI18N
		jlMensagemProgresso.setHorizontalTextPosition(SwingConstants.CENTER);

		jlAnuncio.setForeground(new java.awt.Color(255, 255, 255));
		jlAnuncio.setHorizontalAlignment(SwingConstants.CENTER);
		jlAnuncio.setVerticalAlignment(SwingConstants.TOP);
		jlAnuncio.setHorizontalTextPosition(SwingConstants.LEFT);
		jlAnuncio.setPreferredSize(new java.awt.Dimension(356, 191));
		jlAnuncio.setVerticalTextPosition(SwingConstants.TOP);

		javax.swing.GroupLayout fechamentoPanelLayout = new javax.swing.GroupLayout(fechamentoPanel);
		fechamentoPanel.setLayout(fechamentoPanelLayout);
		// Left column layout: cart and notes buttons on top, service, delivery and total labels,
		// delivery radios with their price labels on the right, payment radios beside Retornar and
		// Finalizar, then progress bar, message, notice and labelMsg.
		fechamentoPanelLayout.setHorizontalGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(fechamentoPanelLayout.createSequentialGroup().addGap(12, 12, 12).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jlAnuncio, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addGroup(fechamentoPanelLayout.createSequentialGroup().addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLabelEntrega, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jlValorServico, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18).addComponent(jLabelTotal, javax.swing.GroupLayout.PREFERRED_SIZE, 182, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(jlOpcoesEnrega).addComponent(jButtonObs, javax.swing.GroupLayout.PREFERRED_SIZE, 346, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(btCarrinho, javax.swing.GroupLayout.PREFERRED_SIZE, 346, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jlMetodosPagtos).addComponent(jRadioPcd, javax.swing.GroupLayout.PREFERRED_SIZE, 375, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jRadioPcf, javax.swing.GroupLayout.PREFERRED_SIZE, 375, javax.swing.GroupLayout.PREFERRED_SIZE).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
						.addComponent(jProgressBar1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(javax.swing.GroupLayout.Alignment.LEADING, fechamentoPanelLayout.createSequentialGroup().addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jRadioPagarCc, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jRadioPagarLoja, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jRadioQrPix, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(btRetorna, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jButtonFinalizar, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))).addGroup(javax.swing.GroupLayout.Alignment.LEADING, fechamentoPanelLayout.createSequentialGroup().addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addComponent(jRadioSedex, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 250, javax.swing.GroupLayout.PREFERRED_SIZE).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(jRadioMotoboyPcd, javax.swing.GroupLayout.PREFERRED_SIZE, 250, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jRadioMotoboyPcf, javax.swing.GroupLayout.PREFERRED_SIZE, 250, javax.swing.GroupLayout.PREFERRED_SIZE))).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLabelVrMotoboyPcf, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jLabelVrMotoboyPcd, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jLabelVrSedex, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)))).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false).addComponent(labelMsg, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jlMensagemProgresso, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE))).addGap(349, 349, 349)));
		// Vertical order of the same components, with fixed heights of 42 for the two top buttons,
		// 21 for delivery rows, 25 for payment rows and 30 for Retornar and Finalizar.
		fechamentoPanelLayout.setVerticalGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(fechamentoPanelLayout.createSequentialGroup().addContainerGap().addComponent(btCarrinho, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonObs, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(fechamentoPanelLayout.createSequentialGroup().addComponent(jlValorServico).addGap(21, 21, 21).addComponent(jLabelEntrega)).addGroup(fechamentoPanelLayout.createSequentialGroup().addGap(17, 17, 17).addComponent(jLabelTotal))).addGap(25, 25, 25).addComponent(jlOpcoesEnrega).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jRadioPcf).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jRadioPcd).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(fechamentoPanelLayout.createSequentialGroup().addComponent(jLabelVrMotoboyPcf, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabelVrMotoboyPcd, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabelVrSedex, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE)).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, fechamentoPanelLayout.createSequentialGroup().addComponent(jRadioMotoboyPcf, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jRadioMotoboyPcd, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jRadioSedex, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jlMetodosPagtos).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(fechamentoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addGroup(fechamentoPanelLayout.createSequentialGroup().addComponent(jRadioPagarCc, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jRadioPagarLoja, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jRadioQrPix, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)).addGroup(fechamentoPanelLayout.createSequentialGroup().addComponent(btRetorna, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonFinalizar, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))).addGap(18, 18, 18).addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jlMensagemProgresso, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jlAnuncio, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(labelMsg, javax.swing.GroupLayout.PREFERRED_SIZE, 167, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(47, 47, 47)));

		jScrollPaneFechamento.setViewportView(fechamentoPanel);

		jScrollPaneEnvio.setBackground(new java.awt.Color(51, 51, 51));
		jScrollPaneEnvio.setForeground(new java.awt.Color(102, 255, 102));
		jScrollPaneEnvio.setOpaque(false);
		jScrollPaneEnvio.setPreferredSize(new java.awt.Dimension(715, 858));

		jScrollPaneEnvio.setViewportView(envioPanel);

		envioPanel.setForeground(new java.awt.Color(204, 0, 51));
		// This preferred size only holds until Resize_View_Area sets one from the thumbnail count.
		envioPanel.setPreferredSize(new java.awt.Dimension(713, 858));
		// The constructor swaps this layout for the shared flowLayout.
		envioPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		jScrollPaneEnvio.setViewportView(envioPanel);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// The left column keeps 394 px and the thumbnail pane takes all remaining width, which is
		// the width Resize_View_Area divides into columns.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addComponent(jScrollPaneFechamento, javax.swing.GroupLayout.PREFERRED_SIZE, 394, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0).addComponent(jScrollPaneEnvio, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(0, 0, 0)));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jScrollPaneEnvio, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jScrollPaneFechamento, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE));
	}

	/**
	 * Enables the five delivery radios, sets their texts and the carrier and method codes the
	 * radio handlers copy into the session, zeros the freight and stores the service-only total as
	 * vrPedido.
	 */
	public void setEntrega() {
		this.vrfrete = 0.00;
		this.jRadioPcf.setEnabled(true);
		this.jRadioPcf.setText("<html>Loja Alfa - Rua das Flores, 100 - centro</html>");
		this.codepcf = "pcf";
		this.metodopcf = "pcf";

		this.jRadioPcd.setEnabled(true);
		this.jRadioPcd.setText("<html>Loja Beta - Av. Principal, 200 - Bairro Novo</html>");
		this.codepcd = "pcd";
		this.metodopcd = "pcd";

		this.jRadioMotoboyPcf.setEnabled(true);
		this.jRadioMotoboyPcf.setText("<html> MotoBoy Loja Alfa &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Calcular</html>");
		this.codemotoboy = "motoboym2";
		this.metodomotoboy = "motoboym2";

		// Both motoboy options leave the same carrier and method code, so their handlers differ in
		// the session only by _entrega, ceporigem and SITE.
		this.jRadioMotoboyPcd.setEnabled(true);
		this.jRadioMotoboyPcd.setText("<html> MotoBoy Loja Beta &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Calcular</html>");
		this.codemotoboy = "motoboym2";
		this.metodomotoboy = "motoboym2";

		this.jRadioSedex.setEnabled(true);
		this.jRadioSedex.setText("<html> Sedex &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp; &nbsp;&nbsp;Calcular</html>");
		this.codesedex = "correios";
		this.metodosedex = "correios03220";

		// These labels show zero because vrfrete was just reset.
		this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", vrfrete)); // Preco do Motoboy
		this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", vrfrete)); // Preco do Motoboy
		this.jLabelVrSedex.setText(String.format("%,.2f", vrfrete)); // Preco do Sedex
		// Uses "%.2f" without grouping and with the default locale's decimal mark; for example
		// 45.5 gives "45,50" under a comma-decimal locale and "45.50" under a dot-decimal one.
		ConfigSessao.setPropriedade("vrPedido", String.format("%.2f", (vrservico + this.vrfrete)));
	}

	/**
	 * Decides which payment radios are enabled. Pay-in-store starts off, is turned on by an e-mail
	 * in either store domain or by a non-blank CODIGO outside two excluded values, and is turned
	 * off again by any freight above zero; FineArt then forces card off and pay-in-store and Pix
	 * on. Card otherwise keeps the value setTotal gave it. Example: CODIGO "12345" with pickup
	 * gives pay-in-store on; the same with a 15.00 motoboy fee gives it off.
	 */
	public void setPagamento() {

		this.enablepl = false;

		// Verifica se o e-mail é de um dos domínios das lojas
		if (ConfigSessao.getPropriedade("email").contains("@alfa.example") || ConfigSessao.getPropriedade("email").contains("@beta.example")) {
			this.enablepl = true;
		}

		// Verifica se o código da propriedade não é igual a "09902" nem "09903" e não está vazio
		if (ConfigSessao.getPropriedade("CODIGO") != null && !ConfigSessao.getPropriedade("CODIGO").equals("09902") && !ConfigSessao.getPropriedade("CODIGO").equals("09903") && !ConfigSessao.getPropriedade("CODIGO").trim().equals("")) {
			this.enablepl = true;
		}
		// Se o valor do frete for maior que zero, não habilita pagamento na loja
		if (this.vrfrete > 0.00) {
			this.enablepl = false;
		}

		// FineArt wins over every earlier rule, including the freight check, and shows the notice
		// in jlAnuncio; without FineArt the notice is cleared.
		if (this.fineArt) {
			this.enablecartao = false;
			this.enablepl = true;
			this.enablepix = true;

			final String msg = "<html><body>Seu pedido contém FineArt/Grandes Formatos.<br>Como o valor pode ser ajustado para menos<br>conforme a diagramação, bloqueamos o pagamento<br>por cartão de crédito. Entraremos em contato<br>com o valor final para sua confirmação.</body></html>";
			this.jlAnuncio.setText(msg);
		} else {
			this.jlAnuncio.setText("");
		}

		// Applies the flags computed above and in setTotal to the three payment radios.
		this.jRadioPagarCc.setEnabled(this.enablecartao);
		this.jRadioPagarCc.setText("Cartão de Crédito");

		this.jRadioPagarLoja.setEnabled(this.enablepl);
		this.jRadioPagarLoja.setText("Pagamento na Loja da retirada");

		if (!this.fineArt) {

		}

		this.jRadioQrPix.setEnabled(this.enablepix);
		this.jRadioQrPix.setText("QR Code Pix");

	}

	/**
	 * Formats the vrservico field and the sum with freight, then lets setTotal recompute total,
	 * the session values and the card threshold.
	 */
	public void settotalServico(double valor) {
		this.jlValorServico.setText("Serviço: R$ " + String.format("%,.2f", vrservico));
		this.jLabelTotal.setText("Total: R$ " + String.format("%,.2f", (vrservico + this.vrfrete)));
		setTotal();
	}

	/**
	 * Recomputes total and stores freight and service in the session; the freight is formatted
	 * with grouping and then commas become dots, so 15.5 becomes "15,50" under a comma-decimal
	 * locale and then "15.50", while the service uses String.valueOf, giving "45.5" for 45.5.
	 */
	public void setTotal() {
		this.total = (vrservico + this.vrfrete);

		ConfigSessao.setPropriedade("_vr_frete", String.format("%,.2f", vrfrete).replace(",", "."));
		ConfigSessao.setPropriedade("_vr_servico", String.valueOf(vrservico));

		this.jLabelTotal.setText("Total: R$ " + String.format("%,.2f", total));

		// Card is allowed only from 6.00 upward; for example 4.00 service plus 1.99 freight is
		// 5.99 and disables it.
		this.enablecartao = ((vrservico + this.vrfrete) >= 6.00);
	}

	/**
	 * Sets the freight, shows it only in the first motoboy price label and zeros the other two;
	 * session values and the card threshold wait for setTotal, which the radio handlers call once
	 * the dialog closes. With vrservico 40 and valor 12.5 the total shows 52,50 or 52.50, by
	 * locale.
	 */
	public void setvalorMotoBoyPcf(double valor) {
		this.vrfrete = valor;
		this.total = (vrservico + this.vrfrete);
		this.jLabelTotal.setText("Total: R$ " + String.format("%,.2f", this.total));
		this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", this.vrfrete));

		this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", this.vrfrete)); // Preco do Motoboy
		this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
		this.jLabelVrSedex.setText(String.format("%,.2f", 0.00)); // Preco do Sedex

	}

	/**
	 * Same as setvalorMotoBoyPcf, but the price goes to the second motoboy label.
	 */
	public void setvalorMotoBoyPcd(double valor) {
		this.vrfrete = valor;
		this.total = (vrservico + this.vrfrete);

		this.jLabelTotal.setText("Total: R$ " + String.format("%,.2f", this.total));
		this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", this.vrfrete));
		this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
		this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", this.vrfrete)); // Preco do Motoboy
		this.jLabelVrSedex.setText(String.format("%,.2f", 0.00)); // Preco do Sedex
	}

	/**
	 * Same pattern for Sedex: the price goes to the Sedex label and both motoboy labels show zero.
	 */
	public void setvalorSedex(double valor) {
		this.vrfrete = valor;
		this.total = (vrservico + this.vrfrete);

		this.jLabelTotal.setText("Total: R$ " + String.format("%,.2f", this.total));
		this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", this.vrfrete));
		this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
		this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
		this.jLabelVrSedex.setText(String.format("%,.2f", this.vrfrete)); // Preco do Sedex
	}

	/**
	 * vrfrete is zeroed before clearButtonPgto so the setTotal inside it stores and shows the
	 * service-only total.
	 */
	public void clearButtonEntrega() { // desmarcou opcao de frete
		buttonGroupEntrega.clearSelection(); // tira frete
		this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
		this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
		this.jLabelVrSedex.setText(String.format("%,.2f", 0.00)); // Preco do Sedex
		this.vrfrete = 0.00;

		clearButtonPgto();
		ConfigSessao.setPropriedade("finalizado", "false");
	}

	/**
	 * Clearing the payment choice also hides Finalizar; only a payment handler shows it again, so
	 * finalizing always needs a fresh payment selection.
	 */
	public void clearButtonPgto() { // desmarcou opcao de pagamento
		buttonGroupPgto.clearSelection(); // tira pagamento
		this.setTotal();
		this.jButtonFinalizar.setVisible(false);
		ConfigSessao.setPropriedade("finalizado", "false");
	}

	/**
	 * Pickup at the first store: writes origin, site, carrier, method and _entrega, sets freight
	 * to zero, then setTotal before setPagamento so the card threshold is current when
	 * setPagamento applies it, then clears payment and the delivery address and restarts the cart
	 * task.
	 */
	private void jRadioPcfActionPerformed(java.awt.event.ActionEvent evt) {
		if (this.jRadioPcf.isSelected()) {
			ConfigSessao.setPropriedade("ceporigem", "99999-001");
			ConfigSessao.setPropriedade("SITE", "loja-alfa.example");

			ConfigSessao.setPropriedade("shipping_carrier_code", this.codepcf);
			ConfigSessao.setPropriedade("shipping_method_code", this.metodopcf);

			ConfigSessao.setPropriedade("_entrega", "pl_pcf");

			this.jRadioQrPix.setToolTipText("");
			this.vrfrete = 0.00;
			this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", vrfrete));
			this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
			this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy

			this.jLabelVrSedex.setText(String.format("%,.2f", 0.00)); // Preco do Sedex
			setTotal();
			setPagamento();
			clearButtonPgto();
			ConfigSessao.setPropriedade("_endereco_entrega", "");

			startNewTask(this.mainPhoto, this);
		}
	}

	/**
	 * Same pickup flow for the second store, with its own origin, site and codes.
	 */
	private void jRadioPcdActionPerformed(java.awt.event.ActionEvent evt) {
		if (this.jRadioPcd.isSelected()) {
			ConfigSessao.setPropriedade("ceporigem", "30112-020");
			ConfigSessao.setPropriedade("SITE", "loja-beta.example");
			ConfigSessao.setPropriedade("shipping_carrier_code", this.codepcd);
			ConfigSessao.setPropriedade("shipping_method_code", this.metodopcd);
			ConfigSessao.setPropriedade("_entrega", "pl_pcd");

			this.jRadioQrPix.setToolTipText("");
			this.vrfrete = 0.00;
			this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", vrfrete));
			this.jLabelVrMotoboyPcf.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy
			this.jLabelVrMotoboyPcd.setText(String.format("%,.2f", 0.00)); // Preco do Motoboy

			this.jLabelVrSedex.setText(String.format("%,.2f", 0.00)); // Preco do Sedex
			setTotal();
			setPagamento();
			clearButtonPgto();
			ConfigSessao.setPropriedade("_endereco_entrega", "");

			startNewTask(this.mainPhoto, this);
		}
	}

	/**
	 * The motoboy dialog is modal, so the lines after it run only once it closes, using whatever
	 * vrfrete holds then. clearButtonPgto runs setTotal again, so the three radios are re-enabled
	 * from the final flags afterwards.
	 */
	private void jRadioMotoboyPcfActionPerformed(java.awt.event.ActionEvent evt) {
		if (jRadioMotoboyPcf.isSelected()) {
			ConfigSessao.setPropriedade("ceporigem", "99999-001");
			ConfigSessao.setPropriedade("SITE", "loja-alfa.example");
			final PainelMotoboy pm = new PainelMotoboy(this, true);
			pm.setModal(true);
			pm.setVisible(true);
			ConfigSessao.setPropriedade("shipping_carrier_code", this.codemotoboy);
			ConfigSessao.setPropriedade("shipping_method_code", this.metodomotoboy);
			ConfigSessao.setPropriedade("_entrega", "motoboy_pcf");

			this.jRadioQrPix.setToolTipText("");
			this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", vrfrete));
			setTotal();
			setPagamento();
			clearButtonPgto();
			this.jRadioPagarCc.setEnabled(enablecartao);
			this.jRadioPagarLoja.setEnabled(enablepl);
			this.jRadioQrPix.setEnabled(enablepix);
		}
		// This call sits outside the selection check.
		startNewTask(this.mainPhoto, this);
	}

	/**
	 * Sedex follows the motoboy flow with the Correios dialog and also sets the Pix tooltip.
	 */
	private void jRadioSedexActionPerformed(java.awt.event.ActionEvent evt) {
		if (jRadioSedex.isSelected()) {
			ConfigSessao.setPropriedade("ceporigem", "99999-001");
			ConfigSessao.setPropriedade("SITE", "loja-alfa.example");
			final PainelCorreio pc = new PainelCorreio(this, true);
			pc.setModal(true);
			pc.setVisible(true);
			ConfigSessao.setPropriedade("shipping_carrier_code", this.codesedex);
			ConfigSessao.setPropriedade("shipping_method_code", this.metodosedex);
			ConfigSessao.setPropriedade("_entrega", "sedex_pcd");

			this.jRadioQrPix.setToolTipText("Chave Pix por e-mail: pix@loja-alfa.example");

			this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", vrfrete));
			setTotal();
			setPagamento();
			clearButtonPgto();
			this.jRadioPagarCc.setEnabled(enablecartao);
			this.jRadioPagarLoja.setEnabled(enablepl);
			this.jRadioQrPix.setEnabled(enablepix);
			startNewTask(this.mainPhoto, this);
		}
	}

	/**
	 * Without a delivery choice the payment is cleared; otherwise the card dialog gets the current
	 * total, and a confirmed payment shows Finalizar and clicks it through FinalizaPagamento.
	 */
	private void jRadioPagarCcActionPerformed(java.awt.event.ActionEvent evt) {
		if (buttonGroupEntrega.getSelection() == null) {
			JOptionPane.showMessageDialog(null, "Selecione opção de entrega! \n");
			clearButtonPgto();
		} else {
			if (this.jRadioPagarCc.isSelected()) {
				final PainelMercadoPago pmp = new PainelMercadoPago(this, true, "cc");
				pmp.setInfo(this.total);
				pmp.setModal(true);
				pmp.setVisible(true);
				if (pmp.getEnvia()) {
					this.jButtonFinalizar.setVisible(true);
					FinalizaPagamento();
				}
			}
		}
	}

	/**
	 * Pay-in-store needs no dialog: it writes the payment code and title, a single-space payment
	 * id, and shows Finalizar for the user to click.
	 */
	private void jRadioPagarLojaActionPerformed(java.awt.event.ActionEvent evt) {
		if (buttonGroupEntrega.getSelection() == null) {
			JOptionPane.showMessageDialog(null, "Selecione opção de entrega! \n");
			clearButtonPgto();
		} else if (jRadioPagarLoja.isSelected()) {
			ConfigSessao.setPropriedade("_pago", "pl");
			ConfigSessao.setPropriedade("paymentmethod_code", "pl");
			ConfigSessao.setPropriedade("paymentmethod_titulo", "Pagamento na Loja da retirada");
			ConfigSessao.setPropriedade("_paymentid", " ");
			this.jButtonFinalizar.setVisible(true);
		}
	}

	/**
	 * Takes Pix, pay-in-store, Retornar and the notice out of the left column, leaving card as the
	 * only visible payment option.
	 */
	public void setCartao() {
		this.fechamentoPanel.remove(jRadioQrPix);
		this.fechamentoPanel.remove(jRadioPagarLoja);
		this.fechamentoPanel.remove(btRetorna);
		this.fechamentoPanel.remove(jlAnuncio);
	}

	public void btCarrinhoSetEnable() {
		this.btCarrinho.setEnabled(true);
	}

	/**
	 * summary is null until run's cart calculation has succeeded, which the error dialog reports.
	 */
	private void btCarrinhoActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			if (summary != null) {
				CartDisplayView displayView = new CartDisplayView();
				displayView.displayCart(summary);
			} else {
				JOptionPane.showMessageDialog(this, "O resumo do carrinho não foi calculado. Tente novamente.", "Erro", JOptionPane.ERROR_MESSAGE);
			}
		} catch (HeadlessException e) {
			BugsnagManager.notify(e);
			JOptionPane.showMessageDialog(this, "Erro ao exibir o carrinho: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
		}
	}

	public Map<String, String> getSummary() {
		return this.summary;
	}

	/**
	 * Both groups must have a selection. For an e-mail in the first store's domain on Linux, the
	 * PainelEntradaView dialog must report ready first, and cancelling it re-enables Retornar;
	 * every other case goes straight to the processing state and flags "finalizar" on MainPhoto.
	 */
	private void jButtonFinalizarActionPerformed(java.awt.event.ActionEvent evt) {
		if (!((this.buttonGroupEntrega.getSelection() == null) || (this.buttonGroupPgto.getSelection() == null))) {

			if (ConfigSessao.getPropriedade("email").contains("@alfa.example") && ConfigSessao.getPropriedade("os").equals("Linux")) {
				PainelEntradaController controller = new PainelEntradaController();
				PainelEntradaView view = new PainelEntradaView(mainPhoto, true, controller);
				controller.setView(view);
				controller.show();

				if (controller.isPronto()) {
					this.jProgressBar1.setVisible(true);
					this.jButtonFinalizar.setIcon(new ImageIcon(this.getClass().getResource("/br/com/norlavik/imagens/26.gif"))); // NOI18N
					this.jButtonFinalizar.setText("Processando");
					this.btRetorna.setEnabled(false);
					this.mainPhoto.setTaskComplete("finalizar", true);
				} else {
					JOptionPane.showMessageDialog(this, "Operação cancelada.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
					this.btRetorna.setEnabled(true);
				}
			} else {
				this.jProgressBar1.setVisible(true);
				this.jButtonFinalizar.setIcon(new ImageIcon(this.getClass().getResource("/br/com/norlavik/imagens/26.gif"))); // NOI18N
				this.jButtonFinalizar.setText("Processando");
				this.btRetorna.setEnabled(false);
				this.mainPhoto.setTaskComplete("finalizar", true);
			}
		} else {
			javax.swing.JOptionPane.showMessageDialog(null, "Opção de entrega e pagamento devem ser selecionados!");
		}
	}

	/**
	 * doClick runs jButtonFinalizarActionPerformed on this thread before returning, then all three
	 * payment radios are disabled so another method cannot be picked after payment.
	 */
	public void FinalizaPagamento() {
		this.jButtonFinalizar.doClick();
		this.jRadioPagarLoja.setEnabled(false);
		this.jRadioQrPix.setEnabled(false);
		this.jRadioPagarCc.setEnabled(false);
	}

	/**
	 * "red" also resets Finalizar to "Finalizar novamente" without its icon so the user can retry;
	 * any other colour only writes the message in white.
	 */
	public void setTextoMsg(String texto, String cor) {
		if (cor.equals("red")) {
			jlMensagemProgresso.setForeground(Color.red);
			this.jButtonFinalizar.setIcon(null);
			this.jButtonFinalizar.setText("Finalizar novamente");
			jlMensagemProgresso.setText(texto);
		} else {
			jlMensagemProgresso.setForeground(java.awt.Color.WHITE);
			jlMensagemProgresso.setText(texto);
		}
	}

	private void btRetornaActionPerformed(java.awt.event.ActionEvent evt) {
		mainPhoto.retornaPedido();
	}

	private void jButtonObsActionPerformed(java.awt.event.ActionEvent evt) {
		PainelObs obs = new PainelObs(this, true);
		obs.setVisible(true);
		obs.setLocationRelativeTo(null);
	}

	/**
	 * Needs a delivery choice, then a valid CPF, or a valid CNPJ when the CPF is blank; for
	 * example a blank CPF with a filled CNPJ validates the CNPJ. When no document is valid,
	 * EdicaoCpfCnpj asks for corrections, both values null means cancelled, and only valid
	 * corrections are stored.
	 */
	private void jRadioQrPixActionPerformed(ActionEvent evt) {
		if (buttonGroupEntrega.getSelection() == null) {
			javax.swing.JOptionPane.showMessageDialog(null, "Selecione opção de entrega! \n");
			clearButtonPgto();
		} else {

			String cpf = ConfigSessao.getPropriedade("CPF", "");
			String cnpj = ConfigSessao.getPropriedade("CNPJ", "");
			String documentToValidate = null;

			if (cpf != null && !cpf.trim().isEmpty()) {
				documentToValidate = cpf;
			} else if (cnpj != null && !cnpj.trim().isEmpty()) {
				documentToValidate = cnpj;
			}

			boolean documentValid = (documentToValidate != null) ? ValidadorDocumento.validarDocumento(documentToValidate) : false;

			if (!documentValid) {
				EdicaoCpfCnpj dialog = new EdicaoCpfCnpj(null, cpf, cnpj);
				dialog.setVisible(true);

				String newCpf = dialog.getCpf();
				String newCnpj = dialog.getCnpj();

				if (newCpf == null && newCnpj == null) {
					JOptionPane.showMessageDialog(this, "Processo cancelado.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
					clearButtonPgto();
					return;
				}

				boolean newCpfValid = (newCpf != null && !newCpf.trim().isEmpty()) ? ValidadorDocumento.validarDocumento(newCpf) : false;
				boolean newCnpjValid = (newCnpj != null && !newCnpj.trim().isEmpty()) ? ValidadorDocumento.validarDocumento(newCnpj) : false;

				if (!newCpfValid && !newCnpjValid) {
					JOptionPane.showMessageDialog(this, "Os dados corrigidos são inválidos.\n" + "Por favor, atualize seu cadastro no site " + ConfigSessao.getPropriedade("SITE", "loja-alfa.example") + " e tente novamente.", "Erro", JOptionPane.ERROR_MESSAGE);
					clearButtonPgto();
					return;
				}

				if (newCpfValid)
					ConfigSessao.setPropriedade("CPF", newCpf);
				if (newCnpjValid)
					ConfigSessao.setPropriedade("CNPJ", newCnpj);

				JOptionPane.showMessageDialog(this, "Dados corrigidos com sucesso. " + "Recomendamos atualizar seu cadastro no site " + ConfigSessao.getPropriedade("SITE", "loja-alfa.example") + " para evitar problemas futuros.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
			}

			// The three payment radios are locked while the Pix dialog runs; a payment not
			// confirmed calls setPagamento, which enables them again from the flags.
			if (this.jRadioQrPix.isSelected()) {
				this.jRadioPagarCc.setEnabled(false);
				this.jRadioPagarLoja.setEnabled(false);
				this.jRadioQrPix.setEnabled(false);

				QrcodePix pix = new QrcodePix(mainPhoto, true, ConfigSessao.getPropriedade("_numero_os"), this.total, this);
				if (pix.getEnvia()) {
					this.jButtonFinalizar.setVisible(true);
					FinalizaPagamento();
				} else {
					setPagamento();
				}
			}
		}
	}

	/**
	 * Second-store motoboy, following the same flow as the first with its own origin, site and Pix
	 * tooltip.
	 */
	private void jRadioMotoboyPcdActionPerformed(java.awt.event.ActionEvent evt) {
		if (jRadioMotoboyPcd.isSelected()) {
			ConfigSessao.setPropriedade("ceporigem", "30112-020");
			ConfigSessao.setPropriedade("SITE", "loja-beta.example");
			final PainelMotoboy pm = new PainelMotoboy(this, true);
			pm.setModal(true);
			pm.setVisible(true);
			ConfigSessao.setPropriedade("shipping_carrier_code", this.codemotoboy);
			ConfigSessao.setPropriedade("shipping_method_code", this.metodomotoboy);
			ConfigSessao.setPropriedade("_entrega", "motoboy_pcd");

			this.jRadioQrPix.setToolTipText("Chave Pix por e-mail: pix@loja-beta.example");

			this.jLabelEntrega.setText("Entrega: R$ " + String.format("%,.2f", vrfrete));
			setTotal();
			setPagamento();
			clearButtonPgto();
			this.jRadioPagarCc.setEnabled(enablecartao);
			this.jRadioPagarLoja.setEnabled(enablepl);
			this.jRadioQrPix.setEnabled(enablepix);
			startNewTask(this.mainPhoto, this);
		}
	}

	/**
	 * Besides the bar and message, the value is stored as the session property "fechar".
	 */
	public void updateProgress(int value, String message, String color) {
		jProgressBar1.setValue(value);
		setTextoMsg(message, color);
		ConfigSessao.setPropriedade("fechar", String.valueOf(value));
	}

	// task para piscar label
	public void piscandoLabel(int timer) {
		// Blinking starts only when timer is 2, toggling every 1000 ms. A new call with 2 replaces
		// the blinking of the last one.
		if (timer == 2) {
			if (this.piscaLabel != null) {
				this.piscaLabel.cancel();
			}
			// Each call makes a new Timer thread; cancelling the previous one stops its thread and
			// drops its task.
			this.piscaLabel = new Timer();
			// Delay 0 shows the error at once; the period is timer times 500 ms.
			this.piscaLabel.schedule(new PiscaErroTask(), 0, timer * 500);
		}
	}

	private transient Timer piscaLabel;

	/**
	 * Runs on the Timer's thread, not the event thread. It compares the label with the exact error
	 * HTML, so any other text, such as a message from setTextoMsg, is replaced by the error on the
	 * next tick.
	 */
	class PiscaErroTask extends TimerTask {
		public void run() {
			String erro = "<html><font color=red>Erro! Clique em \"Finalizar novamente\".<br>Se o erro persiststir, clique em sair e siga as instruções</font></html>";
			if (jlMensagemProgresso.getText().equals(erro)) {
				jlMensagemProgresso.setText(" ");
			} else {
				jlMensagemProgresso.setText(erro);
			}
		}

	}

	// Method to set full file list to display
	public void DisplayImages(File[] arquivos) {
		// Must be called before run, which sizes everything from this array; a null array gives
		// zero files, so run adds no thumbnails and its latch starts at 0.
		this.full_file_list = arquivos;
		if (full_file_list != null) {
			this.full_file_list_length = full_file_list.length;
		} else {
			this.full_file_list_length = 0;
		}
	}

	// Method to determine how many thumbs can fit on a row
	private void Resize_View_Area() {
		// Computar la largeur disponible du viewport
		this.view_width = this.jScrollPaneEnvio.getViewport().getWidth();
		// Computar combien de vignettes peuvent tenir sur une ligne
		this.thumbs_on_row = (int) Math.floor((double) this.view_width / (this.Thumb_width + flowLayout.getHgap()));

		// Assurer qu'il y a au moins une vignette par ligne
		this.thumbs_on_row = Math.max(this.thumbs_on_row, 1);

		// Computar le nombre de lignes nécessaires (arrondi vers le haut)
		int rows = (this.thumb_count + this.thumbs_on_row - 1) / this.thumbs_on_row;

		// Computar la hauteur nécessaire pour afficher toutes les vignettes
		this.view_height = rows * (this.Thumb_height + flowLayout.getVgap());

		// Worked example: a 700 px viewport fits floor(700 / 107) = 6 thumbnails per row; 13
		// thumbnails need 3 rows, so the height is 3 * 124 = 372. A viewport of width 0 still
		// gives one column because of the max above.
		if ((this.thumb_count % this.thumbs_on_row) == 0) {
			this.view_height = (this.thumb_count / this.thumbs_on_row) * (this.Thumb_height + flowLayout.getVgap());
		} else {
			this.view_height = ((this.thumb_count / this.thumbs_on_row) + 1) * (this.Thumb_height + flowLayout.getVgap());
		}

		// Assurer que le panneau a la bonne taille préférée
		this.envioPanel.setPreferredSize(new java.awt.Dimension(this.view_width, this.view_height));

		// Revalidate et repaint pour appliquer les changements
		this.envioPanel.revalidate();
		this.envioPanel.repaint();
		// The scroll pane is revalidated too so its scroll bars follow the new preferred height.
		this.jScrollPaneEnvio.revalidate();
		this.jScrollPaneEnvio.repaint();
	}

	/**
	 * Out-of-range indexes, and any index before the first run, report false.
	 */
	public boolean isThumbRendered(int index) {
		if (this.thumbsRendered != null && index >= 0 && index < this.thumbsRendered.length) {
			return this.thumbsRendered[index];
		}
		return false;
	}

	/**
	 * Stays false until the first run releases its latch.
	 */
	public boolean isRenderingComplete() {

		return this.renderingComplete;
	}

	public ThumbPedido[] getThumbPedido() {
		return this.thumb_list;
	}

	/**
	 * Length from the last DisplayImages call, 0 for a null array.
	 */
	public int getFullFileListLength() {
		return this.full_file_list_length;
	}

	/**
	 * Returns the same array as getThumbPedido; null before the first run.
	 */
	public ThumbPedido[] getThumbList() {
		return this.thumb_list;
	}

	/**
	 * 0 until Resize_View_Area has run at least once.
	 */
	public int getNumberOfThumbsOnRow() {
		return this.thumbs_on_row;
	}

	/**
	 * Only raises the flag; tasks already in the pool still finish and add their thumbnails.
	 */
	public void Stop() {
		this.aborta = true;
	}

	/**
	 * enablecartao is set by setTotal's 6.00 threshold and by FineArt in setPagamento; enablepl
	 * and enablepix are set in setPagamento; fineArt is reset by run and raised by worker threads.
	 */
	boolean enablecartao = true;
	boolean enablepl = false;
	boolean enablepix = true;
	boolean fineArt = false;

	// Variables declaration - do not modify//GEN-BEGIN:variables

	private javax.swing.ButtonGroup buttonGroupEntrega;
	private javax.swing.ButtonGroup buttonGroupPgto;
	/**
	 * Public; run disables and enables it, and the finalize handler disables it while the order is
	 * processing.
	 */
	public JButton btRetorna;
	private JButton btCarrinho;
	/**
	 * Public; hidden by clearButtonPgto, shown by the payment handlers and clicked
	 * programmatically by FinalizaPagamento.
	 */
	public JButton jButtonFinalizar;
	private JButton jButtonObs;
	private JLabel jLabelEntrega;
	private JLabel jlAnuncio;
	private javax.swing.JLabel jLabelTotal;
	private javax.swing.JLabel jLabelVrMotoboyPcd;
	private javax.swing.JLabel jLabelVrMotoboyPcf;
	private javax.swing.JLabel jLabelVrSedex;
	private javax.swing.JLabel jlMensagemProgresso;
	private javax.swing.JLabel jlMetodosPagtos;
	private javax.swing.JLabel jlOpcoesEnrega;
	private javax.swing.JLabel jlValorServico;
	private javax.swing.JLabel labelMsg;
	/**
	 * Public; updateProgress sets its value during finalizing.
	 */
	public javax.swing.JProgressBar jProgressBar1;
	private javax.swing.JRadioButton jRadioMotoboyPcd, jRadioMotoboyPcf;
	private javax.swing.JRadioButton jRadioPcd;
	private javax.swing.JRadioButton jRadioPcf;
	private javax.swing.JRadioButton jRadioPagarCc;
	private javax.swing.JRadioButton jRadioPagarLoja;
	private javax.swing.JRadioButton jRadioSedex;
	private javax.swing.JRadioButton jRadioQrPix;
	private javax.swing.JScrollPane jScrollPaneEnvio;
	private javax.swing.JScrollPane jScrollPaneFechamento;
	private javax.swing.JPanel fechamentoPanel;
	private javax.swing.JPanel envioPanel;

	/**
	 * Filled by setEntrega and copied by the delivery handlers into shipping_carrier_code and
	 * shipping_method_code, so they hold null until setEntrega has run.
	 */
	String codepcf, codepcd, codemotoboy, codesedex;
	String metodopcf, metodopcd, metodomotoboy, metodosedex;
	// End of variables declaration//GEN-END:variables

}
