package de.quavario.studio.population;

import de.quavario.studio.MStudioTableUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Spreadsheet copy and paste for a table through the system clipboard, as tab-separated text:
 * Ctrl+C (or the platform menu shortcut + C) copies the selected cells, Ctrl+V pastes a block
 * starting at the selected cell. Creating the adapter installs the key bindings on the table.
 */
class ExcelAdapter {

    ExcelAdapter(JTable table) {
        AbstractAction copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MStudioTableUtils.copyTableSelectionToClipboard(table);
            }
        };
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "excelCopy");
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                        "excelCopy");
        table.getActionMap().put("excelCopy", copyAction);
        MStudioTableUtils.setupPasteShortcut(table);
    }
}
