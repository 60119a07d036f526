package de.quavario.studio.assignment;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

public class AssignmentDialog extends JDialog {

	/** The network whose settings the static state currently holds. */
	private static Network cachedNetwork = null;

	/**
	 * Every value the dialog shows, for one network. The dialog keeps one
	 * of these per network and swaps them when the network changes.
	 *
	 * <p>Holds plain values only, never Swing components or the Network.
	 */
	private static final class NetworkSettings {
		List<NetworkAssignment.DemandEntry> demand;
		int binSize;
		String alpha;
		String beta;
		String timeW;
		String distW;
		String customAttrName;
		String customW;
		double  capScale;
		double  speedScale;
		double  searchRadius;
		Map<String, Double> modeSpeeds;
		int     resIdx;
		String  sourceName;
		String  ptModes;
		Map<String, String> csvMapping;
		String  csvFallbackMode;
		boolean csvUseFilters;
		Map<String, NetworkAssignment.ModeSettings> modeSettings;
		double  ptTransferRadius;
		double  ptMinTransferTime;
		double  ptAccessRadius;
		double  ptEgressRadius;
		int     ptMaxTransfers;
		int     ptMaxTravelTime;
		String  distributionType;
		double  disaggScale;
		boolean emitSchedule;
		int     schedFrom;
		int     schedTo;
	}

	/** One model per network; retained across dialog openings. */
	private static final Map<String, NetworkSettings> SETTINGS_BY_NETWORK =
			new LinkedHashMap<String, NetworkSettings>();

	private Network network;
	private List<NetworkAssignment.DemandEntry> generatedDemand = null;
	private int currentBinSize = 3600;
	private ModeSpeedsTableModel modeSpeedsModel;
	private JSpinner exLengthSpinner;
	private JSpinner exCapSpinner;
	private JSpinner exSpeedSpinner;

	/** Serializable form of a demand row, keeping its trip records. */
	public static class DemandEntryProxy implements Serializable {
		private static final long serialVersionUID = 2L;
		public String fromId;
		public String toId;
		public String mode;
		public int timeBin;
		public double count;
		public List<NetworkAssignment.TripRecord> trips;

		public DemandEntryProxy(NetworkAssignment.DemandEntry d) {
			this.fromId = d.fromLink.getId().toString();
			this.toId = d.toLink.getId().toString();
			this.mode = d.mode;
			this.timeBin = d.timeBin;
			this.count = d.count;
			// The trip list is shared with the row, not copied.
			this.trips = d.trips;
		}
	}

	/** Serializable configuration of the dialog. */
	public static class AssignmentConfig implements Serializable {
		private static final long serialVersionUID = 2L;
		public List<DemandEntryProxy> demand;
		public int binSize;
		public String alpha;
		public String beta;
		public String timeW;
		public String distW;
		public String customAttrName;
		public String customW;
		public double capScale;
		public double speedScale;
		public double searchRadius;
		public Map<String, Double> modeSpeeds;
		public int resIdx;
		public String demandSource;
		public String ptModes;
		public Map<String, String> csvMapping;
		public String csvFallbackMode;
		/**
		 * A boxed Boolean lets a configuration without this value read back as null.
		 */
		public Boolean csvUseFilters;
		public Map<String, NetworkAssignment.ModeSettings> modeSettings;
		public double ptTransferRadius;
		public double ptMinTransferTime;
		public double ptAccessRadius;
		public double ptEgressRadius;
		public int ptMaxTransfers;
		public int ptMaxTravelTime;
		public String distributionType;
		public double disaggScale;
		public boolean emitSchedule;
		public int schedFrom;
		public int schedTo;
		public Map<NetworkAssignment.ODRouteKey, List<NetworkAssignment.ODRoute>> assignedRoutes;
	}

	class ManualRowDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		private final JTextField fromField   = new JTextField(16);
		private final JTextField toField     = new JTextField(16);
		private final JTextField timeField   = new JTextField("08:00:00", 10);
		/** Editable, so that modes the network does not tag yet can be entered. */
		private final JComboBox<String> modeBox = new JComboBox<String>();
		/**
		 * Trip count runs from 0.01 to one million in steps of one, starting at one.
		 */
		private final JSpinner countSpinner
				= new JSpinner(new SpinnerNumberModel(1.0, 0.01, 1e6, 1.0));
		private final JTextField actOField   = new JTextField("origin_act", 12);
		private final JTextField actDField   = new JTextField("destination_act", 12);
		private final JTextField personField = new JTextField("manual", 12);

		private NetworkAssignment.DemandEntry result = null;

