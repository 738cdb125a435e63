package br.com.norlavik.view;

import br.com.norlavik.util.Reiniciar;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

/**
 * Bottom status bar of the main window. It holds the progress bar, the file and selection
 * counters, the order value and the connection indicator.
 */
public class StatusBarPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	public StatusBarPanel() {
		initComponents();
	}

	private void jButton1ActionPerformed(ActionEvent evt) {
		// The button has no text or icon set and is laid out 10 pixels wide.
		Reiniciar.reiniciar(1, "");
	}

	public void setStatusBar1Value(int percentage, String message) {
		// Updates are queued with invokeLater, so they run on the Swing event thread even when
		// called from worker threads. They can be applied after this method has returned.
		SwingUtilities.invokeLater(() -> {
			jProgressBar1.setStringPainted(true);
			if (progressBar1IsHidden) {
				jProgressBar1.setVisible(true);
				progressBar1IsHidden = false;
			}
			// The bar is capped at 100, but the text shows the raw number. For example, 150 fills
			// the bar and reads "msg: 150%".
			jProgressBar1.setValue(Math.min(percentage, 100));
			jProgressBar1.setString(message + ": " + percentage + "%");
			jProgressBar1.repaint();
		});
	}

	/**
	 * Hiding also resets the value and text, so the next update starts from an empty bar.
	 */
	public void hideProgressBar() {
		SwingUtilities.invokeLater(() -> {
			jProgressBar1.setVisible(false);
			progressBar1IsHidden = true;
			jProgressBar1.setValue(0);
			jProgressBar1.setString("");
		});
	}

	/**
	 * An empty message still keeps the separator. For example, 40 shows ": 40%".
	 */
	public void setStatusBar1Value(int percentage) {
		setStatusBar1Value(percentage, "");
	}

	public void setProgressUpload(int percentage) {
		SwingUtilities.invokeLater(() -> {
			jProgressBar1.setStringPainted(true);
			if (progressBar1IsHidden) {
				jProgressBar1.setVisible(true);
				progressBar1IsHidden = false;
			}
			jProgressBar1.setValue(Math.min(percentage, 100));
			jProgressBar1.setString("Upload: " + percentage + "%");
			jProgressBar1.repaint();
		});
	}

	/**
	 * Unlike hideProgressBar, this resets the bar and keeps it visible, showing "Upload: 0%".
	 */
	public void resetProgressUpload() {
		SwingUtilities.invokeLater(() -> {
			jProgressBar1.setValue(0);
			jProgressBar1.setString("Upload: 0%");
			jProgressBar1.setVisible(true);
			progressBar1IsHidden = false;
			jProgressBar1.repaint();
		});
	}

	/**
	 * Reads the bar directly rather than through the event queue, so an update still queued is not
	 * yet reflected.
	 */
	public int getStatusBar1Value() {
		return jProgressBar1.getValue();
	}

	/**
	 * @param jProgressBar1 the jProgressBar1 to set
	 */
	public void setjProgressBar1(JProgressBar jProgressBar1) {
		// Only replaces the field. The bar already added to the layout keeps showing, and later
		// updates go to the new instance.
		this.jProgressBar1 = jProgressBar1;
	}

	public boolean isjProgressBar1IsHidden() {
		return progressBar1IsHidden;
	}

	public void setProgressBar1IsHidden(boolean progressBar1IsHidden) {
		// Changes only the flag and not the bar's visibility, so the two can disagree until the
		// next update.
		this.progressBar1IsHidden = progressBar1IsHidden;
	}

	/**
	 * @param q the qtNaPasta to set
	 */
	public void setQtNaPasta(int q) {
		this.qtNaPasta.setText(q + "");
	}

	public String getQtNaPasta() {
		return this.qtNaPasta.getText();
	}

	/**
	 * @param q the qtSelecionados to set
	 */
	public void setQtSelecionados(int q) {
		this.qtSelecionados.setText(q + "");
	}

	/**
	 * @param q the qtPedido to set
	 */
	public void setQtPedido(int q) {
		this.qtPedido.setText(q + "");
	}

	/**
	 * @param preco the jlValorAcumulado to set
	 */
	public void setValorAcumulado(double preco) {
		// Uses the default locale. Under pt-BR, 1234.5 shows "1.234,50" after the "Valor do
		// pedido: R$ " label. The revalidate and repaint calls make the label resize to fit the
		// wider text.
		jlValorAcumulado.setText(String.format("%,.2f", preco));
		jlValorAcumulado.revalidate();
		jlValorAcumulado.repaint();
	}

	public void setInfoText4zera(double val) {
		// Shows the amount without the "R$" prefix, like setValorAcumulado.
		jlValorAcumulado.setText(String.format("%,.2f", val));
	}

	public void setQtSelecionadosZ(int q) {
		this.qtSelecionados.setText(q + "");
	}

	public void setQtPedidoZ(int q) {
		this.qtPedido.setText(q + "");
	}

	public void setInfoText4Z(double val) {
		jlValorAcumulado.setText(String.format("%,.2f", val));
	}

	public void setInfoText5(double val) {
		// The cast truncates the value. For example, 3.9 shows "Men: 3".
		jLabel2.setText("Men: " + (int) val);
	}

	public void setImage(boolean conectado) {
		if (conectado) {
			// true shows the acessar icon and false shows the sair icon, replacing the animated
			// gif set at start.
			jLabel4.setIcon(new ImageIcon(getClass().getResource("/br/com/norlavik/imagens/acessar.png")));
		} else {
			jLabel4.setIcon(new ImageIcon(getClass().getResource("/br/com/norlavik/imagens/sair.png")));
		}
	}

	public void setText() {
		jLabel3.setText("Conexão:");
	}

	/**
	 * Copia todos os componentes de outro JPanel para este StatusBarPanel
	 * 
	 * @param source O JPanel que contém os componentes a serem transferidos
	 */
	public void transferComponents(JPanel source) {
		// Configura o layout do StatusBarPanel para ser igual ao do source
		setLayout(source.getLayout());

		// Transfere cada componente individualmente
		for (Component c : source.getComponents()) {
			// Adding a component here removes it from the source, because a component can have
			// only one parent. The loop is fine because getComponents returns a copy of the array.
			// The source layout object itself is shared, not copied.
			this.add(c);
		}

		// Copia propriedades adicionais (borda, fundo)
		setBorder(source.getBorder());
		setBackground(source.getBackground());
	}

	// Variables declaration - do not modify
	private javax.swing.JButton jButton1;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JProgressBar jProgressBar1;
	private javax.swing.JLabel jlValorAcumulado;
	private javax.swing.JLabel jlValorPedido;
	private javax.swing.JLabel labelSelecionados;
	private javax.swing.JLabel lbArquivos;
	private javax.swing.JLabel lbBarra;
	private javax.swing.JLabel qtNaPasta;
	private javax.swing.JLabel qtPedido;
	private javax.swing.JLabel qtSelecionados;
	// End of variables declaration

	private boolean progressBar1IsHidden;

	private void initComponents() {

		jProgressBar1 = new javax.swing.JProgressBar();
		lbArquivos = new javax.swing.JLabel();
		qtNaPasta = new javax.swing.JLabel();
		jlValorPedido = new javax.swing.JLabel();
		jlValorAcumulado = new javax.swing.JLabel();
		labelSelecionados = new javax.swing.JLabel();
		qtSelecionados = new javax.swing.JLabel();
		lbBarra = new javax.swing.JLabel();
		qtPedido = new javax.swing.JLabel();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jButton1 = new javax.swing.JButton();

		setBackground(new java.awt.Color(102, 102, 102));
		// The height of 34 matches the 34-pixel rows used in the vertical layout below.
		setPreferredSize(new java.awt.Dimension(1303, 34));

		jProgressBar1.setPreferredSize(new java.awt.Dimension(150, 25));

		lbArquivos.setBackground(new java.awt.Color(214, 221, 223));
		lbArquivos.setFont(new java.awt.Font("Roboto", 0, 14)); // NOI18N
		lbArquivos.setForeground(new java.awt.Color(255, 255, 255));
		lbArquivos.setText("Arquivos nesta pasta: ");

		qtNaPasta.setForeground(new java.awt.Color(255, 255, 255));
		qtNaPasta.setText("0");

		jlValorPedido.setFont(new java.awt.Font("Roboto", 0, 14)); // NOI18N
		jlValorPedido.setForeground(new java.awt.Color(255, 255, 255));
		jlValorPedido.setText("Valor do pedido: R$ ");

		jlValorAcumulado.setForeground(new java.awt.Color(255, 255, 255));
		jlValorAcumulado.setText("0,00");

		labelSelecionados.setFont(new java.awt.Font("Roboto", 0, 14)); // NOI18N
		labelSelecionados.setForeground(new java.awt.Color(255, 255, 255));
		labelSelecionados.setText("Selecionados:");
		labelSelecionados.setToolTipText("Quantidade de arquivos selecionados / Quantidade de copias pedidas");

		qtSelecionados.setForeground(new java.awt.Color(255, 255, 255));
		qtSelecionados.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		qtSelecionados.setText("0");

		lbBarra.setFont(new java.awt.Font("Roboto", 0, 14)); // NOI18N
		lbBarra.setForeground(new java.awt.Color(255, 255, 255));
		lbBarra.setText("/");

		qtPedido.setFont(new java.awt.Font("Roboto", 0, 14)); // NOI18N
		qtPedido.setForeground(new java.awt.Color(255, 255, 255));
		qtPedido.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		qtPedido.setText("0");

		jLabel1.setFont(new java.awt.Font("Roboto", 0, 14)); // NOI18N
		jLabel1.setForeground(new java.awt.Color(255, 255, 255));
		jLabel1.setText("Suporte Whatsapp: (00) 90000-0000");

		jLabel2.setForeground(new java.awt.Color(255, 255, 255));

		jLabel3.setForeground(new java.awt.Color(255, 255, 255));
		jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jLabel3.setText("Testando conexão:");

		jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		// The animated gif shows while the connection test runs, until setImage replaces it.
		jLabel4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/norlavik/imagens/20.gif"))); // NOI18N

		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup()
				.addContainerGap()
				.addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 192,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(lbArquivos, javax.swing.GroupLayout.PREFERRED_SIZE, 150,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(qtNaPasta).addGap(28, 28, 28)
				.addComponent(labelSelecionados, javax.swing.GroupLayout.PREFERRED_SIZE, 101,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(qtSelecionados, javax.swing.GroupLayout.PREFERRED_SIZE, 45,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lbBarra, javax.swing.GroupLayout.PREFERRED_SIZE, 9,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(qtPedido, javax.swing.GroupLayout.PREFERRED_SIZE, 48,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18).addComponent(jLabel1).addPreferredGap(ComponentPlacement.UNRELATED)
				.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE).addGap(68)
				.addComponent(jlValorPedido, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(jlValorAcumulado, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jLabel3).addGap(18).addComponent(jLabel4).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addGap(6)));

		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(qtNaPasta, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(labelSelecionados, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(qtSelecionados, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(lbBarra, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(qtPedido, javax.swing.GroupLayout.PREFERRED_SIZE, 34,
						javax.swing.GroupLayout.PREFERRED_SIZE)
				.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(jlValorPedido, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(jlValorAcumulado, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
				.addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 28,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(lbArquivos, GroupLayout.PREFERRED_SIZE, 34,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 34,
										GroupLayout.PREFERRED_SIZE))
						.addGap(0, 0, Short.MAX_VALUE)));
	}

}
