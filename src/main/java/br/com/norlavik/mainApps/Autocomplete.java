package br.com.norlavik.mainApps;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Completes the e-mail typed in the login field with the first saved profile address that starts
 * with it. The completed part stays selected, so typing on replaces it; CommitAction (Tab) accepts
 * it.
 */
public class Autocomplete implements DocumentListener {

    private final JTextField textField;
    private final ArrayList<String> keywords;
    private boolean completing;

    public Autocomplete(JTextField textField, ArrayList<String> keywords) {
        this.textField = textField;
        // This is a sorted private copy, so the first match below is the alphabetically smallest
        // address. Later changes to the caller's list are not seen.
        this.keywords = new ArrayList<>(keywords);
        Collections.sort(this.keywords);
    }

    @Override
    public void insertUpdate(DocumentEvent ev) {
        // Only single typed characters at the end of the text start a completion; setText and
        // pastes arrive with other lengths.
        int end = ev.getOffset() + ev.getLength();
        if (ev.getLength() != 1 || end != ev.getDocument().getLength()) {
            return;
        }
        String prefix = textField.getText();
        for (String word : keywords) {
            // An address equal to the typed text is not proposed, because there is nothing to add.
            if (word.startsWith(prefix) && word.length() > prefix.length()) {
                // The document cannot be changed inside its own notification.
                SwingUtilities.invokeLater(() -> {
                    textField.setText(word);
                    textField.setCaretPosition(word.length());
                    // The caret goes to the end and then back to where the typed text ends, which
                    // selects only the added part. For example, typing "ab" against "abc@x"
                    // selects "c@x".
                    textField.moveCaretPosition(end);
                    // This is set after setText, because setText fires removeUpdate, which clears
                    // the flag.
                    completing = true;
                });
                return;
            }
        }
        // With no match there is nothing to commit.
        completing = false;
    }

    @Override
    public void removeUpdate(DocumentEvent ev) {
        completing = false;
    }

    @Override
    public void changedUpdate(DocumentEvent ev) {
    }

    /** Accepts the proposed completion, leaving the caret after it. */
    public class CommitAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent ev) {
            if (completing) {
                // Moving the caret to the selection end clears the selection but keeps the
                // completed text.
                textField.setCaretPosition(textField.getSelectionEnd());
                completing = false;
            }
        }
    }
}