		/**
		 * @param prefill an existing row whose values the fields show, or
		 *                null for the add-an-empty-row case
		 */
		ManualRowDialog(NetworkAssignment.DemandEntry prefill) {
			super(AssignmentDialog.this, (prefill == null ? "Add Demand Row"
					: "Edit Demand Row"), true);
			setLayout(new BorderLayout());
			// modes from the speed table and the links of the loaded
			// network, plus car
			Set<String> modes = new TreeSet<String>(
					modeSpeedsModel.getSpeedMap().keySet());
			if (network != null) {
				for (Link l : network.getLinks().values()) {
					if (l.getAllowedModes() != null) {
						modes.addAll(l.getAllowedModes());
					}
				}
			}
			// Car is always offered and preselected even when neither the speed table nor any link
			// lists it.
			modes.add("car");
			modeBox.setModel(new DefaultComboBoxModel<String>(
					modes.toArray(new String[0])));
			modeBox.setEditable(true);
			modeBox.setSelectedItem("car");

			JPanel form = new JPanel(new GridBagLayout());
			form.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
			GridBagConstraints g = new GridBagConstraints();
			g.insets = new Insets(4, 4, 4, 4);
			g.fill = GridBagConstraints.HORIZONTAL;
			g.anchor = GridBagConstraints.WEST;

			int row = 0;
			row = addField(form, g, row, "From link id:*", fromField,
					"Id of the link the trips depart from."
					+ " Must exist in the loaded network.");
			row = addField(form, g, row, "To link id:*", toField,
					"Id of the link the trips arrive on."
					+ " Must differ from the origin link.");
			row = addField(form, g, row, "Departure time:*", timeField,
					"HH:MM:SS or seconds past midnight. Decides the time bin.");
			row = addField(form, g, row, "Mode:", modeBox,
					"Transport mode. Editable — type a mode the network does"
							+ " not tag yet if you need to.");
			row = addField(form, g, row, "Trips:", countSpinner,
					"How many trips this OD-pair carries in the chosen time bin.");
			row = addField(form, g, row, "Activity at origin:", actOField,
					"Label only. Appears on the departure event when you"
							+ " disaggregate on tab 4.");
			row = addField(form, g, row, "Activity at destination:", actDField,
					"Label only. Appears on the arrival event when you"
							+ " disaggregate on tab 4.");
			addField(form, g, row, "Person id:", personField,
					"Label only. Prefixes the synthetic agent ids created"
							+ " on tab 4.");

			JLabel hint = new JLabel("<html><font color='gray' size='-1'>Fields marked"
					+ " * are required. The row lands in the matrix's time bin ("
					+ (currentBinSize == 86400 ? "daily" : (currentBinSize / 60 + " min"))
					+ ").</font></html>");
			hint.setBorder(BorderFactory.createEmptyBorder(0, 14, 6, 14));

			JButton ok = new JButton(prefill == null ? "Add" : "Apply");
			JButton cancel = new JButton("Cancel");
			// The dialog only closes when validation succeeds; result stays null on cancel or
			// failure.
			ok.addActionListener(e -> { if (build()) dispose(); });
			cancel.addActionListener(e -> dispose());
			JPanel buttons = new JPanel(
					new FlowLayout(FlowLayout.RIGHT, 5, 8));
			buttons.add(ok);
			buttons.add(cancel);

			JPanel south = new JPanel(new BorderLayout());
			south.add(hint, BorderLayout.NORTH);
			south.add(buttons, BorderLayout.SOUTH);

			add(form, BorderLayout.CENTER);
			add(south, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(ok);
			if (prefill != null) {
				applyPrefill(prefill);
			}
			pack();
			setResizable(false);
			setLocationRelativeTo(AssignmentDialog.this);
		}

		/**
		 * Fill the fields from an existing row. A row without trip records
		 * keeps the field defaults for the labels.
		 */
		private void applyPrefill(NetworkAssignment.DemandEntry d) {
			fromField.setText(d.fromLink.getId().toString());
			toField.setText(d.toLink.getId().toString());
			// Shows the start of the row's bin, not the original departure time, so an edited row
			// keeps its bin unless the time is changed, e.g. bin 8 at 3600 s shows 08:00:00.
			timeField.setText(MStudioTimeFormatUtils.writeTime(
					d.timeBin * (double) currentBinSize, "HH:MM:SS"));
			modeBox.setSelectedItem(d.mode);
			countSpinner.setValue(Double.valueOf(d.count));
			// Labels come from the first trip record only; other records of the row do not show.
			if (d.trips != null && !d.trips.isEmpty()) {
				NetworkAssignment.TripRecord tr = d.trips.get(0);
				if (tr.actO() != null) actOField.setText(tr.actO());
				if (tr.actD() != null) actDField.setText(tr.actD());
				if (tr.personId() != null) personField.setText(tr.personId());
			}
		}

		private int addField(JPanel form, GridBagConstraints g, int row,
				String label, JComponent field, String tip) {
			g.gridy = row;
			g.gridx = 0;
			g.weightx = 0;
			JLabel l = new JLabel(label);
			l.setToolTipText(tip);
			form.add(l, g);
			g.gridx = 1;
			g.weightx = 1;
			field.setToolTipText(tip);
			form.add(field, g);
			return row + 1;
		}

		/** Validate the fields; on success store the entry and accept. */
		private boolean build() {
			String fromId = fromField.getText().trim();
			String toId = toField.getText().trim();
			if (fromId.isEmpty() || toId.isEmpty()) {
				warn("Both the origin and the destination link id are required.");
				return false;
			}
			Link from = network.getLinks()
					.get(Id.createIdForLink(fromId));
			Link to = network.getLinks()
					.get(Id.createIdForLink(toId));
			if (from == null) {
				warn("No link with id '" + fromId + "' exists in the loaded network.");
				return false;
			}
			if (to == null) {
				warn("No link with id '" + toId + "' exists in the loaded network.");
				return false;
			}
			// Compared by id, so two distinct Link objects with the same id are also rejected.
			if (from.getId().equals(to.getId())) {
				warn("Origin and destination link must differ — a zero-length trip cannot be assigned.");
				return false;
			}
			double depTime;
			try {
				String t = timeField.getText().trim();
				// A colon selects clock notation; anything else is read as plain seconds, so
				// "3600" and "01:00:00" give the same departure.
				depTime = (t.contains(":")
						? MStudioTimeFormatUtils.parseTime(t)
						: Double.parseDouble(t));
			} catch (Exception ex) {
				warn("Could not read the departure time. Use HH:MM:SS or a number of seconds.");
				return false;
			}
			if (depTime < 0) {
				warn("The departure time must not be negative.");
				return false;
			}
			Object modeSel = modeBox.getSelectedItem();
			// An editable combo box may return a typed String or null; blank input falls back to
			// car rather than being rejected.
			String mode = (modeSel == null ? "" : modeSel.toString().trim());
			if (mode.isEmpty()) {
				mode = "car";
			}
			double count = ((Number) countSpinner.getValue()).doubleValue();
			// The spinner minimum is 0.01, so this guards only values set outside the model's
			// range.
			if (count <= 0) {
				warn("The number of trips must be greater than zero.");
				return false;
			}
			// PT modes are not checked against the modes of the links
			if (!isPtMode(mode) && (!allows(from, mode) || !allows(to, mode))) {
				// not fatal: the user may still add the row
				int c = JOptionPane.showConfirmDialog(this,
						"<html>Mode '<b>" + escapeHtml(mode) + "</b>' is not allowed on "
								+ (!allows(from, mode) ? "the origin link"
										: "the destination link")
								+ ".<br>The assignment will re-snap that end to the"
								+ " nearest link that does allow it.<br><br>Add the row anyway?</html>",
						"Mode not allowed on link",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (c != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			String actO = blankToDefault(actOField.getText(), "origin_act");
			String actD = blankToDefault(actDField.getText(), "destination_act");
			String person = blankToDefault(personField.getText(), "manual");
			// Integer division of seconds by the bin width floors the time into a bin, e.g.
			// 08:30:00 = 30600 s with 3600 s bins lands in bin 8. A time past the last bin of the
			// day still yields a higher bin index.
			int bin = (int) (depTime / currentBinSize);
			result = new NetworkAssignment.DemandEntry(from, to, bin, mode, count,
					new ArrayList<NetworkAssignment.TripRecord>(
							List.of(new NetworkAssignment.TripRecord(person, actO, actD))));
			return true;
		}

		private boolean allows(Link l, String mode) {
			Set<String> allowed = l.getAllowedModes();
			return allowed == null || allowed.isEmpty() || allowed.contains(mode);
		}

		private String blankToDefault(String s, String fallback) {
			return (s == null || s.trim().isEmpty() ? fallback : s.trim());
		}

		private void warn(String msg) {
			JOptionPane.showMessageDialog(this, msg, "Invalid row",
					JOptionPane.WARNING_MESSAGE);
		}

		/** The built row, or null if none was accepted. */
		NetworkAssignment.DemandEntry getResult() {
			return result;
		}
	}

	class DemandTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String[] cols = {"Origin Link", "Dest Link", "Time Bin", "Mode", "Trips"};

		@Override public int getRowCount() { return generatedDemand == null ? 0 : generatedDemand.size(); }
		@Override public int getColumnCount() { return cols.length; }
		@Override public String getColumnName(int c) { return cols[c]; }
		/**
		 * Column 4 must report Integer to match the truncated value returned by getValueAt, or the
		 * renderer and sorter would mismatch.
		 */
		@Override public Class<?> getColumnClass(int c) { return c == 4 ? Integer.class : String.class; }
		@Override public Object getValueAt(int r, int c) {
			NetworkAssignment.DemandEntry d = generatedDemand.get(r);
			if (c == 0) return d.fromLink.getId().toString();
			if (c == 1) return d.toLink.getId().toString();
			if (c == 2) {
				if (currentBinSize == 86400) {
					return "Daily";
				} else {
					// Bin start in seconds is timeBin times the bin width, e.g. bin 8 with 900 s
					// bins is 02:00:00. Daily bins are labelled instead, since every row falls in
					// bin 0.
					return MStudioTimeFormatUtils.writeTime(d.timeBin * currentBinSize, "HH:MM:SS");
				}
			}
			if (c == 3) return d.mode;
			// Fractional trip counts are truncated for display only; the stored count keeps its
			// decimals, e.g. 2.7 shows as 2.
			if (c == 4) return (int) d.count;
			return null;
		}
	}

	class BPRPlotPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		@Override protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			NetworkAssignment.CostSettings cost = getCostSettings();
			if (cost == null) return;
			double len = ((Number) exLengthSpinner.getValue()).doubleValue(); // meters
			double cap = ((Number) exCapSpinner.getValue()).doubleValue() * cost.capScale;   // capacity
			double speedKmH = ((Number) exSpeedSpinner.getValue()).doubleValue() * cost.speedScale; // free speed [km/h]
			// Kilometres per hour to metres per second, e.g. 50 km/h is about 13.9 m/s, so 1000 m
			// takes about 1.2 min.
			double speed = speedKmH / 3.6; // m/s

			// Zero or negative speed or capacity would divide by zero in t0 or V/C, so nothing is
			// drawn.
			if (speed <= 0 || cap <= 0) return;

			// Grid and axis shades derived from the look-and-feel's text colour
			Color fg = UIManager.getColor("Label.foreground");
			if (fg == null) fg = getForeground();
			if (fg == null) fg = Color.DARK_GRAY;
			// Alpha 45 gives faint grid lines and alpha 140 gives stronger axes in the same hue,
			// so both follow light and dark themes.
			Color gridColor = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 45);
			Color axisColor = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 140);

