/*
 * Swing panel for editing one signal plan of a signal system stored in a network layer's signal
 * data: its cycle time, offset, validity times, the global yellow times, and each phase's green
 * window as numbers and as a draggable bar. show() selects the system and plan, and refresh()
 * copies the plan into the widgets while the loading flag is raised, so the widgets' listeners do
 * not write those values back. Widget changes go through edit(), which records an undo snapshot,
 * applies the change and then notifies the application. The Bar components change green times
 * directly while dragging, take one undo snapshot per drag and notify the application on release.
 * A Swing timer repaints the bars every 250 ms so the current-time line follows the animation.
 */
package de.quavario.studio.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.signals.AmberTimes;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupSettings;
import de.quavario.simInfra.signals.SignalPlan;
import de.quavario.simInfra.signals.SignalPlanStates;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Editor for one signal plan: its cycle time, offset and validity times, the
 * global yellow times, and one row per phase with its green time as numbers and
 * as a draggable bar over one cycle.
 */
public final class SignalPlanEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the current animation time for the blue line and is repainted during bar drags.
	 */
	private final QuavaRioPanel panel;
	/**
	 * Gives access to the undo/redo manager and receives the change notification after each edit.
	 */
	private final QuavaRioGuiApp app;
	/**
	 * Owns the signal data being edited and the network used for the direction tooltips.
	 */
	private final NetworkLayer layer;

	/**
	 * Both set only by show(); while plan is null the empty hint is shown and every handler and
	 * paint method returns early.
	 */
	private Id<SignalSystem> systemId;
	private SignalPlan plan;

	private final JLabel title = new JLabel();
	/**
	 * Range 1..3600 s; the default of 90 matches the fallback in cycle().
	 */
	private final JSpinner cycleSpinner = new JSpinner(new SpinnerNumberModel(90, 1, 3600, 1));
	/**
	 * Upper bound 3599, which is why refresh() clamps larger plan offsets before setting the
	 * value.
	 */
	private final JSpinner offsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 3599, 1));
	private final JTextField startField = new JTextField(6);
	private final JTextField stopField = new JTextField(6);
	/**
	 * A value of 0 here is stored as null, meaning no global yellow time.
	 */
	private final JSpinner redAmberSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 30, 1));
	private final JSpinner amberSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 30, 1));

	private final JPanel rows = new JPanel(new GridBagLayout());
	private final JPanel content = new JPanel(new BorderLayout(6, 6));
	private final JLabel empty = new JLabel("<html><i>Select a plan above to edit its green times.</i></html>");

	/** Moves the current-time line with the running animation. */
	private final Timer clock;
	/**
	 * True while refresh() writes the widgets; every change listener checks it, so setting spinner
	 * values from the plan creates no edit and no undo entry.
	 */
	private boolean loading;

	/**
	 * Builds the header (title, cycle, offset, validity times), the scrollable phase rows with a
	 * help text, and the footer with the global yellow times, then shows the empty hint until
	 * show() is called with a plan.
	 */
	public SignalPlanEditor(final QuavaRioPanel panel, final NetworkLayer layer) {
		super(new BorderLayout());
		this.panel = panel;
		this.app = panel.getAppReference();
		this.layer = layer;

		// --- header: cycle time, offset, validity times ------------------------
		this.title.setFont(this.title.getFont().deriveFont(Font.BOLD));
		this.title.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 8));
		final JPanel fields = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		fields.add(group(new JLabel("Cycle time:"), this.cycleSpinner, new JLabel("s")));
		fields.add(group(new JLabel("Offset:"), this.offsetSpinner, new JLabel("s")));
		fields.add(group(new JLabel("In force from"), this.startField, new JLabel("to"), this.stopField, new JLabel("(empty = all day)")));
		
		final JPanel header = new JPanel(new BorderLayout());
		header.add(this.title, BorderLayout.NORTH);
		header.add(fields, BorderLayout.CENTER);
		this.startField.setToolTipText("Time of day (HH:MM:SS) from which this plan is used; empty for all day.");
		this.stopField.setToolTipText("Time of day (HH:MM:SS) until which this plan is used; before the start = over midnight.");
		// Each field commits on Enter and on focus loss; if both fire, the second call finds the
		// plan unchanged and does nothing.
		for (JTextField f : List.of(this.startField, this.stopField)) {
			f.addActionListener(e -> this.timesChanged());
			f.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					SignalPlanEditor.this.timesChanged();
				}
			});
		}
		this.cycleSpinner.setToolTipText("How long one round of all phases takes; the plan repeats it all day (or between its start and stop time).");
		this.offsetSpinner.setToolTipText("Shifts the whole cycle later by this many seconds — used to coordinate neighbouring signal systems (green wave).");
		// Spinner changes fire on every step; headerChanged() filters out values equal to the
		// plan.
		this.cycleSpinner.addChangeListener(e -> this.headerChanged());
		this.offsetSpinner.addChangeListener(e -> this.headerChanged());

		final String help =
			"Each row is a <b>phase</b>: the green bar is when it has green within one cycle, "
			+ "everything else is red. Drag the bar's ends or type the seconds; drag the bar "
			+ "to shift it. Yellow is the yellow time before red, red and yellow together the "
			+ "red-yellow time before green. The blue line is the current time of the animation "
			+ "— press Play to watch the plan on the map.";

		// --- footer: the global amber times -----
		final JPanel footer = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		footer.add(new JLabel("Yellow times of all signals (0 = none):"));
		footer.add(group(new JLabel("red-yellow"), this.redAmberSpinner, new JLabel("s,")));
		footer.add(group(new JLabel("yellow"), this.amberSpinner, new JLabel("s")));
		footer.add(new JLabel("(can be set per signal system and per signal in the tables)"));
		this.redAmberSpinner.addChangeListener(e -> this.amberChanged());
		this.amberSpinner.addChangeListener(e -> this.amberChanged());

		this.content.add(header, BorderLayout.NORTH);
		final JScrollPane scroll = new JScrollPane(this.rows);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		this.content.add(SignalTable.explained(help, scroll), BorderLayout.CENTER);
		this.content.add(footer, BorderLayout.SOUTH);
		this.empty.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		add(this.empty, BorderLayout.CENTER);

		// Runs from construction until dispose(); ticks while the editor is hidden only skip the
		// repaint.
		this.clock = new Timer(250, e -> {
			if (this.isShowing())
				this.repaintBars();
		});
		this.clock.start();
	}

	/**
	 * Lays the parts out left to right with 4 px gaps on a transparent panel, so labels and fields
	 * stay together when the wrap panel breaks lines.
	 */
	private static JPanel group(JComponent... parts) {
		final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		p.setOpaque(false);
		for (JComponent c : parts)
			p.add(c);
		return p;
	}

	/**
	 * Must be called when the editor is discarded, because the constructor started the clock and
	 * nothing else stops it.
	 */
	public void dispose() {
		this.clock.stop();
	}

	/**
	 * Read from the layer on each call rather than cached, so replacing the layer's signal data
	 * takes effect at once.
	 */
	SignalsData data() {
		return this.layer.getSignals();
	}

	// ======================= show / refresh ====================================

	public void show(Id<SignalSystem> system, SignalPlan plan) {
		// Replaces the centre component with either the empty hint (plan null) or the editor
		// content, then loads the plan's values.
		this.systemId = system;
		this.plan = plan;
		this.removeAll();
		this.add(plan == null ? this.empty : this.content, BorderLayout.CENTER);
		this.refresh();
		this.revalidate();
		this.repaint();
	}

	public SignalPlan getPlan() {
		return this.plan;
	}

	/**
	 * Does nothing without a plan; the finally block lowers the loading flag even if loading
	 * throws, otherwise every later edit would be ignored.
	 */
	public void refresh() {
		if (this.plan == null)
			return;
		this.loading = true;
		try {
			this.title.setText("Plan \"" + this.plan.getId() + "\" of signal system \"" + this.systemId + "\":");
			this.startField.setText(EditorDialogSignals.time(this.plan.getStartTime()));
			this.stopField.setText(EditorDialogSignals.time(this.plan.getStopTime()));
			this.cycleSpinner.setValue(this.cycle());
			// A null offset shows as 0; for example an offset of 4000 shows as 3599 because of the
			// spinner's bound.
			this.offsetSpinner.setValue(this.plan.getOffset() == null ? 0 : Math.min(3599, this.plan.getOffset().intValue()));
			final AmberTimes a = this.data().getAmberTimes();
			final AmberTimes.Times g = a == null ? null : a.getGlobalDefaults();
			// Missing amber data, missing global defaults or a null time all show as 0.
			this.redAmberSpinner.setValue(g == null || g.getRedAmber() == null ? 0 : g.getRedAmber().intValue());
			this.amberSpinner.setValue(g == null || g.getAmber() == null ? 0 : g.getAmber().intValue());
			// Rebuilt under the loading flag too, so the new row spinners and check boxes do not
			// fire edits while being filled.
			this.rebuildRows();
		} finally {
			this.loading = false;
		}
	}

	/** The cycle time of the plan; 90 s if it has none. */
	int cycle() {
		// A null, zero or negative cycle time counts as 90 s; the axis, the bars and the row
		// spinners all divide by or bound with this value, so it is never zero.
		return this.plan.getCycleTime() != null && this.plan.getCycleTime().intValue() > 0
			? this.plan.getCycleTime().intValue() : 90;
	}

	/** The phases of the signal system. */
	private List<SignalGroup> groups() {
		// Phases come from the groups map keyed by the current system id; an unknown system gives
		// an empty list, and the copy decouples the rows from later map changes.
		final Map<Id<SignalGroup>, SignalGroup> g = this.data().getGroups().get(this.systemId);
		return g == null ? List.of() : List.copyOf(g.values());
	}

	// ======================= editing ===========================================

	/** One edit of the plan: record undo/redo, apply, notify the application. */
	private void edit(final Runnable change) {
		// The snapshot must come before the change, otherwise undo would restore the already
		// edited state.
		this.app.getUndoRedoManager().recordSignalsBeforeEdit(this.layer);
		change.run();
		this.app.onSignalsChanged(this.layer);
	}

	/**
	 * Writes only if cycle or offset differs from the plan; for example, a plan with no offset
	 * compares as 0, so a spinner at 0 counts as unchanged.
	 */
	private void headerChanged() {
		if (this.loading || this.plan == null)
			return;
		final int cycle = (Integer) this.cycleSpinner.getValue();
		final int offset = (Integer) this.offsetSpinner.getValue();
		final boolean sameCycle = this.plan.getCycleTime() != null && this.plan.getCycleTime().intValue() == cycle;
		final boolean sameOffset = (this.plan.getOffset() == null ? 0 : this.plan.getOffset().intValue()) == offset;
		if (sameCycle && sameOffset)
			return;
		// The cycle time is always written, so a plan with no cycle time gets the displayed 90 s
		// stored when only its offset is changed.
		this.edit(() -> {
			this.plan.setCycleTime(cycle);
			// Keeps a null offset null when only the cycle time changed, and writes it once it
			// differs or is already set.
			if (!sameOffset || this.plan.getOffset() != null)
				this.plan.setOffset(offset);
		});
	}

	private void timesChanged() {
		if (this.loading || this.plan == null)
			return;
		final Double start;
		final Double stop;
		// Empty text parses to null, meaning all day; invalid text throws
		// IllegalArgumentException, which is shown and then undone by refresh() restoring the
		// plan's values.
		try {
			start = EditorDialogSignals.optionalTime(this.startField.getText(), "Start");
			stop = EditorDialogSignals.optionalTime(this.stopField.getText(), "Stop");
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Value not accepted", JOptionPane.WARNING_MESSAGE);
			this.refresh();
			return;
		}
		// Objects.equals also treats two nulls as equal, so leaving an empty field records no
		// edit.
		if (Objects.equals(start, this.plan.getStartTime()) && Objects.equals(stop, this.plan.getStopTime()))
			return;
		this.edit(() -> {
			this.plan.setStartTime(start);
			this.plan.setStopTime(stop);
		});
	}

	/** Sets the cycle time through the spinner, which applies it to the plan. */
	void setCycleTime(int seconds) {
		// Going through the spinner means the change passes headerChanged(), with its undo record
		// and notification.
		this.cycleSpinner.setValue(Integer.valueOf(seconds));
	}

	private void amberChanged() {
		if (this.loading)
			return;
		// 0 becomes null so that an unset yellow time stays distinguishable from an explicit one.
		final Integer redAmber = ((Integer) this.redAmberSpinner.getValue()).intValue() == 0 ? null : (Integer) this.redAmberSpinner.getValue();
		final Integer amber = ((Integer) this.amberSpinner.getValue()).intValue() == 0 ? null : (Integer) this.amberSpinner.getValue();
		final AmberTimes a = this.data().getAmberTimes();
		final AmberTimes.Times g = a == null ? null : a.getGlobalDefaults();
		// Compared against the current global defaults, treating missing amber data as both null,
		// to avoid no-op edits.
		if (Objects.equals(redAmber, g == null ? null : g.getRedAmber())
			&& Objects.equals(amber, g == null ? null : g.getAmber()))
			return;
		this.edit(() -> {
			AmberTimes times = this.data().getAmberTimes();
			// Creates the amber container on first use; when both times are null the global
			// defaults are removed rather than stored as an empty pair.
			if (times == null) {
				times = new AmberTimes();
				this.data().setAmberTimes(times);
			}
			times.setGlobalDefaults(redAmber == null && amber == null ? null : new AmberTimes.Times(redAmber, amber));
		});
	}

	// ======================= the phase table ====================================

	private final List<Bar> bars = new ArrayList<>();

	/** Animation tick: moves only the time lines, does not rebuild the rows. */
	private void repaintBars() {
		// Only repaints the existing bars, so the animation tick never rebuilds rows or touches
		// spinner state.
		for (Bar b : this.bars)
			b.repaint();
	}

	/** Builds the phase rows: switch, name, signals, cycle position, length and the bar. */
	private void rebuildRows() {
		// Row 0 holds the headings plus the Axis; each phase then gets one row with the switch,
		// name, signals, onset and dropping spinners, green length and bar.
		this.rows.removeAll();
		this.bars.clear();
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;

		c.gridy = 0;
		final String[] headings = { "Green", "Phase (group)", "Signals", "from (s)", "to (s)", "Green (s)" };
		for (int i = 0; i < headings.length; i++) {
			c.gridx = i;
			final JLabel h = new JLabel(headings[i]);
			h.setFont(h.getFont().deriveFont(Font.BOLD));
			this.rows.add(h, c);
		}
		// Column 6, the same column as the bars, so the second labels line up with them.
		c.gridx = headings.length;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		this.rows.add(this.new Axis(), c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;

		final SignalSystem system = this.data().getSystem(this.systemId);
		// Read once per rebuild; the check box listener below uses this captured value for a new
		// phase's default green time.
		final int cycle = this.cycle();
		for (SignalGroup group : this.groups()) {
			c.gridy++;
			// A null entry means the phase has no green time in this plan; the listeners below
			// capture this settings object.
			final SignalGroupSettings settings = this.plan.getGroupSettings().get(group.getId());

			// green switch: without settings the phase stays red
			final JCheckBox has = new JCheckBox();
			has.setSelected(settings != null);
			has.setToolTipText("Whether this phase has a green time in the plan (without one it stays red).");
			has.addActionListener(e -> {
				if (this.loading)
					return;
				// A new green time runs from second 0 to half the cycle, at least 1 s; for example
				// cycle 90 gives 0 to 45.
				if (has.isSelected())
					this.edit(() -> this.plan.addGroupSettings(
						new SignalGroupSettings(group.getId(), 0, Math.max(1, cycle / 2))));
				else
					this.edit(() -> this.plan.getGroupSettings().remove(group.getId()));
			});
			c.gridx = 0;
			this.rows.add(has, c);

			c.gridx = 1;
			this.rows.add(new JLabel(group.getId().toString()), c);

			c.gridx = 2;
			final String signals = group.getSignalIds().stream().map(Object::toString).collect(Collectors.joining(", "));
			// Lists longer than 28 characters are cut to 26 plus an ellipsis; the tooltip then
			// shows either the full list (unknown system) or each signal's target links.
			final JLabel signalLabel = new JLabel(signals.length() > 28 ? signals.substring(0, 26) + "…" : signals);
			signalLabel.setToolTipText(system == null ? signals : this.directionsText(system, group));
			this.rows.add(signalLabel, c);

			// Onset is bounded 0..cycle-1 and dropping 0..cycle, and stored values are clamped
			// only for display; for example onset 95 in a 90 s cycle shows 89 without changing the
			// plan, because loading is raised.
			final JSpinner from = new JSpinner(new SpinnerNumberModel(
				settings == null ? 0 : clamp(settings.getOnset(), 0, cycle - 1), 0, Math.max(0, cycle - 1), 1));
			final JSpinner to = new JSpinner(new SpinnerNumberModel(
				settings == null ? 0 : clamp(settings.getDropping(), 0, cycle), 0, cycle, 1));
			from.setEnabled(settings != null);
			to.setEnabled(settings != null);
			from.setToolTipText("Onset: the second of the cycle at which the phase turns green.");
			to.setToolTipText("Dropping: the second of the cycle at which the phase turns red "
				+ "(before 'from' = green over the end of the cycle).");
			// Writes only when the value differs from the settings, so the spinner reflecting the
			// plan records no edit.
			from.addChangeListener(e -> {
				if (!this.loading && settings != null
					&& settings.getOnset() != ((Integer) from.getValue()).intValue())
					this.edit(() -> settings.setOnset((Integer) from.getValue()));
			});
			to.addChangeListener(e -> {
				if (!this.loading && settings != null
					&& settings.getDropping() != ((Integer) to.getValue()).intValue())
					this.edit(() -> settings.setDropping((Integer) to.getValue()));
			});
			c.gridx = 3;
			this.rows.add(from, c);
			c.gridx = 4;
			this.rows.add(to, c);

			c.gridx = 5;
			this.rows.add(new JLabel(settings == null ? "–"
				: String.valueOf(Math.floorMod(settings.getDropping() - settings.getOnset(), cycle))), c);

			final Bar bar = this.new Bar(group);
			this.bars.add(bar);
			c.gridx = 6;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			this.rows.add(bar, c);
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
		}
		// Without phases a hint spanning all seven columns replaces the rows; its gridwidth also
		// carries over to the filler.
		if (this.groups().isEmpty()) {
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 7;
			this.rows.add(new JLabel("<html><i>This signal system has no phases yet — add one in the "
				+ "'Phases' tab.</i></html>"), c);
		}
		// filler absorbing the remaining height
		c.gridy++;
		// The filler takes all extra vertical space so the rows stay at the top of the scroll
		// pane.
		c.weighty = 1;
		this.rows.add(new JLabel(), c);
		this.rows.revalidate();
		this.rows.repaint();
	}

	/** The links each signal of the group leads to, as tooltip text. */
	private String directionsText(SignalSystem system, SignalGroup group) {
		// One line per signal of the group that exists in the system; signals not found are
		// skipped, and the arrow with target links is added only when the network has the signal's
		// link.
		final StringBuilder sb = new StringBuilder("<html>");
		final Network net = this.layer.getNetwork();
		for (Id<Signal> id : group.getSignalIds()) {
			final Signal s = system.getSignals().get(id);
			if (s == null)
				continue;
			final Link link = net == null ? null : net.getLinks().get(s.getLinkId());
			sb.append("Signal ").append(id).append(" on link ").append(s.getLinkId());
			if (link != null) {
				sb.append(" → ").append(SignalMapGeometry.targetsOf(s, link).stream()
					.map(l -> l.getId().toString()).collect(Collectors.joining(", ")));
			}
			sb.append("<br>");
		}
		return sb.append("</html>").toString();
	}

	/**
	 * Bounds v to lo..hi; with lo greater than hi the result is lo.
	 */
	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	// ======================= the bar components ================================

	/** Second labels over the time axis. */
	private final class Axis extends JComponent {

		private static final long serialVersionUID = 1L;

		/**
		 * Same preferred width as Bar, so axis and bars share one scale in the shared column.
		 */
		Axis() {
			this.setPreferredSize(new Dimension(420, 18));
		}

		@Override
		protected void paintComponent(Graphics g0) {
			if (SignalPlanEditor.this.plan == null)
				return;
			final Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			final Color fg = UIManager.getColor("Label.foreground");
			g.setColor(fg == null ? Color.BLACK : fg);
			g.setFont(this.getFont().deriveFont(10f));
			final FontMetrics fm = g.getFontMetrics();
			final int cycle = SignalPlanEditor.this.cycle();
			// label step rises with the cycle, so the labels cannot overlap
			final int step = cycle <= 60 ? 10 : cycle <= 150 ? 15 : cycle <= 400 ? 60 : 120;
			for (int s = 0; s <= cycle; s += step) {
				// Uses the same mapping as Bar.x(), with PAD on both sides, so each label sits
				// over its second in the bars.
				final int x = (int) Math.round(Bar.PAD + s * (this.getWidth() - 2.0 * Bar.PAD) / cycle);
				final String label = s + "s";
				// Centres the label on its tick but keeps it inside the component, so the 0 s and
				// last labels are not cut off.
				g.drawString(label, Math.max(0, Math.min(this.getWidth() - fm.stringWidth(label), x - fm.stringWidth(label) / 2)), 13);
			}
			g.dispose();
		}

	}

	/**
	 * The green time of one phase within the cycle: red background, the green
	 * and yellow spans, handles at both ends to drag the onset or the dropping,
	 * the bar itself to shift the whole green time, and the blue line of the
	 * current animation time.
	 */
	private final class Bar extends JComponent {

		private static final long serialVersionUID = 1L;

		/**
		 * Horizontal margin on each side, so the handles at second 0 and at the cycle end stay
		 * fully visible.
		 */
		static final int PAD = 6;
		static final int HEIGHT = 16;

		private final SignalGroup group;
		/**
		 * Drag state set by press(): the grabbed part, the second under the mouse, and onset and
		 * dropping at the press, so every drag step is computed from the press, not accumulated;
		 * recorded tells whether this drag already took an undo snapshot.
		 */
		private Grab grab;
		private int grabSecond;
		private int startOnset;
		private int startDropping;
		private boolean recorded;

		private enum Grab {
			ONSET, DROPPING, BAR
		}

		Bar(SignalGroup group) {
			this.group = group;
			this.setPreferredSize(new Dimension(420, 22));
			final MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					Bar.this.press(e);
				}
				@Override
				public void mouseDragged(MouseEvent e) {
					Bar.this.drag(e);
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					Bar.this.release();
				}
				@Override
				public void mouseMoved(MouseEvent e) {
					Bar.this.hover(e);
				}
			};
			this.addMouseListener(mouse);
			this.addMouseMotionListener(mouse);
		}

		/**
		 * Looked up from the live plan on every call, so it reflects settings added or removed
		 * after the bar was built.
		 */
		SignalGroupSettings settings() {
			return SignalPlanEditor.this.plan == null ? null
				: SignalPlanEditor.this.plan.getGroupSettings().get(this.group.getId());
		}

		/** Pixels per plan second. */
		double px() {
			// For example a width of 432 and a 90 s cycle give (432 - 12) / 90 ≈ 4.67 px per
			// second.
			return (this.getWidth() - 2.0 * PAD) / SignalPlanEditor.this.cycle();
		}

		int x(double second) {
			return (int) Math.round(PAD + second * this.px());
		}

		/**
		 * Inverse of x(); to the left of PAD or right of the cycle end it returns values below 0
		 * or above the cycle.
		 */
		int second(int x) {
			return (int) Math.round((x - PAD) / this.px());
		}

		@Override
		protected void paintComponent(Graphics g0) {
			if (SignalPlanEditor.this.plan == null)
				return;
			final Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			final int cycle = SignalPlanEditor.this.cycle();
			final int y = 3;
			// everything red within one cycle
			g.setColor(SignalStates.RED);
			// The whole cycle starts red; green, yellow and handles are painted over it.
			g.fillRect(this.x(0), y, this.x(cycle) - this.x(0), HEIGHT);

			final SignalGroupSettings s = this.settings();
			if (s != null) {
				// green, with the yellow times of the phase's first signal
				final Id<Signal> representative = this.group.getSignalIds().isEmpty() ? null
					: this.group.getSignalIds().get(0);
				final int amber = SignalPlanEditor.this.data().getAmberTimes() == null ? 0
					: SignalPlanEditor.this.data().getAmberTimes().amberFor(SignalPlanEditor.this.systemId, representative);
				final int redAmber = SignalPlanEditor.this.data().getAmberTimes() == null ? 0
					: SignalPlanEditor.this.data().getAmberTimes().redAmberFor(SignalPlanEditor.this.systemId, representative);
				final int length = Math.floorMod(s.getDropping() - s.getOnset(), cycle);
				this.span(g, s.getOnset(), length, cycle, y, SignalStates.GREEN);
				// Yellow covers the last min(amber, length) seconds of green: onset 0, dropping
				// 45, amber 3 give yellow from 42 to 45.
				if (amber > 0 && length > 0) // yellow before the red phase
					this.span(g, s.getDropping() - Math.min(amber, length), Math.min(amber, length), cycle, y, SignalStates.YELLOW);
				// red-yellow before the green phase, on the red band
				if (redAmber > 0)
					this.span(g, s.getOnset() - redAmber, redAmber, cycle, y + 8, 8, SignalStates.YELLOW);
				// the drag handles at both ends
				g.setColor(new Color(20, 20, 20));
				// The dropping handle uses endOf(), so a dropping equal to the cycle is drawn at
				// the right end instead of at second 0.
				final int ox = this.x(Math.floorMod(s.getOnset(), cycle));
				final int dx = this.x(this.endOf(s, cycle));
				g.fillRect(ox - 1, y - 2, 3, HEIGHT + 4);
				g.fillRect(dx - 1, y - 2, 3, HEIGHT + 4);
			}
			// frame
			g.setColor(new Color(90, 90, 90));
			g.drawRect(this.x(0), y, this.x(cycle) - this.x(0), HEIGHT);
			// blue line at the current animation time, if the plan is in force then
			final double t = SignalPlanEditor.this.panel.getCurrentTime();
			// The line is shown only while the plan is in force at the animation time, placed at
			// that time's second within the cycle after the plan's offset.
			if (SignalPlanEditor.this.plan.isActiveAt(t)) {
				final int xx = this.x(SignalPlanStates.secondInCycle(t, cycle,
					SignalPlanEditor.this.plan.getOffset() == null ? 0 : SignalPlanEditor.this.plan.getOffset().intValue()));
				g.setColor(new Color(30, 90, 220));
				g.setStroke(new BasicStroke(2f));
				g.drawLine(xx, 0, xx, this.getHeight());
			}
			g.dispose();
		}

		/** The plan second at which the phase turns red (0 &lt;= end &lt;= cycle). */
		private int endOf(SignalGroupSettings s, int cycle) {
			// With a 90 s cycle, dropping 90 gives 90, dropping 0 gives 0 and dropping 135 gives
			// 45.
			final int d = Math.floorMod(s.getDropping(), cycle);
			return d == 0 && s.getDropping() != 0 ? cycle : d;
		}

		private void span(Graphics2D g, int from, int length, int cycle, int y, Color c) {
			this.span(g, from, length, cycle, y, HEIGHT, c);
		}

		/**
		 * Spans running past the cycle end are split in two: start 80, length 20, cycle 90 paints
		 * 80..90 and 0..10; each piece is at least 1 px wide.
		 */
		private void span(Graphics2D g, int from, int length, int cycle, int y, int height, Color c) {
			if (length <= 0)
				return;
			final int start = Math.floorMod(from, cycle);
			g.setColor(c);
			if (start + length <= cycle)
				g.fillRect(this.x(start), y, Math.max(1, this.x(start + length) - this.x(start)), height);
			else { // over the end of the cycle
				g.fillRect(this.x(start), y, this.x(cycle) - this.x(start), height);
				g.fillRect(this.x(0), y, Math.max(1, this.x(start + length - cycle) - this.x(0)), height);
			}
		}

		/**
		 * The onset handle is tested first, so when both handles lie within 5 px of the mouse the
		 * onset wins.
		 */
		private Grab hit(MouseEvent e) {
			final SignalGroupSettings s = this.settings();
			if (s == null)
				return null;
			final int cycle = SignalPlanEditor.this.cycle();
			if (Math.abs(e.getX() - this.x(Math.floorMod(s.getOnset(), cycle))) <= 5)
				return Grab.ONSET;
			if (Math.abs(e.getX() - this.x(this.endOf(s, cycle))) <= 5)
				return Grab.DROPPING;
			final int sec = this.second(e.getX());
			final int length = Math.floorMod(s.getDropping() - s.getOnset(), cycle);
			// Inside the green window when the distance from onset, wrapped over the cycle, is
			// below the length: onset 80, length 30, cycle 90, second 5 gives floorMod(-75, 90) =
			// 15 < 30; a zero-length window can only be grabbed by its handles.
			if (sec >= 0 && sec <= cycle && Math.floorMod(sec - s.getOnset(), cycle) < length)
				return Grab.BAR;
			return null;
		}

		private void hover(MouseEvent e) {
			final Grab h = this.hit(e);
			this.setCursor(Cursor.getPredefinedCursor(h == null ? Cursor.DEFAULT_CURSOR
				: h == Grab.BAR ? Cursor.MOVE_CURSOR : Cursor.E_RESIZE_CURSOR));
			this.setToolTipText(h == null ? null
				: h == Grab.BAR ? "Drag to shift the green time"
				: "Drag to change when the phase turns " + (h == Grab.ONSET ? "green" : "red"));
		}

		/**
		 * hit() returns null without settings, so s is not null once a part is grabbed.
		 */
		private void press(MouseEvent e) {
			this.grab = this.hit(e);
			if (this.grab == null)
				return;
			final SignalGroupSettings s = this.settings();
			this.grabSecond = this.second(e.getX());
			this.startOnset = s.getOnset();
			this.startDropping = s.getDropping();
			this.recorded = false;
		}

		private void drag(MouseEvent e) {
			final SignalGroupSettings s = this.settings();
			if (this.grab == null || s == null)
				return;
			final int cycle = SignalPlanEditor.this.cycle();
			// delta is measured from the press, so moving the mouse back restores the original
			// values exactly.
			final int delta = this.second(e.getX()) - this.grabSecond;
			int onset = this.startOnset;
			int dropping = this.startDropping;
			switch (this.grab) {
				case ONSET:
					onset = Math.floorMod(this.startOnset + delta, cycle);
					break;
				case DROPPING:
					dropping = Math.floorMod(this.startDropping + delta, cycle);
					// Dragging the end forward onto the cycle end gives the cycle instead of 0:
					// start 85 plus 5 in a 90 s cycle becomes 90, keeping the green window.
					if (dropping == 0 && this.startDropping + delta > 0)
						dropping = cycle;
					break;
				case BAR: { // shift the whole block inside the cycle
						onset = Math.floorMod(this.startOnset + delta, cycle);
						final int length = Math.floorMod(this.startDropping - this.startOnset, cycle);
						// Keeps the green length and wraps the end: onset 80, dropping 20 (length
						// 30) moved by 5 gives onset 85 and dropping 115 - 90 = 25.
						dropping = onset + length > cycle ? onset + length - cycle : onset + length;
					}
					break;
				default:
					break;
			}
			// Mouse moves within one second change nothing and take no undo snapshot.
			if (onset == s.getOnset() && dropping == s.getDropping())
				return;
			// Only the first real change of a drag records a snapshot, so one drag is one undo
			// step.
			if (!this.recorded) {
				SignalPlanEditor.this.app.getUndoRedoManager().recordSignalsBeforeEdit(SignalPlanEditor.this.layer);
				this.recorded = true;
			}
			s.setOnset(onset);
			s.setDropping(dropping);
			// The data is marked changed and the map repainted on each step, while the application
			// is notified only on release.
			SignalPlanEditor.this.data().markChanged();
			this.repaint();
			SignalPlanEditor.this.panel.repaint();
		}

		private void release() {
			// The application is notified only if the drag actually changed the plan; the grab is
			// cleared in either case.
			if (this.grab != null && this.recorded) {
				SignalPlanEditor.this.app.onSignalsChanged(SignalPlanEditor.this.layer);
			}
			this.grab = null;
		}
	}

}
