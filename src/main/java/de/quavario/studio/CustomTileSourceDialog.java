/*
 * A modal editor of the saved custom tile sources. The constructor loads them into a list model;
 * selecting an entry copies it into three text fields (fillFields), and each edit in those fields
 * replaces the selected entry with a new record (storeFields), with the filling flag stopping the
 * copy-in from writing back. showManager blocks until the dialog is disposed, then saves the
 * entries that have a URL and returns the one chosen. The preview fetches a single tile through
 * the shared fetcher on a SwingWorker, off the event thread.
 */
package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Manager of the user-defined background maps ({@link CustomTileSource}): add, edit and remove
 * entries, try one on a preview tile, and pick one to show. The list is saved when the dialog
 * closes.
 */
public final class CustomTileSourceDialog extends JDialog {

    private final OsmTileFetcher fetcher;
    private final int[] previewTile;
    private final DefaultListModel<CustomTileSource> model = new DefaultListModel<>();
    private final JList<CustomTileSource> list = new JList<>(model);
    private final JTextField nameField = new JTextField(30);
    private final JTextField urlField = new JTextField(30);
    private final JTextField attributionField = new JTextField(30);
    private final JLabel preview = new JLabel("", SwingConstants.CENTER);
    /** True while the fields are filled from the list, so the edits are not written back. */
    private boolean filling;
    /**
     * Set only by "Use Selected Map" for an entry with a non-blank URL; stays null after Close or
     * the window's close button.
     */
    private CustomTileSource chosen;