			// Free-flow travel time t0 in minutes
			double t0Min = (len / speed) / 60.0;
			// Max volume to display: 2x capacity
			double maxVol = cap * 2.0;
			// Max time on Y axis
			double maxTime = t0Min * (1 + cost.alpha * Math.pow(maxVol / cap, cost.beta));
			// Guards the y scaling against a zero t0 from a zero length.
			if (maxTime <= 0) maxTime = 1.0;

			int leftPad = 70;
			int rightPad = 30;
			int topPad = 30;
			int bottomPad = 50;
			int w = getWidth() - leftPad - rightPad;
			int h = getHeight() - topPad - bottomPad;

			if (w <= 0 || h <= 0) return;

			g2d.setFont(new Font("SansSerif", Font.PLAIN, 10));
			FontMetrics fm = g2d.getFontMetrics();

			// Y Grid + Ticks
			int yTicks = 4;
			for (int i = 0; i <= yTicks; i++) {
				int yPix = topPad + h - (int)((double)i / yTicks * h);
				double valMin = ((double)i / yTicks) * maxTime;

				// Grid
				g2d.setColor(gridColor);
				g2d.drawLine(leftPad, yPix, leftPad + w, yPix);
				// Tick
				g2d.setColor(fg);
				g2d.drawLine(leftPad - 4, yPix, leftPad, yPix);

				String label = String.format("%.1f", valMin);
				g2d.drawString(label, leftPad - 8 - fm.stringWidth(label), yPix + fm.getAscent()/2 - 1);
			}

