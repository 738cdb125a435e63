package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.swing.JOptionPane;

public class ApplicationInstanceManager {
    /**
     * The lock file path is the "pv.user.home" value with the name appended directly, so that
     * value must end with a separator.
     */
    private static final String LOCK_FILE = ConfigSessao.getPropriedade("pv.user.home")+"instancia.lock";
    
    private FileChannel channel;
    private FileLock lock;
    
    /**
     * Verifica se já existe uma instância rodando e gerencia o bloqueio
     * 
     * @return true se pode continuar a execução, false caso contrário
     */
    public boolean checkSingleInstance() {
        File file = new File(LOCK_FILE);
        
        try {
            // The channel stays open while the lock is held. Closing it releases the lock, so it
            // is closed only in releaseLock or on failure.
            channel = new RandomAccessFile(file, "rw").getChannel();
            // Requests an exclusive, non-blocking lock on the whole file. A null result means
            // another process holds the lock.
            lock = channel.tryLock(0, Long.MAX_VALUE, false);
            if (lock != null) {
                return true;
            } else {
                // Lock não foi obtido, pode ser uma instância existente
                channel.close();
                return handleExistingInstance();
            }
        } catch (IOException e) {
            BugsnagManager.notify(e);
            try {
                if (channel != null) channel.close();
            } catch (IOException ex) {
                BugsnagManager.notify(ex);
            }
            // An I/O error is treated like an existing instance, so the user is still asked
            // whether to continue.
            return handleExistingInstance();
        }
    }
    
    /**
     * Libera o lock na saída da aplicação
     */
    public void releaseLock() {
        try {
            if (lock != null && lock.isValid()) {
                lock.release();
            }
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (IOException e) {
            BugsnagManager.notify(e);
        }
    }
    
    /**
     * Pergunta ao usuário se continua ou fecha a aplicação
     * 
     * @return true se o usuário escolheu continuar, false se escolheu sair
     */
    private boolean handleExistingInstance() {
        
            String mensagem = "<html> <br>Foi detectado que o PhotoKiosk já está em execução.<br>" +
                                "Para continuar, encerre o PhotoKiosk anterior e <br>"+
                                "clique em continuar<br></html>";
            Object[] opcoes = {"Fechar", "Continuar"};
            
            int conf = JOptionPane.showOptionDialog(null, mensagem, "Atenção",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
                    null, opcoes, null);
            
            // Index 0 is "Fechar", which exits the JVM. Closing the dialog returns -1 and counts
            // as "Continuar".
            if (conf == 0) {
                System.exit(0); 
                return false;
            }
        
        return true; 
    
}
}