    private CustomTileSourceDialog(Frame owner, OsmTileFetcher fetcher, int[] previewTile, CustomTileSource current) {
        // The true flag makes the dialog modal, so setVisible in showManager blocks until dispose.
        super(owner, "Custom Background Maps", true);
        this.fetcher = fetcher;
        this.previewTile = previewTile;
        for (CustomTileSource s : CustomTileSource.load()) {
            model.addElement(s);
        }

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            // Skipping adjusting events refills the fields once per selection change rather than
            // on each intermediate step.
            if (!e.getValueIsAdjusting()) fillFields();
        });
        JButton add = new JButton("Add");
        add.addActionListener(e -> {
            // A new entry starts with an empty URL; if that stays empty it cannot be used and is
            // dropped on save.
            model.addElement(new CustomTileSource("New map", "", ""));
            // Selecting the new entry fires the selection listener, which loads it into the
            // fields.
            list.setSelectedIndex(model.size() - 1);
            nameField.requestFocusInWindow();
            nameField.selectAll();
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i < 0) return;
            model.remove(i);
            // The selection moves to the neighbour: removing index 2 of three entries selects the
            // new index 1, while removing index 0 selects the former second entry at 0.
            if (!model.isEmpty()) list.setSelectedIndex(Math.min(i, model.size() - 1));
        });
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        listButtons.add(add);
        listButtons.add(remove);
        JPanel left = new JPanel(new BorderLayout(5, 5));
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(200, 260));
        left.add(listScroll, BorderLayout.CENTER);
        left.add(listButtons, BorderLayout.SOUTH);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The row counter is threaded through addRow, and the shared constraints object is
        // mutated, so later components inherit its last settings.
        int row = 0;
        row = addRow(form, c, row, "Name:", nameField);
        row = addRow(form, c, row, "Tile URL:", urlField);
        row = addRow(form, c, row, "Attribution:", attributionField);
        c.gridx = 1;
        c.gridy = row++;
        form.add(new JLabel("<html><small>Placeholders: {z} {x} {y}, {-y} (TMS), {s} (a/b/c), "
                + "{bbox} (WMS, EPSG:3857).<br>Attribution links: [text](https://...)</small></html>"), c);
        JButton test = new JButton("Show Preview Tile");
        test.addActionListener(e -> loadPreview());
        c.gridy = row++;
        // NONE keeps the button at its natural width instead of stretching across the column.
        c.fill = GridBagConstraints.NONE;
        form.add(test, c);
        preview.setPreferredSize(new Dimension(256, 256));
        preview.setBorder(BorderFactory.createEtchedBorder());
        c.gridy = row;
        form.add(preview, c);

        // Fires on every keystroke, so the list entry and its displayed name follow the fields
        // live.
        DocumentListener edit = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { storeFields(); }
            @Override public void removeUpdate(DocumentEvent e) { storeFields(); }
            @Override public void changedUpdate(DocumentEvent e) { storeFields(); }
        };
        nameField.getDocument().addDocumentListener(edit);
        urlField.getDocument().addDocumentListener(edit);
        attributionField.getDocument().addDocumentListener(edit);

        JButton use = new JButton("Use Selected Map");
        use.addActionListener(e -> {
            CustomTileSource selected = list.getSelectedValue();
            // An entry with a blank URL cannot be chosen, but the dialog still closes.
            if (selected != null && !selected.urlTemplate().isBlank()) {
                chosen = selected;
            }
            dispose();
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(use);
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(left, BorderLayout.WEST);
        content.add(form, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        // indexOf uses the record's equals on all three components, so a current source differing
        // in any field from its saved copy is not found and the first entry, or none, is selected.
        int start = current == null ? -1 : model.indexOf(current);
        list.setSelectedIndex(start >= 0 ? start : model.isEmpty() ? -1 : 0);
        // Covers the case where setting the selection fires no event, e.g. an empty list, so the
        // fields still get disabled.
        fillFields();
        UIUtils.addCloseOnWShortcut(this);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the manager.
     *
     * @param previewTile {zoom, x, y} of the tile shown as preview
     * @param current     the custom map shown now, preselected (may be null)
     * @return the map the user picked with "Use Selected Map", or null
     */
    public static CustomTileSource showManager(Frame owner, OsmTileFetcher fetcher, int[] previewTile,
            CustomTileSource current) {
        CustomTileSourceDialog dialog = new CustomTileSourceDialog(owner, fetcher, previewTile, current);
        dialog.setVisible(true);
        // Saving happens however the dialog was closed: all entries with a URL, in list order,
        // replace the saved set.
        List<CustomTileSource> sources = new ArrayList<>();
        for (int i = 0; i < dialog.model.size(); i++) {
            if (!dialog.model.get(i).urlTemplate().isBlank()) sources.add(dialog.model.get(i));
        }
        CustomTileSource.save(sources);
        return dialog.chosen;
    }

    /**
     * The label column gets weight 0 and the field column weight 1, so only the fields take extra
     * width; returns the next free row.
     */
    private static int addRow(JPanel panel, GridBagConstraints c, int row, String label, JTextField field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
        return row + 1;
    }

    private void fillFields() {
        CustomTileSource s = list.getSelectedValue();
        // Each setText fires document events; without the flag storeFields would write a
        // half-filled entry, e.g. the new name combined with the previous entry's URL.
        filling = true;
        try {
            nameField.setText(s == null ? "" : s.name());
            urlField.setText(s == null ? "" : s.urlTemplate());
            attributionField.setText(s == null || s.attribution() == null ? "" : s.attribution());
        } finally {
            filling = false;
        }
        // With no selection the fields are disabled; the preview is cleared because it belonged to
        // the previous entry.
        boolean editable = s != null;
        nameField.setEnabled(editable);
        urlField.setEnabled(editable);
        attributionField.setEnabled(editable);
        preview.setIcon(null);
        preview.setText("");
    }

    /** Writes the fields back into the selected list entry. */
    private void storeFields() {
        int i = list.getSelectedIndex();
        // Events from fillFields and edits with nothing selected are ignored.
        if (filling || i < 0) return;
        String name = nameField.getText().trim();
        String url = urlField.getText().trim();
        // Values are trimmed, and an empty name falls back to the URL, so the list never shows a
        // blank label for an entry that has a URL.
        model.set(i, new CustomTileSource(name.isEmpty() ? url : name, url, attributionField.getText().trim()));
    }

    private void loadPreview() {
        CustomTileSource s = list.getSelectedValue();
        // Without a fetcher or a URL the button does nothing.
        if (s == null || s.urlTemplate().isBlank() || fetcher == null) return;
        preview.setIcon(null);
        preview.setText("Loading\u2026");
        new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() {
                // Runs on the worker thread and goes through the fetcher's download, which also
                // stores the tile in its caches.
                return fetcher.previewTile(s, previewTile[0], previewTile[1], previewTile[2]);
            }

            @Override
            protected void done() {
                // An identity check: any reselection or edit replaces the selected record, so a
                // stale result is dropped instead of being shown for other settings.
                if (list.getSelectedValue() != s) return;
                BufferedImage img = null;
                try {
                    // get rethrows a failure from the background step; that case is shown the same
                    // as an empty result.
                    img = get();
                } catch (Exception e) {
                    // shown as no tile
                }
                preview.setIcon(img == null ? null : new ImageIcon(img));
                preview.setText(img == null ? "<html><center>No tile received.<br>Check the URL.</center></html>" : "");
            }
        }.execute();
    }
}