			// X Grid + Ticks
			int xTicks = 4;
			for (int i = 0; i <= xTicks; i++) {
				int xPix = leftPad + (int)((double)i / xTicks * w);
				double valVol = ((double)i / xTicks) * maxVol;

				// Grid
				g2d.setColor(gridColor);
				g2d.drawLine(xPix, topPad, xPix, topPad + h);
				// Tick
				g2d.setColor(fg);
				g2d.drawLine(xPix, topPad + h, xPix, topPad + h + 4);

				String label = String.format("%.0f", valVol);
				g2d.drawString(label, xPix - fm.stringWidth(label)/2, topPad + h + 18);
			}

			// Axis lines
			g2d.setColor(axisColor);
			g2d.drawRect(leftPad, topPad, w, h);

			// Axis Titles
			g2d.setColor(fg);
			g2d.setFont(new Font("SansSerif", Font.BOLD, 11));
			String xTitle = "Volume (vph)";
			g2d.drawString(xTitle, leftPad + w/2 - g2d.getFontMetrics().stringWidth(xTitle)/2, topPad + h + 38);

			// A copy is rotated so the transform does not carry over to the later drawing on g2d.
			Graphics2D gY = (Graphics2D) g2d.create();
			// Position and rotate for Y title
			gY.translate(15, topPad + h/2 + 35);
			gY.rotate(-Math.PI/2);
			gY.drawString("Travel Time (min)", 0, 0);
			gY.dispose();

