/*
 * Builds a modal dialog that asks where to run a simulation and hands back the pick as a Choice
 * value. showDialog creates the dialog and calls setVisible(true), which blocks because the dialog
 * is application-modal, then reads the result field. Each option button and the Cancel button set
 * result first and then dispose, which ends that blocking call. Closing the window any other way
 * leaves result at its CANCEL default.
 */
package de.quavario.studio.runOnServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog that asks the user where to run the simulation.
 * Returns the chosen option, or {@link Choice#CANCEL} if cancelled.
 */
public class ServerChooserDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public enum Choice { AZURE, SERVER_SSH, ORACLE_CLOUD, AWS, SLURM, CANCEL }

    /**
     * Starts as CANCEL so a window closed without any button click is reported as a cancel.
     */
    private Choice result = Choice.CANCEL;

    /**
     * buildUi must run before pack so pack can size the window to the added components, and
     * setLocationRelativeTo comes after pack so centering uses the final size.
     */
    private ServerChooserDialog(Window owner) {
        super(owner, "Choose Server", Dialog.ModalityType.APPLICATION_MODAL);
        buildUi();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Returns only after the modal dialog is disposed or hidden, so result already holds the
     * button's value.
     */
    public static Choice showDialog(Window owner) {
        ServerChooserDialog d = new ServerChooserDialog(owner);
        d.setVisible(true);
        return d.result;
    }

    private void buildUi() {
        setLayout(new BorderLayout(10, 10));

        JPanel content = new JPanel();
        // Y_AXIS stacks the children vertically, and each child sets LEFT_ALIGNMENT so they share
        // one left edge.
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));

        JLabel prompt = new JLabel("Where do you want to run the simulation?");
        prompt.setFont(prompt.getFont().deriveFont(Font.BOLD, 14f));
        prompt.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(prompt);
        content.add(Box.createVerticalStrut(15));

        // The listener sets result before dispose, so showDialog returns this choice rather than
        // the default.
        content.add(makeChoiceButton("Azure Batch", true, e -> {
            result = Choice.AZURE;
            dispose();
        }));

        content.add(Box.createVerticalStrut(8));

        content.add(makeChoiceButton("SSH Server (e.g., Hetzner)", true, e -> {
            result = Choice.SERVER_SSH;
            dispose();
        }));

        content.add(Box.createVerticalStrut(8));

        content.add(makeChoiceButton("Oracle Cloud", true, e -> {
            result = Choice.ORACLE_CLOUD;
            dispose();
        }));

        content.add(Box.createVerticalStrut(8));

        content.add(makeChoiceButton("Amazon AWS (EC2)", true, e -> {
            result = Choice.AWS;
            dispose();
        }));

        content.add(Box.createVerticalStrut(8));

        content.add(makeChoiceButton("SLURM Cluster", true, e -> {
            result = Choice.SLURM;
            dispose();
        }));

        content.add(Box.createVerticalStrut(15));

        // Custom setup contact option
        JLabel contactLabel = new JLabel("<html><a href=''>Using a different server setup? Talk to us.</a></html>");
        contactLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The label is plain text styled as a link; only the mouse listener below makes it react
        // to clicks.
        contactLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        contactLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Opens a second modal message owned by this dialog, which stays open afterwards
                // with result unchanged.
                JOptionPane.showMessageDialog(ServerChooserDialog.this,
                    "We can help you set up other server environments (AWS, Google Cloud,\n" +
                    "your own cluster, etc.). Please get in touch and we'll work with you\n" +
                    "to support your setup.\n\n" +
                    "Contact: hello@vendor.example",
                    "Talk to us",
                    JOptionPane.INFORMATION_MESSAGE);
            }
        });
        content.add(contactLabel);

        add(content, BorderLayout.CENTER);

        JButton cancelBtn = new JButton("Cancel");
        // Sets CANCEL explicitly even though it is the default, so the value is still CANCEL if
        // the result were changed elsewhere.
        cancelBtn.addActionListener(e -> {
            result = Choice.CANCEL;
            dispose();
        });
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(cancelBtn);
        add(south, BorderLayout.SOUTH);
    }

    private JButton makeChoiceButton(String text, boolean enabled, java.awt.event.ActionListener onClick) {
        JButton b = new JButton(text);
        b.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A maximum width of Integer.MAX_VALUE lets BoxLayout stretch each button to the full
        // column width while capping its height at 40.
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        b.setEnabled(enabled);
        // A null listener is accepted and yields a button that does nothing when clicked.
        if (onClick != null) b.addActionListener(onClick);
        return b;
    }
}
