/*
 * Decides which saved layer style goes to which loaded layer when a styles file is pasted. Callers
 * get back sentinel ints (MATCH_BY_NAME, APPLY_TO_ALL, SKIP) or a non-negative index.
 * chooseMapping instead returns one index per layer, where -1 means keep the current style, or
 * null to cancel. ALWAYS_ALL and NEVER_ASK answer without prompting. forApp shows Swing dialogs
 * owned by the given parent and takes the proposal as is when the app is not interactive.
 */
package de.quavario.studio.style;

import de.quavario.studio.QuavaRioGuiApp;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public interface StyleTargetChooser {

    /**
     * Integer.MIN_VALUE keeps this sentinel apart from -1, -2 and every valid index.
     */
    int MATCH_BY_NAME = Integer.MIN_VALUE;
    int APPLY_TO_ALL = -1;
    int SKIP = -2;

    // kind names the layer type in the prompt wording.
    int chooseTargetForSingleEntry(String kind, List<String> loadedNames);

    /**
     * The default declines, so the default chooseMapping turns a one-layer case into -1 (keep
     * current).
     */
    default int chooseSavedEntryForSingleLayer(String kind, String loadedName,
                                               List<String> savedNames) {
        return SKIP;
    }

    // proposal[i] is the suggested saved index for layer i.
    // Returns, per layer, a saved index (>= 0) or -1 to keep the current style; or null to cancel the paste.
    default int[] chooseMapping(String kind, List<String> layerNames,
                                List<String> savedNames, int[] proposal) {
        // With a single layer the proposal is ignored and the per-layer prompt decides; a pick
        // outside 0..savedNames.size()-1, such as SKIP (-2), becomes -1.
        if (layerNames.size() == 1) {
            int pick = chooseSavedEntryForSingleLayer(kind, layerNames.get(0), savedNames);
            return new int[] { pick >= 0 && pick < savedNames.size() ? pick : -1 };
        }
        // Cloned so that a caller changing the returned array does not alter the proposal.
        return proposal.clone();
    }

    default boolean nameMatchOnly() {
        return false;
    }

    /**
     * Only chooseTargetForSingleEntry is abstract, so a lambda suffices and the other methods keep
     * their defaults.
     */
    StyleTargetChooser ALWAYS_ALL = (kind, loadedNames) -> APPLY_TO_ALL;

    /**
     * Never prompts: a single saved entry goes by name, an unmatched single layer is skipped, and
     * nameMatchOnly reports true.
     */
    StyleTargetChooser NEVER_ASK = new StyleTargetChooser() {
        @Override
        public int chooseTargetForSingleEntry(String kind, List<String> loadedNames) {
            return MATCH_BY_NAME;
        }

        @Override
        public int chooseSavedEntryForSingleLayer(String kind, String loadedName,
                                                  List<String> savedNames) {
            return SKIP;
        }

        @Override
        public boolean nameMatchOnly() {
            return true;
        }
    };

    /**
     * Last dropdown entry; its index equals savedNames.size(), which maps back to -1.
     */
    String KEEP_CURRENT = "(keep current style)";

    static StyleTargetChooser forApp(Component parent) {
        return new StyleTargetChooser() {

            @Override
            public int chooseTargetForSingleEntry(String kind, List<String> loadedNames) {
                int n = loadedNames.size();
                List<String> options = new ArrayList<>(n + 1);
                for (int i = 0; i < n; i++) {
                    options.add(shortLabel(loadedNames.get(i), "layer " + (i + 1)));
                }
                // Appended at index n and preselected by passing n as the default, so with three
                // layers picking the fourth radio returns APPLY_TO_ALL.
                options.add("All layers");

                String message = "The styles file has one " + kind + " style, and this scenario has "
                        + n + " " + kind + " layers.\nApply the saved style to which layer?";
                int pick = askWithVerticalRadios(parent, "Apply " + kind + " style", message, options, n);
                // askWithVerticalRadios gives -1 on cancel or when nothing is selected, which
                // becomes SKIP.
                if (pick < 0) {
                    return SKIP;
                }
                if (pick == n) {
                    return APPLY_TO_ALL;
                }
                return pick;
            }

            @Override
            public int chooseSavedEntryForSingleLayer(String kind, String loadedName,
                                                      List<String> savedNames) {
                int n = savedNames.size();
                List<String> options = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    options.add(shortLabel(savedNames.get(i), "style " + (i + 1)));
                }
                // A null or blank layer name is replaced by a generic phrase in the message.
                String layer = (loadedName != null && !loadedName.isBlank())
                        ? "'" + loadedName + "'" : "your " + kind + " layer";
                String message = "The styles file has " + n + " " + kind
                        + " styles, and none matches " + layer + " by name.\n"
                        + "Apply which saved style to " + layer + "?";
                // The first saved style is preselected; with an empty savedNames no radio exists,
                // so OK returns -1 and then SKIP.
                int pick = askWithVerticalRadios(parent, "Apply " + kind + " style", message, options, 0);
                if (pick < 0) {
                    return SKIP;
                }
                return pick;
            }

            @Override
            public int[] chooseMapping(String kind, List<String> layerNames,
                                       List<String> savedNames, int[] proposal) {
                // Without an interactive session no dialog is shown.
                if (!QuavaRioGuiApp.isInteractive()) {
                    return proposal.clone();
                }
                return askWithDropdowns(parent, kind, layerNames, savedNames, proposal);
            }
        };
    }

    /**
     * Builds a two-line header spanning both columns, then one row per layer with its label in
     * column 0 and a dropdown in column 1; proposal needs at least as many entries as layerNames.
     */
    private static int[] askWithDropdowns(Component parent, String kind, List<String> layerNames,
                                          List<String> savedNames, int[] proposal) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        panel.add(new JLabel("The styles file has " + savedNames.size() + " " + kind
                + " styles, and not every " + kind + " layer has one of the same name."), c);
        c.gridy++;
        panel.add(new JLabel("Choose the style for each layer:"), c);
        c.gridwidth = 1;

        List<String> options = new ArrayList<>(savedNames.size() + 1);
        for (int i = 0; i < savedNames.size(); i++) {
            options.add(shortLabel(savedNames.get(i), "style " + (i + 1)));
        }
        options.add(KEEP_CURRENT);

        List<JComboBox<String>> boxes = new ArrayList<>(layerNames.size());
        for (int i = 0; i < layerNames.size(); i++) {
            c.gridy++;
            c.gridx = 0;
            panel.add(new JLabel(shortLabel(layerNames.get(i), "layer " + (i + 1))), c);
            JComboBox<String> box = new JComboBox<>(options.toArray(new String[0]));
            int preset = proposal[i];
            // A proposal outside the saved range, such as -1, preselects the keep-current entry at
            // index savedNames.size().
            box.setSelectedIndex(preset >= 0 && preset < savedNames.size()
                    ? preset : savedNames.size());
            boxes.add(box);
            c.gridx = 1;
            panel.add(box, c);
        }

        int result = JOptionPane.showConfirmDialog(parent, panel, "Apply " + kind + " styles",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Any result other than OK, including closing the window, cancels the paste by returning
        // null.
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        int[] mapping = new int[layerNames.size()];
        for (int i = 0; i < mapping.length; i++) {
            int selected = boxes.get(i).getSelectedIndex();
            // Keep current (index savedNames.size()) or no selection (-1) yields -1; with two
            // saved styles, box index 2 gives -1.
            mapping[i] = (selected >= 0 && selected < savedNames.size()) ? selected : -1;
        }
        return mapping;
    }

    private static String shortLabel(String name, String fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        // Names over 60 characters are cut to 57 plus an ellipsis, so a 100-character name becomes
        // a 58-character label.
        return name.length() > 60 ? name.substring(0, 57) + "\u2026" : name;
    }

    /**
     * Shows each message line as its own label above one radio per option in a single button
     * group. Returns the chosen index, or -1 on cancel or no selection; a defaultIndex outside the
     * options preselects nothing.
     */
    private static int askWithVerticalRadios(Component parent, String title, String message,
                                             List<String> options, int defaultIndex) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (String line : message.split("\n")) {
            panel.add(new JLabel(line));
        }
        panel.add(Box.createVerticalStrut(8));

        ButtonGroup group = new ButtonGroup();
        JRadioButton[] buttons = new JRadioButton[options.size()];
        for (int i = 0; i < options.size(); i++) {
            buttons[i] = new JRadioButton(options.get(i), i == defaultIndex);
            group.add(buttons[i]);
            panel.add(buttons[i]);
        }

        int result = JOptionPane.showConfirmDialog(parent, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return -1;
        }
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