			// Draw Anchor Lines (t0 and Cap)
			// t0
			int yT0 = topPad + h - (int)((t0Min / maxTime) * h);
			g2d.setColor(new Color(231, 76, 60, 180)); // Red for free flow
			g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{4, 4}, 0));
			g2d.drawLine(leftPad, yT0, leftPad + w, yT0);
			g2d.drawString(String.format("t₀ = %.1f min", t0Min), leftPad + 5, yT0 - 5);

			// Cap
			int xCap = leftPad + (int)((cap / maxVol) * w);
			g2d.setColor(new Color(46, 204, 113, 180)); // Green for capacity
			g2d.drawLine(xCap, topPad, xCap, topPad + h);
			g2d.drawString(String.format("Cap = %.0f", cap), xCap + 5, topPad + 15);

			// Plot the BPR curve
			Path2D.Double path = new Path2D.Double();
			g2d.setColor(new Color(41, 128, 185));
			g2d.setStroke(new BasicStroke(2.5f));
			boolean first = true;
			// Sampling every second pixel is smooth enough for a polyline and halves the pow
			// calls.
			for (int xPix = 0; xPix <= w; xPix += 2) {
				double volActual = (xPix / (double)w) * maxVol;
				// t = t0 * (1 + alpha * (V/C)^beta)
				double tt = t0Min * (1 + cost.alpha * Math.pow(volActual / cap, cost.beta));

				double yPix = topPad + h - (tt / maxTime) * h;
				if (first) { path.moveTo(leftPad + xPix, yPix); first = false; }
				else { path.lineTo(leftPad + xPix, yPix); }
			}
			g2d.draw(path);
		}
	}

	/**
	 * Switch the cached settings to the given network, storing those of the
	 * network being left first.
	 */
	private static void switchSettingsTo(Network network,
			QuavaRioPanel panel) {
		// Identity comparison: switching back to the very same Network object keeps the live
		// cached values and skips a store and restore.
		if (cachedNetwork == network) {
			return; // already on this network, nothing to switch
		}
		String key = settingsKeyFor(network, panel);
		String previousKey = settingsKeyFor(cachedNetwork, panel);
		// Store the settings of the network being left, after flushing the
		// values of an open dialog into the cached state
		if (cachedNetwork != null && previousKey != null) {
			// The open dialog's fields are flushed into the static state before capturing,
			// otherwise edits not yet copied back would be lost for the network being left.
			flushOpenDialogState();
			SETTINGS_BY_NETWORK.put(previousKey, captureCachedSettings());
		}
		// A network seen for the first time, or a null network, starts from defaults rather than
		// inheriting the previous network's values.
		NetworkSettings saved = (key == null ? null : SETTINGS_BY_NETWORK.get(key));
		if (saved != null) {
			restoreCachedSettings(saved);
		} else {
			resetCachedSettingsToDefaults();
		}
		// Set last, so that the capture above still refers to the network being left.
		cachedNetwork = network;
	}

	/**
	 * Persistence key for a network — see {@code SETTINGS_BY_NETWORK}: the
	 * id of the layer holding it, or its identity when no layer holds it.
	 * Null for a null network.
	 */
	private static String settingsKeyFor(Network network,
			QuavaRioPanel panel) {
		if (network == null) {
			return null;
		}
		NetworkLayer layer = (panel == null ? null : panel.networkLayerHolding(network));
		// The layer id keeps settings stable across reopenings while the layer exists. The
		// identity fallback only matches the same object, so a network reloaded into a new object
		// without a layer gets fresh defaults.
		return (layer != null ? layer.getLayerId()
				: "network@" + System.identityHashCode(network));
	}

}
