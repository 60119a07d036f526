/*
 * Keeps an ordered list of saved map views in a Swing side-bar panel, lets the user edit the
 * single selected view, and plays the views back as a timed script that moves the map, the clock,
 * the animation speed and the styles through them. Every contact with the map goes through the
 * Host callbacks. Every model edit ends in changed(), which recomputes the backward-clock set,
 * repaints the list, reloads the editor and notifies the host. Editor listeners write into
 * editorView only while updatingEditor is false, so loading a view into the fields never writes it
 * back. A running script is one Tour object stepped by a 15 ms Swing timer through delay, leg and
 * hold phases, and stopTour() is the exit that resets the buttons, releases the clock and ends a
 * recording.
 */
package de.quavario.studio.views;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.simInfra.MStudioTimeFormatUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * Side-bar panel listing the saved map views and flying the "camera" through them.
 *
 * <p>The panel is independent from the map: everything it needs from the application is taken
 * over the {@link Host} interface (capturing the current map, reading and setting the map pose,
 * moving the clock and the animation speed, loading and applying styles).</p>
 *
 * <p>Clock times are typed as "hh:mm:ss", "hh:mm" or plain seconds.</p>
 */
public class MapViewsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Everything the panel needs from the surrounding application. */
    public interface Host {

        /** A new view capturing the current map pose. */
        MapView captureCurrentView(String name);

        /**
         * The pose drawn right now; the tour compares it with the pose it last applied to notice
         * outside movement.
         */
        MapFlight.Pose currentPose();

        /** Resolves the view's centre coordinates against the view's CRSs. */
        MapFlight.Pose poseOf(MapView view) throws Exception;

        /**
         * Moves the map; the tour follows every call with currentPose() to record what was
         * actually drawn.
         */
        void applyPose(MapFlight.Pose pose);

        /** Current screen width of the map in pixels. */
        int viewportWidth();

        /** The current clock time in seconds of day, or {@code null} if time is not configured. */
        Double currentClock();

        /**
         * Seconds of day; during a leg it is called on every tick while the target view has a time
         * and a clock exists.
         */
        void setClock(double seconds);

        /** While the script drives the clock, the timeline slider must not override the time. */
        void setClockDrivenByScript(boolean driven);

        /**
         * Read when the Speed box is ticked, as the starting value for the view.
         */
        double currentAnimationSpeed();

        /**
         * Called on arrival at a view that stores a speed.
         */
        void setAnimationSpeed(double speed);

        /** The styles as the map has them right now. */
        String currentStylesJson() throws Exception;

        /**
         * A null result is treated as a cancelled choice: loadStyleFor then only reloads the
         * editor.
         */
        File chooseStylesFile();

        /**
         * Its result is stored with the view as the style content; a failure is shown in a dialog.
         */
        String readStylesFile(File file) throws Exception;

        /**
         * A failure during a script is reported in the status line and the script goes on with the
         * hold.
         */
        void applyStyles(String stylesJson) throws Exception;

        /** The model changed. */
        void viewsChanged();

        /**
         * Starts a video recording. Returns false if the recording could not be started; in that
         * case the script starts nothing.
         */
        boolean startRecording();

        /** Stops the running recording and finalizes the video file. */
        void stopRecording();
    }

    /** Tooltip of the fly button while no script runs. */
    private static final String FLY_TOOLTIP =
            "<html>Run the script: fly through the views<br>"
                    + "&bull; through all views, in list order<br>"
                    + "&bull; or through the selected views, when two or more are selected<br>"
                    + "Waits for the start delay first. Click again, or move the map, to stop.<br>"
                    + "Double-click a single view to fly there.</html>";

    /** Marks entries whose time lies before the time of the view above. */
    private static final Color BACKWARD_RED = new Color(0xD0, 0x30, 0x30);

    private final Host host;
    /**
     * Holds the views in list order, which is the default order of a script.
     */
    private final DefaultListModel<MapView> model = new DefaultListModel<>();
    private final JList<MapView> list = new ViewList(model);
    /**
     * Counter for default names; setViews raises it to at least the list size, e.g. after loading
     * 4 views the next default name is "View 5".
     */
    private int viewsCreated = 0;
    /**
     * Row indices whose clock time lies before the view above, recomputed in changed(); the cell
     * renderer and the editor both look rows up in it by position.
     */
    private Set<Integer> backward = Set.of();

    /**
     * Null when the SVG cannot be loaded, see icon().
     */
    private final Icon flyIcon = icon("camera_fly.svg");
    private final Icon stopIcon = icon("stop_animation.svg");
    private final JButton flyButton = iconButton(FLY_TOOLTIP, flyIcon);

    private static final String RECORD_TOOLTIP =
            "<html>Record the script as a video<br>"
                    + "Starts a video recording (settings and file name as usual), runs the script<br>"
                    + "like the fly button, and stops the recording after the last view's hold time.<br>"
                    + "Click again, or move the map, to stop both.</html>";
    private final Icon recordIcon = icon("record_video.svg");
    private final Icon stopRecordIcon = icon("stop_video.svg");
    private final JButton recordButton = iconButton(RECORD_TOOLTIP, recordIcon);

    // Editor of the selected view.
    private final JTextField nameField = new JTextField();
    private final JTextField timeField = new JTextField();
    /**
     * The defaults of 3 s flight and 2 s hold are also what updateEditor shows when no single view
     * is selected; both run from 0 to 600 in steps of 0.5.
     */
    private final JSpinner flySpinner = new JSpinner(new SpinnerNumberModel(3.0, 0.0, 600.0, 0.5));
    private final JSpinner holdSpinner = new JSpinner(new SpinnerNumberModel(2.0, 0.0, 600.0, 0.5));
    private final JButton timeNowButton = smallButton("Now");
    private final JCheckBox speedBox = new JCheckBox("Speed:");
    /**
     * Range 0.1 to 500; updateEditor clamps a stored speed into this range before showing it.
     */
    private final JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(10.0, 0.1, 500.0, 0.1));
    private final JCheckBox styleBox = new JCheckBox("Change style:");
    private final JLabel styleLabel = new JLabel("—");
    private final JButton styleLoadButton = smallButton("Load file…");
    private final JButton styleTakeButton = smallButton("Take current");
    private final JButton setToMapButton = new JButton("Set to current map");
    /**
     * Enabled together in updateEditor: on when exactly one view is selected, off otherwise.
     */
    private final List<Component> editorComponents = List.of(nameField, timeField, flySpinner,
            holdSpinner, timeNowButton, speedBox, speedSpinner, styleBox, styleLabel,
            styleLoadButton, styleTakeButton, setToMapButton);
    /**
     * True while updateEditor fills the fields; the change listeners check it so loading a view
     * does not write the loaded values back and call changed() again.
     */
    private boolean updatingEditor;
    /** The view the editor fields were last loaded from. */
    private MapView editorView;

    // Script options.
    private final JSpinner delaySpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 60.0, 0.5));
    /**
     * Read once when a tour is created; toggling it during a run does not affect that run.
     */
    private final JCheckBox arcBox = new JCheckBox("Arc", true);
    /**
     * Read in runScript; a one-view script flies from the current map whatever this box says.
     */
    private final JCheckBox fromCurrentBox = new JCheckBox("Start from current map", false);
    /**
     * A single space rather than an empty string, so the label has text height before the first
     * message.
     */
    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Non-null exactly while a script runs; Tour methods compare it with themselves to notice that
     * they were stopped.
     */
    private Tour tour;

    /**
     * Builds the button row, the list, the editor and the script options, then binds ESC and
     * outside clicks to clear the selection.
     */
    public MapViewsPanel(Host host) {
        super(new BorderLayout(0, 6));
        this.host = host;
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        add(createButtonRow(), BorderLayout.NORTH);
        add(createList(), BorderLayout.CENTER);

        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.add(createEditor());
        south.add(Box.createVerticalStrut(6));
        south.add(createScriptOptions());
        statusLabel.setAlignmentX(LEFT_ALIGNMENT);
        south.add(Box.createVerticalStrut(4));
        south.add(statusLabel);
        add(south, BorderLayout.SOUTH);
        // ESC unselects the views, wherever the focus is inside the panel (list, editor, script options).
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearViewSelection");
        // Also bound on the list's own focused map, which Swing consults before the panel's
        // ancestor map.
        list.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearViewSelection");
        // One action instance serves both bindings.
        AbstractAction clear = new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) { list.clearSelection(); }
        };
        getActionMap().put("clearViewSelection", clear);
        list.getActionMap().put("clearViewSelection", clear);
        // Clicking on the panel beside the list unselects too.
        java.awt.event.MouseAdapter clickOutside = new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) { list.clearSelection(); }
        };
        // Only the panel and the south box get this listener; presses on fields and buttons go to
        // those components, not here.
        addMouseListener(clickOutside);
        south.addMouseListener(clickOutside);
        // Nothing is selected yet, so this disables the editor and fills it with the defaults.
        updateEditor();
    }

    // ------------------------------------------------------------------ public API

    public List<MapView> getViews() {
        // Collections.list copies the elements into a new list, so callers and the tour may keep
        // it while the model changes.
        return Collections.list(model.elements());
    }

    /** Replaces the views; stops a running tour. */
    public void setViews(List<MapView> views) {
        // A running tour keeps its own copy of the views and would otherwise go on flying through
        // the replaced ones.
        stopTour();
        model.clear();
        for (MapView v : views) model.addElement(v);
        viewsCreated = Math.max(viewsCreated, views.size());
        // Recomputes the backward flags and tells the host about the new list.
        changed();
    }

    /** Adds the current map pose and clock time as a new view (named "View &lt;n&gt;"). */
    public void addCurrentView() {
        addCurrentView(null);
    }

    /** Adds the current map pose and clock time as a new view, optionally carrying the given name. */
    public void addCurrentView(String name) {
        // A null or blank name draws the next number from viewsCreated; a given name is trimmed
        // and does not advance the counter.
        String n = (name == null || name.isBlank()) ? nextDefaultName() : name.trim();
        MapView view = host.captureCurrentView(n);
        model.addElement(view);
        // Selecting the new last row fires the selection listener, which loads the new view into
        // the editor.
        list.setSelectedIndex(model.size() - 1);
        list.ensureIndexIsVisible(model.size() - 1);
        changed();
    }

    private String nextDefaultName() {
        // Pre-increment: the first default name is "View 1".
        return "View " + (++viewsCreated);
    }

    /** Flies the map from its current position to the view, without start delay. */
    public void flyTo(MapView view) {
        // One view, flown from the current pose with no delay and no recording; startTour stops
        // any running tour first.
        startTour(List.of(view), true, 0);
    }

    // ------------------------------------------------------------------ model plumbing

    private void changed() {
        // Recomputed over the whole list after every edit, since moving or retiming one view can
        // change the flag of the view below it.
        backward = MapView.clockGoesBackward(getViews());
        list.repaint();
        updateEditor(); // the clock field turns red while its view lies before the one above
        // The host is told last, after the list and the editor show the new state.
        host.viewsChanged();
    }

    // ------------------------------------------------------------------ layout

    private JPanel createButtonRow() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

        JButton add = iconButton("Add the current map as a view (with the current clock time)",
                icon("camera_pin.svg"));
        add.addActionListener(e -> addCurrentView());

        flyButton.addActionListener(e -> flyOrStop());

        JButton delete = iconButton("Delete the selected views", icon("delete.svg"));
        delete.addActionListener(e -> deleteSelected());

        JButton more = new JButton("…");
        more.setToolTipText("Reorder, duplicate, delete all");
        more.setMargin(new Insets(2, 6, 2, 6));
        more.setFocusable(false);
        // The menu is rebuilt on every click, so its enabled states and the indices it captures
        // match the selection at that moment.
        more.addActionListener(e -> createMoreMenu().show(more, 0, more.getHeight()));

        row.add(add);
        row.add(flyButton);
        // Wired here, but the button is a field so that startTour and stopTour can swap its icon.
        recordButton.addActionListener(e -> recordOrStop());
        row.add(recordButton);
        row.add(delete);
        row.add(more);
        return row;
    }

    private JScrollPane createList() {
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override public Component getListCellRendererComponent(JList<?> l, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
                // backward holds list positions, so the cell's index picks its flag.
                label.setText(cellText((MapView) value, backward.contains(index)));
                return label;
            }
        });
        // Several views may be selected; two or more selected views make the script fly only
        // through them.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setToolTipText("<html>Double-click a view to fly there. Drag views to reorder them.<br>"
                + "A red time lies before the time of the view above it: the clock runs backwards.</html>");
        // Waits for the end of a drag-selection so the editor is not reloaded on every step of it.
        // A field's focus-lost commit comes only after the reload, so a name, time or number being
        // typed is committed to its view first.
        list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) return;
            if (nameField.isFocusOwner()) commitName();
            if (timeField.isFocusOwner()) commitTime();
            // A spinner's text field holds typed text until it is committed; commitEdit pushes it
            // into the spinner model, whose change listener writes it to editorView, which still
            // names the old view here. Text that does not parse is dropped.
            for (JSpinner s : new JSpinner[] {flySpinner, holdSpinner, speedSpinner}) {
                JFormattedTextField f = ((JSpinner.DefaultEditor) s.getEditor()).getTextField();
                if (f.isFocusOwner()) try { f.commitEdit(); } catch (java.text.ParseException ignored) { }
            }
            updateEditor();
        });
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // rowAt rather than locationToIndex alone, which returns the nearest row, so a
                    // double-click below the last row flies nowhere.
                    int idx = rowAt(e);
                    if (idx >= 0) flyTo(model.get(idx));
                }
            }
        });
        list.setDragEnabled(true);
        // INSERT mode reports a drop as a position between rows, which is what moveViews expects.
        list.setDropMode(DropMode.INSERT);
        // The handler only reorders this list's own rows, see ReorderHandler.
        list.setTransferHandler(new ReorderHandler());

        JScrollPane scroll = new JScrollPane(list);
        // Only the preferred size; the side bar's layout decides the final height.
        scroll.setPreferredSize(new Dimension(220, 160));
        // A click below the last row (or outside the list) unselects everything.
        scroll.getViewport().addMouseListener(new java.awt.event.MouseAdapter() {
            // Presses on rows go to the list itself; this listener only sees presses on the
            // viewport area that no row covers.
            @Override public void mousePressed(java.awt.event.MouseEvent e) { MapViewsPanel.this.list.clearSelection(); }
        });
        return scroll;
    }

    /**
     * Builds one HTML line: the escaped name, then a gray tail with the clock time (red when
     * timeBackward), flight and hold seconds and markers for a stored speed or style. Example: a
     * view named "A<B" with no time, 3 s flight and 2 s hold shows "A&lt;B" followed by "  ✈ 3 s
     * ⏸ 2 s".
     */
    private String cellText(MapView v, boolean timeBackward) {
        StringBuilder sb = new StringBuilder("<html>").append(escape(v.getName()))
                .append("<font color='gray'>");
        if (v.getClockSeconds() != null) {
            String time = MStudioTimeFormatUtils.writeTime(v.getClockSeconds());
            sb.append("  ");
            if (timeBackward) {
                // Closes the gray font, opens red for the time, then reopens gray so the rest
                // stays gray and the closing tag at the end still has its opening.
                sb.append("</font><font color='#D03030'>").append(time).append("</font><font color='gray'>");
            } else {
                sb.append(time);
            }
        }
        sb.append("  ✈ ").append(seconds(v.getFlySeconds())).append("  ⏸ ").append(seconds(v.getHoldSeconds()));
        if (v.getAnimationSpeed() != null) {
            sb.append("  ▶×").append(number(v.getAnimationSpeed()));
        }
        if (v.getStylesJson() != null) {
            sb.append("  ✎ style");
        }
        return sb.append("</font></html>").toString();
    }

    private JPanel createEditor() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder("Selected view"));
        p.setAlignmentX(LEFT_ALIGNMENT);

        // Enter and focus loss both commit; commitName skips unchanged or empty text, so the
        // second call has no effect.
        nameField.addActionListener(e -> commitName());
        nameField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) { commitName(); }
        });

        timeField.setToolTipText("<html>Clock time to show at this view, e.g. 07:30:00.<br>"
                + "On the flight to the view the clock runs smoothly to this time.<br>"
                + "Empty: the clock is left alone.</html>");
        timeField.addActionListener(e -> commitTime());
        timeField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) { commitTime(); }
        });
        timeNowButton.setToolTipText("Take the current clock time");
        // The Now button stores the host's clock in the view, or leaves the view alone when there
        // is none.
        timeNowButton.addActionListener(e -> {
            MapView v = singleSelected();
            Double clock = host.currentClock();
            if (v == null) return;
            // No clock: the view is left unchanged and the status line explains why.
            if (clock == null) {
                statusLabel.setText("No time axis — load events or other time-dependent data first.");
                return;
            }
            v.setClockSeconds(clock);
            changed();
        });

        flySpinner.setToolTipText("Seconds the flight to this view takes; 0 jumps");
        // Writes to editorView rather than the current selection, because a commit can arrive
        // after the selection moved, see the selection listener.
        flySpinner.addChangeListener(e -> {
            MapView v = editorView;
            if (v != null && !updatingEditor) { v.setFlySeconds((Double) flySpinner.getValue()); changed(); }
        });
        holdSpinner.setToolTipText("Seconds the script stays here before flying on");
        holdSpinner.addChangeListener(e -> {
            MapView v = editorView;
            if (v != null && !updatingEditor) { v.setHoldSeconds((Double) holdSpinner.getValue()); changed(); }
        });

        speedBox.setToolTipText("On arrival, set the animation speed to this value");
        // Ticking stores the host's current animation speed as a starting value; unticking stores
        // null, meaning no speed change on arrival.
        speedBox.addActionListener(e -> {
            MapView v = singleSelected();
            if (v == null || updatingEditor) return;
            if (speedBox.isSelected()) {
                double now = host.currentAnimationSpeed();
                v.setAnimationSpeed(now);
            } else {
                v.setAnimationSpeed(null);
            }
            // changed() reloads the editor, which enables the speed spinner only when a speed is
            // stored.
            changed();
        });
        speedSpinner.setToolTipText("Animation speed to set on arrival at this view");
        speedSpinner.addChangeListener(e -> {
            MapView v = editorView;
            // Ignored while no speed is stored, so the spinner's value never becomes a stored
            // speed by itself.
            if (v != null && !updatingEditor && v.getAnimationSpeed() != null) {
                v.setAnimationSpeed((Double) speedSpinner.getValue());
                changed();
            }
        });

        styleBox.setToolTipText("<html>On arrival, apply styles — as if a styles file (.mgs) were loaded.<br>"
                + "Styles carry colors, sizes, widths and which rows are visible.</html>");
        styleBox.addActionListener(e -> {
            MapView v = singleSelected();
            if (v == null || updatingEditor) return;
            if (styleBox.isSelected()) {
                // A checkbox is no source of a style; the choice is made right away.
                updateEditor();
                // updateEditor has just reset the box from the view, so it stays unticked until a
                // menu item stores a style; closing the menu without a choice leaves the view
                // unchanged.
                JPopupMenu menu = new JPopupMenu();
                JMenuItem load = new JMenuItem("Load styles file…");
                // Both items capture v, the view that was selected when the box was ticked.
                load.addActionListener(ev -> loadStyleFor(v));
                JMenuItem take = new JMenuItem("Take current styles");
                take.addActionListener(ev -> takeStyleFor(v));
                menu.add(load);
                menu.add(take);
                menu.show(styleBox, 0, styleBox.getHeight());
            } else {
                // A null content and label remove the style, so arrival at this view keeps the
                // map's styles.
                v.setStyles(null, null);
                changed();
            }
        });
        styleLoadButton.setToolTipText("Use a styles file (.mgs) for this view; its content is kept with the view");
        // Acts only when exactly one view is selected.
        styleLoadButton.addActionListener(e -> { MapView v = singleSelected(); if (v != null) loadStyleFor(v); });
        styleTakeButton.setToolTipText("<html>Use the styles the map has right now — e.g. set the vehicle size<br>"
                + "slider, then click here. No file needed.</html>");
        styleTakeButton.addActionListener(e -> { MapView v = singleSelected(); if (v != null) takeStyleFor(v); });

        setToMapButton.setToolTipText("Replace where this view looks with the current map; everything else stays");
        // Captures a new view only for its map fields; the name, times, clock, speed and style of
        // v stay as they were.
        setToMapButton.addActionListener(e -> {
            MapView v = singleSelected();
            if (v == null) return;
            MapView now = host.captureCurrentView(v.getName());
            v.setMap(now.getTranslateX(), now.getTranslateY(), now.getScale(), now.getDataCrsName(), now.getDisplayCrsName());
            changed();
        });

        // Rows: label | field, in one two-column grid so everything lines up.
        JPanel timeRow = new JPanel(new BorderLayout(3, 0));
        timeRow.add(timeField, BorderLayout.CENTER);
        timeRow.add(timeNowButton, BorderLayout.EAST);

        JPanel styleButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        styleButtons.add(styleLoadButton);
        styleButtons.add(styleTakeButton);
        JPanel styleRow = new JPanel(new BorderLayout(3, 0));
        styleRow.add(styleLabel, BorderLayout.NORTH);
        styleRow.add(styleButtons, BorderLayout.CENTER);

        // Rows 0 to 5 share the two-column grid; row 6 holds the full-width button below them.
        addRow(p, 0, new JLabel("Name:"), nameField);
        addRow(p, 1, new JLabel("Time:"), timeRow);
        addRow(p, 2, new JLabel("Flight (s):"), flySpinner);
        addRow(p, 3, new JLabel("Hold (s):"), holdSpinner);
        addRow(p, 4, speedBox, speedSpinner);
        addRow(p, 5, styleBox, styleRow);

        // Spans both columns and sits at the left, with a little space above.
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = 0; c.gridy = 6; c.gridwidth = 2; c.anchor = java.awt.GridBagConstraints.WEST;
        c.insets = new Insets(4, 0, 0, 0);
        p.add(setToMapButton, c);

        // The box layout of the side bar must not stretch the panel beyond its preferred height.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    /**
     * A cancelled chooser (null) only reloads the editor, so a ticked Change style box falls back
     * to what the view holds.
     */
    private void loadStyleFor(MapView v) {
        java.io.File f = host.chooseStylesFile();
        if (f == null) { updateEditor(); return; }
        try {
            // The file content is kept with the view; the file name becomes its label.
            v.setStyles(host.readStylesFile(f), f.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not read the styles file:\n" + ex.getMessage(),
                    "Views", JOptionPane.ERROR_MESSAGE);
        }
        changed();
    }

    private void takeStyleFor(MapView v) {
        try {
            // The label carries the local time of capture cut to whole seconds.
            v.setStyles(host.currentStylesJson(), "current styles, " + LocalTime.now().withNano(0));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not take the current styles:\n" + ex.getMessage(),
                    "Views", JOptionPane.ERROR_MESSAGE);
        }
        changed();
    }

    private JPanel createScriptOptions() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder("Script"));
        p.setAlignmentX(LEFT_ALIGNMENT);

        delaySpinner.setToolTipText("Countdown before the script starts — time to start the screen recorder");
        arcBox.setToolTipText("Zoom out while flying between distant views, and back in on arrival");
        fromCurrentBox.setToolTipText("<html>On: fly from the current map to the first view.<br>"
                + "Off: start right at the first view.</html>");

        addRow(p, 0, new JLabel("Start delay (s):"), delaySpinner);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 1; c.gridwidth = 2; c.anchor = GridBagConstraints.WEST;
        JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        boxes.add(arcBox);
        boxes.add(Box.createHorizontalStrut(8));
        boxes.add(fromCurrentBox);
        p.add(boxes, c);
        // Caps the height at the preferred one, as for the editor, so the vertical box layout does
        // not stretch it.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    /**
     * Column 0 keeps the label at its natural size, anchored top-left; column 1 takes all extra
     * width (weightx 1) and stretches the field horizontally.
     */
    private static void addRow(JPanel p, int y, JComponent label, java.awt.Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = y; c.anchor = GridBagConstraints.NORTHWEST; c.insets = new Insets(2, 0, 2, 6);
        p.add(label, c);
        c = new GridBagConstraints();
        c.gridx = 1; c.gridy = y; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(2, 0, 2, 0);
        p.add(field, c);
    }

    private JPopupMenu createMoreMenu() {
        JPopupMenu menu = new JPopupMenu();
        // getSelectedIndex gives the smallest selected row, or -1; every action below captures
        // this value when the menu is built.
        int sel = list.getSelectedIndex();
        boolean one = list.getSelectedIndices().length == 1;

        JMenuItem up = new JMenuItem("Move up");
        up.setEnabled(one && sel > 0);
        // The insert position counts rows before removal: moving row 3 up passes 2, placing it
        // before the old row 2.
        up.addActionListener(e -> moveViews(new int[] {sel}, sel - 1));
        JMenuItem down = new JMenuItem("Move down");
        down.setEnabled(one && sel < model.size() - 1);
        // sel + 2 because moveViews subtracts one for the removed row: moving row 3 down passes 5,
        // which becomes 4 after removal, so the view lands right after its old successor.
        down.addActionListener(e -> moveViews(new int[] {sel}, sel + 2));
        JMenuItem duplicate = new JMenuItem("Duplicate");
        duplicate.setEnabled(one);
        duplicate.addActionListener(e -> {
            // The copy goes right below the original and is selected in its place.
            model.add(sel + 1, model.get(sel).copy(model.get(sel).getName() + " (copy)"));
            list.setSelectedIndex(sel + 1);
            changed();
        });
        // Forgetting the times in bulk, e.g. after re-sorting the views.
        JMenuItem clearTimes = new JMenuItem("Clear time of selected views");
        // Enabled when anything is selected, and clears the time of every selected view, not only
        // the first.
        clearTimes.setEnabled(sel >= 0);
        clearTimes.addActionListener(e -> {
            for (MapView v : list.getSelectedValuesList()) v.setClockSeconds(null);
            changed();
        });
        JMenuItem clear = new JMenuItem("Delete all views");
        clear.setEnabled(!model.isEmpty());
        clear.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this, "Delete all " + model.size() + " saved views?",
                    "Delete Views", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                // setViews with an empty list also stops a running tour.
                setViews(List.of());
            }
        });
        menu.add(up);
        menu.add(down);
        menu.add(duplicate);
        menu.addSeparator();
        menu.add(clearTimes);
        menu.addSeparator();
        menu.add(clear);
        return menu;
    }

    /**
     * Expects ascending indices, as JList returns them. Walking from the end keeps the lower
     * indices valid while removing, and each removed row above insertAt moves the insertion point
     * down by one. Example: indices {1, 2} and insertAt 5 in a list of 6 rows: both lie below 5,
     * so insertAt becomes 3; the rest reads rows 0, 3, 4, 5 and the two views go back at positions
     * 3 and 4, before old row 5.
     */
    private void moveViews(int[] indices, int insertAt) {
        List<MapView> moved = new ArrayList<>();
        for (int i = indices.length - 1; i >= 0; i--) {
            if (indices[i] < insertAt) insertAt--;
            moved.add(0, model.remove(indices[i]));
        }
        for (int i = 0; i < moved.size(); i++) model.add(insertAt + i, moved.get(i));
        // The selection follows the moved block.
        list.setSelectionInterval(insertAt, insertAt + moved.size() - 1);
        changed();
    }

    private void deleteSelected() {
        int[] idx = list.getSelectedIndices();
        // From the end, so removing a row does not shift the indices still to be removed; with
        // nothing selected only changed() runs.
        for (int i = idx.length - 1; i >= 0; i--) model.remove(idx[i]);
        changed();
    }

    private MapView singleSelected() {
        // Null for no selection or for several selected views.
        return list.getSelectedIndices().length == 1 ? list.getSelectedValue() : null;
    }

    private int rowAt(java.awt.event.MouseEvent e) {
        int idx = list.locationToIndex(e.getPoint());
        // -1 also for a point below the last row, where locationToIndex would still name the
        // nearest row.
        return idx >= 0 && list.getCellBounds(idx, idx).contains(e.getPoint()) ? idx : -1;
    }

    // ------------------------------------------------------------------ editor

    private void updateEditor() {
        // Every field is loaded from the single selected view, or reset and disabled when there is
        // none.
        MapView v = singleSelected();
        updatingEditor = true;
        try {
            editorView = v;
            // Enables everything first; the speed spinner is then narrowed further below.
            for (java.awt.Component c : editorComponents) c.setEnabled(v != null);
            nameField.setText(v == null ? "" : v.getName());
            timeField.setText(v == null || v.getClockSeconds() == null ? ""
                    : MStudioTimeFormatUtils.writeTime(v.getClockSeconds()));
            // Red while this view's time lies before the time of the view above.
            timeField.setForeground(v != null && backward.contains(list.getSelectedIndex())
                    ? BACKWARD_RED : UIManager.getColor("TextField.foreground"));
            flySpinner.setValue(v == null ? 3.0 : v.getFlySeconds());
            holdSpinner.setValue(v == null ? 2.0 : v.getHoldSeconds());
            boolean hasSpeed = v != null && v.getAnimationSpeed() != null;
            speedBox.setSelected(hasSpeed);
            // Enabled only when a speed is stored, overriding the loop above.
            speedSpinner.setEnabled(hasSpeed);
            // Clamped into the spinner's range 0.1 to 500, e.g. a stored 800 shows as 500; the
            // view keeps 800 because updatingEditor keeps the spinner listener silent.
            if (hasSpeed) speedSpinner.setValue(Math.max(0.1, Math.min(500.0, v.getAnimationSpeed())));
            boolean hasStyle = v != null && v.getStylesJson() != null;
            styleBox.setSelected(hasStyle);
            styleLabel.setText(hasStyle ? v.getStylesLabel() : "—");
            styleLabel.setToolTipText(hasStyle ? v.getStylesLabel() : null);
        } finally {
            // Reset in finally, so an exception while loading cannot leave the listeners switched
            // off.
            updatingEditor = false;
        }
    }

    /**
     * Empty or unchanged names are ignored, and changed() then does not run.
     */
    private void commitName() {
        MapView v = editorView;
        String n = nameField.getText().trim();
        if (v != null && !n.isEmpty() && !n.equals(v.getName())) {
            v.setName(n);
            changed();
        }
    }

    /**
     * Empty text clears the time; text that does not parse leaves the view as it was, reports in
     * the status line and refills the field from the view.
     */
    private void commitTime() {
        MapView v = editorView;
        if (v == null) return;
        String text = timeField.getText().trim();
        final Double parsed;
        if (text.isEmpty()) {
            parsed = null;
        } else {
            try {
                parsed = parseClock(text);
            } catch (RuntimeException ex) {
                statusLabel.setText("Not a time: \"" + text + "\" — use hh:mm:ss or hh:mm.");
                updateEditor();
                return;
            }
        }
        // Objects.equals handles null on either side, so re-committing the same value, or an empty
        // field on a view without time, skips changed().
        if (java.util.Objects.equals(parsed, v.getClockSeconds())) return;
        v.setClockSeconds(parsed);
        changed();
    }

    /** A clock time as typed: "hh:mm:ss", "hh:mm", or plain seconds of day. */
    static double parseClock(String text) {
        String t = text.trim();
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            return Double.parseDouble(t);
        }
        if (t.matches("\\d+:\\d{1,2}")) {
            t = t + ":00";
        }
        if (!t.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
            throw new IllegalArgumentException(text);
        }
        // commitTime catches any RuntimeException thrown from here as well.
        return MStudioTimeFormatUtils.parseTime(t);
    }

    // ------------------------------------------------------------------ drag & drop

    private final class ReorderHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;
        /**
         * Row indices at drag start; canImport requires it non-null, so only this list's own drags
         * can be dropped.
         */
        private int[] dragged;

        /**
         * MOVE only, since the rows are moved inside the list.
         */
        @Override public int getSourceActions(JComponent c) { return MOVE; }

        @Override protected Transferable createTransferable(JComponent c) {
            dragged = list.getSelectedIndices();
            // The payload is only a marker; the rows travel through dragged.
            return new StringSelection("views");
        }

        @Override public boolean canImport(TransferSupport support) {
            return dragged != null && support.isDrop()
                    && support.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        @Override public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            // The drop index counts rows before removal, which moveViews corrects for.
            int insertAt = ((JList.DropLocation) support.getDropLocation()).getIndex();
            // A negative index drops at the end of the list.
            if (insertAt < 0) insertAt = model.size();
            moveViews(dragged, insertAt);
            return true;
        }

        @Override protected void exportDone(JComponent source, Transferable data, int action) {
            // Cleared after every drag, dropped or cancelled, so a later string drop from
            // elsewhere is refused.
            dragged = null;
        }
    }

    // ------------------------------------------------------------------ the tour

    /** Fly button: start the script, or stop it. */
    private void flyOrStop() {
        runScript(false);
    }

    /** Record button: the same script, recorded to a video file (see {@link Host#startRecording}). */
    void recordOrStop() {
        runScript(true);
    }

    /**
     * A press on either button stops a running script, whichever button started it, and the status
     * line says whether a recording ended too.
     */
    private void runScript(boolean record) {
        if (tour != null) {
            boolean recorded = tour.record;
            stopTour();
            statusLabel.setText(recorded ? "Script and recording stopped." : "Script stopped.");
            return;
        }
        List<MapView> selected = list.getSelectedValuesList();
        List<MapView> all = getViews();
        if (all.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Save at least one view first: move the map to where it should look\n"
                            + "and press \"Add current view\".", "Views", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Two or more selected: fly (only) through those; otherwise through all views in list order.
        List<MapView> views = selected.size() >= 2 ? selected : all;
        // A one-view script is always flown from the current map, whatever the checkbox says.
        boolean fromCurrent = views.size() == 1 || fromCurrentBox.isSelected();
        // Nothing starts when the recording could not be started.
        if (record && !host.startRecording()) return;
        // The delay is read from the spinner only when starting; the double-click path passes 0
        // instead.
        startTour(views, fromCurrent, ((Double) delaySpinner.getValue()).doubleValue(), record);
    }

    private void startTour(List<MapView> views, boolean fromCurrent, double delaySeconds) {
        // The plain path never records.
        startTour(views, fromCurrent, delaySeconds, false);
    }

    private void startTour(List<MapView> views, boolean fromCurrent, double delaySeconds,
                           boolean record) {
        // Stopping first resets the buttons and, for a recording tour, stops its recording before
        // the new tour is made.
        stopTour();
        // Copies the list so model edits during the run do not change the script.
        tour = new Tour(new ArrayList<>(views), fromCurrent, delaySeconds, arcBox.isSelected(), record);
        flyButton.setIcon(stopIcon);
        flyButton.setToolTipText("Stop the script");
        if (record) {
            recordButton.setIcon(stopRecordIcon);
            recordButton.setToolTipText("Stop the script and the recording");
        }
        // start() may end the tour at once, so the buttons set above may already be reset when it
        // returns.
        tour.start();
    }

    /** Stops a running tour; the current map state stays as it is. */
    public void stopTour() {
        // Does nothing when no tour runs, so every caller may call it freely.
        if (tour == null) return;
        Tour t = tour;
        // Cleared before the timer stops and the host calls, so a Tour method still running sees
        // that it is no longer current.
        tour = null;
        t.timer.stop();
        // Hands the clock back to the timeline slider.
        host.setClockDrivenByScript(false);
        flyButton.setIcon(flyIcon);
        flyButton.setToolTipText(FLY_TOOLTIP);
        recordButton.setIcon(recordIcon);
        recordButton.setToolTipText(RECORD_TOOLTIP);
        // Only a recording tour stops the recording.
        if (t.record) host.stopRecording();
    }

    public boolean isFlying() {
        return tour != null;
    }

    /** One running script: countdown, then fly/hold/fly/hold … through the views. */
    private final class Tour {

        private final List<MapView> views;
        private final boolean fromCurrent;
        private final boolean arc;
        private final boolean record;
        /** The hold time of the last view is still to come; then the recording stops. */
        private boolean finalHold;

        /**
         * Fires every 15 ms on the Swing event thread; tick() ignores it once the tour is stopped
         * or while a step is running.
         */
        private final Timer timer = new Timer(15, e -> tick());

        private enum Phase { DELAY, LEG, HOLD }
        private Phase phase = Phase.DELAY;
        private int index = 0;        // view the leg flies to / the hold stays at
        /**
         * System.nanoTime() at the start of the current phase; elapsed() measures from here.
         */
        private long phaseStart;
        /**
         * Length of the current phase in seconds: the delay, the leg's flight time or the view's
         * hold time.
         */
        private double phaseSeconds;
        private MapFlight leg;        // current leg, irrelevant during delay and hold
        private Double clockFrom;     // clock while the leg starts
        private Double clockTo;       // clock the leg arrives at, or null: clock untouched
        private MapFlight.Pose applied; // what the tour itself has last drawn (watchdog)
        /**
         * Set while a step runs; a timer event arriving then is skipped rather than run inside it.
         */
        private boolean inTick;

        /**
         * The delay goes into phaseSeconds with phase DELAY; start() stamps phaseStart.
         */
        Tour(List<MapView> views, boolean fromCurrent, double delaySeconds, boolean arc, boolean record) {
            this.views = views;
            this.fromCurrent = fromCurrent;
            this.arc = arc;
            this.record = record;
            this.phaseSeconds = delaySeconds;
        }

        /**
         * With no delay the first move happens at once, under inTick; the timer starts only if
         * that move did not already end the tour, e.g. a one-view jump without recording, or a
         * pose that could not be resolved.
         */
        void start() {
            phaseStart = System.nanoTime();
            if (phaseSeconds <= 0) {
                inTick = true;
                try {
                    beginFirst();
                } finally {
                    inTick = false;
                }
            } else {
                showCountdown();
            }
            if (MapViewsPanel.this.tour == this) timer.start();
        }

        private double elapsed() {
            return (System.nanoTime() - phaseStart) / 1e9;
        }

        private void tick() {
            if (MapViewsPanel.this.tour != this || inTick) return;
            inTick = true;
            try {
                step();
            } finally {
                inTick = false;
            }
        }

        private void step() {
            // Checked before every phase step; applied stays null until the tour first draws, so
            // the countdown never trips it.
            if (applied != null && userMovedMap()) {
                MapViewsPanel.this.stopTour();
                statusLabel.setText("Script stopped — the map was moved.");
                return;
            }
            double t = elapsed();
            switch (phase) {
                case DELAY -> {
                    if (t >= phaseSeconds) beginFirst();
                    else showCountdown();
                }
                case LEG -> {
                    // Progress from 0 to 1 through the leg, where a zero or negative flight time
                    // counts as arrived. Example: 3 s flight and 1.5 s elapsed give p = 0.5.
                    double p = phaseSeconds <= 0 ? 1 : Math.min(1, t / phaseSeconds);
                    apply(leg.poseAt(p));
                    if (clockTo != null) {
                        // clockFrom is non-null here, since clockTo is only set when a clock
                        // existed; e.g. from 25200 to 27000 at p = 0.5 sets 26100.
                        MapViewsPanel.this.host.setClock(clockFrom + (clockTo - clockFrom) * p);
                    }
                    if (p >= 1) arrived();
                }
                case HOLD -> {
                    if (t >= phaseSeconds) {
                        // After the last view's hold, used only while recording, the script ends;
                        // otherwise the leg to the next view starts.
                        if (finalHold) finish();
                        else beginLeg(index + 1);
                    }
                }
            }
        }

        private void showCountdown() {
            // Rounded up, so 2.3 s left shows "Starting in 3 …".
            statusLabel.setText("Starting in " + (int) Math.ceil(phaseSeconds - elapsed()) + " …");
        }

        /** The countdown ended: jump to the start, or fly from the current pose to the first view. */
        private void beginFirst() {
            if (fromCurrent) {
                beginLeg(0);
            } else {
                MapView first = views.get(0);
                MapFlight.Pose pose = poseOrStop(first);
                if (pose == null) return; // reported by poseOrStop, watchdog is off
                apply(pose);
                // The clock jumps only when both the view and the map have a time.
                if (first.getClockSeconds() != null && host.currentClock() != null) {
                    host.setClock(first.getClockSeconds());
                }
                // No leg is flown to the first view here; its settings and hold follow directly.
                arrivedAt(0);
            }
        }

        private void beginLeg(int i) {
            // Past the last view, which beginFirst and step() reach after a hold, the script ends.
            if (i >= views.size()) {
                finish();
                return;
            }
            MapView target = views.get(i);
            MapFlight.Pose to = poseOrStop(target);
            if (to == null) return;
            // index and phase change only after the pose resolved; on failure poseOrStop has
            // already stopped the tour.
            index = i;
            phase = Phase.LEG;
            phaseStart = System.nanoTime();
            phaseSeconds = target.getFlySeconds();
            // The leg starts from wherever the map is now, not from the previous view's stored
            // pose.
            leg = new MapFlight(host.currentPose(), to, arc, host.viewportWidth());
            // The clock runs along only when there is a clock and the target has a time.
            Double clockNow = host.currentClock();
            clockTo = (clockNow == null) ? null : target.getClockSeconds();
            clockFrom = clockNow;
            // The slider is held off only while this leg drives the clock.
            host.setClockDrivenByScript(clockTo != null);
            statusLabel.setText("Flying to " + target.getName() + "  (" + (i + 1) + "/" + views.size() + ")");
            // A zero flight jumps and arrives at once, inside the same step.
            if (phaseSeconds <= 0) {
                apply(to);
                arrived();
            }
        }

        private void arrived() {
            // Sets the exact target, since the interpolated value at p = 1 can differ in the last
            // bits.
            if (clockTo != null) host.setClock(clockTo);
            host.setClockDrivenByScript(false);
            arrivedAt(index);
        }

        /** Arrival at view {@code i}: apply its settings, then its hold time. */
        private void arrivedAt(int i) {
            // Also the entry for the first view when the script starts right at it.
            index = i;
            MapView view = views.get(i);
            // A stored speed is set on arrival; views without one leave the current speed.
            if (view.getAnimationSpeed() != null) host.setAnimationSpeed(view.getAnimationSpeed());
            if (view.getStylesJson() != null) {
                try {
                    host.applyStyles(view.getStylesJson());
                } catch (Exception ex) {
                    statusLabel.setText("Styles of " + view.getName() + " not applied: " + ex.getMessage());
                }
                if (MapViewsPanel.this.tour != this) return; // applying the styles may have stopped the script
                applied = host.currentPose(); // styles may relayout the map; keep the watchdog calm
            }
            if (i >= views.size() - 1) {
                // The last view holds only while recording, so that its hold time is in the video.
                if (!record || view.getHoldSeconds() <= 0) {
                    // Without recording, or with no hold to record, the script ends at the arrival
                    // on the last view.
                    finish();
                    return;
                }
                // step() ends the script after this hold instead of starting a leg past the end.
                finalHold = true;
            }
            phase = Phase.HOLD;
            phaseStart = System.nanoTime();
            // The next leg starts in step() once this many seconds have passed.
            phaseSeconds = view.getHoldSeconds();
            statusLabel.setText("At " + view.getName() + "  (" + (i + 1) + "/" + views.size() + ")");
        }

        private void finish() {
            // The message names the last view of the script, also when finish is reached from
            // beginLeg past the end.
            String last = views.get(views.size() - 1).getName();
            // Stopping through the panel resets the buttons, the clock flag and a recording.
            MapViewsPanel.this.stopTour();
            statusLabel.setText(record ? "Arrived at " + last + " — recording stopped." : "Arrived at " + last + ".");
        }

        private MapFlight.Pose poseOrStop(MapView view) {
            try {
                // Returns null after stopping the tour and reporting the error; callers must
                // return at once on null.
                return host.poseOf(view);
            } catch (Exception ex) {
                MapViewsPanel.this.stopTour();
                statusLabel.setText("Cannot fly to " + view.getName() + ": " + ex.getMessage());
                return null;
            }
        }

        private void apply(MapFlight.Pose pose) {
            host.applyPose(pose);
            // Records the pose the host reports after drawing, not the requested one, so rounding
            // or clamping by the host is not taken for a user move.
            applied = host.currentPose();
        }

        /** The tour moves the map itself; anything else moved it → stop. Sub-pixel noise is folded in. */
        private boolean userMovedMap() {
            MapFlight.Pose now = host.currentPose();
            // Half a screen pixel in map units, e.g. scale 2 gives 0.25; the max guards a zero
            // scale.
            double tol = 0.5 / Math.max(1e-12, now.scale()); // half a pixel, in map units
            // Scale is compared as a ratio, so any relative change above one part in a million
            // counts as a move.
            return Math.abs(now.centerX() - applied.centerX()) > tol
                    || Math.abs(now.centerY() - applied.centerY()) > tol
                    || Math.abs(now.scale() / applied.scale() - 1) > 1e-6;
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static String seconds(double s) {
        // Seconds formatted by number(), followed by " s".
        return number(s) + " s";
    }

    private static String number(double s) {
        // Whole values print without decimals, others with one decimal and a dot whatever the
        // locale: 3.0 gives "3", 12.34 gives "12.3".
        return (s == Math.rint(s)) ? String.valueOf((long) s) : String.format(java.util.Locale.ROOT, "%.1f", s);
    }

    private static String escape(String s) {
        // The ampersand goes first, so the entities added next are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Any exception while loading gives null, and the button then has no icon.
     */
    private static Icon icon(String name) {
        try {
            return new FlatSVGIcon("logos/" + name, 18, 18);
        } catch (Exception e) {
            return null;
        }
    }

    private static JButton iconButton(String tooltip, Icon icon) {
        JButton b = new JButton(icon);
        b.setToolTipText(tooltip);
        b.setMargin(new Insets(2, 2, 2, 2));
        // Not focusable, so pressing a button leaves the focus, and ESC handling, where it was.
        b.setFocusable(false);
        b.setFont(b.getFont().deriveFont(Font.PLAIN));
        return b;
    }

    private static JButton smallButton(String text) {
        JButton b = new JButton(text);
        // Narrow margins keep the editor's inline buttons small.
        b.setMargin(new Insets(1, 4, 1, 4));
        return b;
    }

    /** A JList that throws off its own selection where a click lands in empty space. */
    private static final class ViewList extends JList<MapView> {
        private static final long serialVersionUID = 1L;

        ViewList(DefaultListModel<MapView> model) {
            super(model);
        }

        /**
         * Only presses are filtered; releases, clicks and drags pass through, and the panel's
         * double-click listener checks rowAt itself.
         */
        @Override protected void processMouseEvent(java.awt.event.MouseEvent e) {
            if (e.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) {
                int idx = locationToIndex(e.getPoint());
                if (idx < 0 || !getCellBounds(idx, idx).contains(e.getPoint())) {
                    // Below the last row: the selection must not survive a click into nothing.
                    clearSelection();
                    requestFocusInWindow(); // hand the ESC key to the list itself
                    return;         // consumed: focus, but nothing that selects again
                }
            }
            super.processMouseEvent(e);
        }
    }
}
