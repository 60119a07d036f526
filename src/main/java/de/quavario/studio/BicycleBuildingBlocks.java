/*
 * Builds bicycle structures (a straight highway, a bridge with spiral ramps, or a tunnel with
 * straight ramps) from a clicked map point and adds them to the Studio network. A modal dialog
 * fills one shared Params object. Edits to the geometry fields re-read the form, rebuild the
 * centre line and show a preview with node and link counts, 3D length and the steepest gradient.
 * On Insert, readInto, buildCentreLine and insert run in that order. insert creates a node per
 * centre-line point and a forward and a reverse link per point pair, then records undo, selects
 * the new elements and reports them; it also sets Params.baseZ, which applyAttributes needs for
 * the bridge and tunnel tags.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Parametric bicycle constructions for the Studio.
 *
 * A construction consists of ordinary bidirectional {@link Network} links (one per direction).
 * Bridge ramps spiral on a turning circle until the requested level change has been reached
 * without exceeding the maximum gradient. Every link is tagged as cycleway and
 * {@code bicycle=designated}, and elevation data are stored both as coordinate Z and as
 * {@code elevation} attributes.
 */
public final class BicycleBuildingBlocks {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private BicycleBuildingBlocks() {
	}

	// ------------------------------------------------------------------
	// types
	// ------------------------------------------------------------------

	public enum Type {
		/**
		 * title appears in the dialog title and the info text, idPrefix starts the ID base chosen
		 * by freeIdBase, and structureTag is written to each link's "structure" attribute.
		 */
		HIGHWAY("Bicycle Highway", "bikeHighway", "bike_highway"),
		BRIDGE("Bicycle Bridge", "bikeBridge", "bike_bridge"),
		TUNNEL("Bicycle Tunnel", "bikeTunnel", "bike_tunnel");

		final String title;
		final String idPrefix;
		final String structureTag;

		Type(String title, String idPrefix, String structureTag) {
			this.title = title;
			this.idPrefix = idPrefix;
			this.structureTag = structureTag;
		}
	}

	/** absolute position including elevation */
	private static final class Pt {
		final double x;
		final double y;
		final double z;

		Pt(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/**
	 * Holds the dialog defaults. readInto overwrites the fields for the chosen type, and both the
	 * live preview and the Insert button change the same instance. baseZ stays 0 until insert sets
	 * it.
	 */
	private static final class Params {
		double bearingDeg = 90.0;   // 0 = north, 90 = east
		double maxSegmentLength = 25.0;
		double totalLength = 200.0; // highway
		double deckLength = 40.0;   // bridge deck / tunnel length
		double height = 5.5;        // bridge clearance height / tunnel depth below ground
		double rampRadius = 15.0;   // radius of the ramp spiral for bridges
		double maxGradientPct = 5.0;
		int segmentsPerTurn = 12;   // links per full 360° ramp turn
		double turnSpacing = 2.0;   // radial spacing per full ramp turn (m)
		double freespeedKmh = 30.0;
		double capacity = 1500.0;
		double lanes = 1.0;
		String surface = "asphalt";
		String smoothness = "excellent";
		boolean allowWalk = false;
		double baseZ = 0.0;         // ground elevation of the start point
	}

	/**
	 * The first entry of each array equals the Params default, so the combo box's initial
	 * selection matches p.surface and p.smoothness.
	 */
	private static final String[] SURFACES = {"asphalt", "concrete", "paving_stones", "compacted", "gravel",
			"sett", "ground"};
	private static final String[] SMOOTHNESS = {"excellent", "good", "intermediate", "bad", "very_bad"};

	// ------------------------------------------------------------------
	// dialog
	// ------------------------------------------------------------------

	public static void showDialog(QuavaRioGuiApp app, Type type, MStudioCoord anchor) {
		QuavaRioPanel panel = app.getNetworkPanel();
		Network network = panel.getNetwork();
		// Without a network, no dialog is built and nothing changes.
		if (network == null) {
			JOptionPane.showMessageDialog(app, "No network is available. Create or load a network first.",
					"No Network", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// One instance is captured by both the preview lambda and the Insert listener; each
		// re-reads the fields into it before it builds anything.
		final Params p = new Params();
		JDialog dialog = new JDialog(app, "Insert " + type.title, true);
		dialog.setLayout(new BorderLayout(10, 10));

		// ---- parameter form ----
		JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
		form.setBorder(BorderFactory.createEmptyBorder(12, 14, 6, 14));

		JTextField bearingField = addField(form, "Bearing (°, 0 = north):", fmt(p.bearingDeg));
		JTextField segmentField = addField(form, "Max. segment length (m):", fmt(p.maxSegmentLength));

		// Fields a type does not use stay null. readInto reads only the fields of the given type,
		// so it never dereferences a null one, and the listener loop skips nulls.
		final JTextField lengthField;
		final JTextField deckField;
		final JTextField heightField;
		final JTextField radiusField;
		final JTextField gradientField;
		final JTextField segPerTurnField;
		final JTextField turnSpacingField;
		// The GridLayout has two columns, so the order of addField calls sets the order of the
		// label/field rows.
		lengthField = type == Type.HIGHWAY ? addField(form, "Total length (m):", fmt(p.totalLength)) : null;
		deckField = type == Type.BRIDGE || type == Type.TUNNEL
				? addField(form, type == Type.BRIDGE ? "Deck length (m):" : "Tunnel length (m):", fmt(p.deckLength)) : null;
		heightField = type == Type.BRIDGE || type == Type.TUNNEL
				? addField(form, type == Type.BRIDGE ? "Clearance height (m):" : "Depth below ground (m):", fmt(type == Type.TUNNEL ? 4.0 : p.height)) : null;
		radiusField = type == Type.BRIDGE ? addField(form, "Ramp radius (m):", fmt(p.rampRadius)) : null;
		gradientField = type != Type.HIGHWAY ? addField(form, "Max. gradient (%):", fmt(p.maxGradientPct)) : null;
		segPerTurnField = type == Type.BRIDGE ? addField(form, "Links per full turn:", String.valueOf(p.segmentsPerTurn)) : null;
		turnSpacingField = type == Type.BRIDGE ? addField(form, "Radial spacing per turn (m):", fmt(p.turnSpacing)) : null;

		JTextField speedField = addField(form, "Freespeed (km/h):", fmt(p.freespeedKmh));
		JTextField capacityField = addField(form, "Capacity (veh/h):", fmt(p.capacity));
		JTextField lanesField = addField(form, "Lanes:", fmt(p.lanes));

		// The combo boxes have no listeners because they do not affect geometry; their values are
		// read only when Insert is pressed.
		JComboBox<String> surfaceBox = new JComboBox<>(SURFACES);
		form.add(new JLabel("Surface:"));
		form.add(surfaceBox);
		JComboBox<String> smoothnessBox = new JComboBox<>(SMOOTHNESS);
		form.add(new JLabel("Smoothness:"));
		form.add(smoothnessBox);
		JComboBox<String> modesBox = new JComboBox<>(new String[]{"bike", "bike + walk"});
		form.add(new JLabel("Allowed modes:"));
		form.add(modesBox);

		// ---- info / preview area ----
		JLabel anchorLabel = new JLabel("Start point: Map click location");
		JLabel previewLabel = new JLabel(" ");
		JPanel info = new JPanel();
		info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
		info.setBorder(BorderFactory.createEmptyBorder(0, 14, 8, 14));
		info.add(anchorLabel);
		info.add(Box.createVerticalStrut(4));
		info.add(previewLabel);

		// live preview
		Runnable recompute = () -> {
			try {
				readInto(p, type, bearingField, segmentField, lengthField, deckField, heightField,
						radiusField, gradientField, segPerTurnField, turnSpacingField, speedField,
						capacityField, lanesField);
				List<Pt> pts = buildCentreLine(type, anchor, p);
				double maxGrad = 0.0;
				double length3d = 0.0;
				for (int i = 0; i < pts.size() - 1; i++) {
					double dx = pts.get(i + 1).x - pts.get(i).x;
					double dy = pts.get(i + 1).y - pts.get(i).y;
					double dz = pts.get(i + 1).z - pts.get(i).z;
					double horiz = Math.hypot(dx, dy);
					length3d += Math.sqrt(horiz * horiz + dz * dz);
					// Segments with no horizontal extent are left out of the gradient so the
					// division cannot blow up.
					if (horiz > 1e-9) {
						maxGrad = Math.max(maxGrad, Math.abs(dz / horiz));
					}
				}
				// The link count is doubled because insert makes a forward and a reverse link for
				// each point pair.
				int segs = pts.size() - 1;
				previewLabel.setText(String.format(
								"<html>%d nodes, %d links (%d per direction)<br>Centre line %.0f m &nbsp;|&nbsp; steepest segment %.1f %%</html>",
								pts.size(), segs * 2, segs, length3d, maxGrad * 100.0));
			} catch (Exception ex) {
				previewLabel.setText("<html><i>Check the input values.</i></html>");
			}
		};
		DocumentListener dl = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				recompute.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				recompute.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				recompute.run();
			}
		};
		// Speed, capacity and lanes are parsed by recompute but have no listener, so their edits
		// only show up in the preview after a listed field changes.
		for (JTextField f : new JTextField[]{bearingField, segmentField, lengthField, deckField, heightField,
				radiusField, gradientField, segPerTurnField, turnSpacingField}) {
			if (f != null) {
				f.getDocument().addDocumentListener(dl);
			}
		}
		// Fills the preview once before the dialog is shown.
		recompute.run();

		// ---- buttons ----
		JButton okButton = new JButton("Insert");
		JButton cancelButton = new JButton("Cancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		// Re-reads everything because Params may hold values from a failed preview. The dialog
		// closes only if insert returns normally. NumberFormatException is caught before the
		// general Exception so that bad input gets its own message.
		okButton.addActionListener(e -> {
			try {
				readInto(p, type, bearingField, segmentField, lengthField, deckField, heightField,
						radiusField, gradientField, segPerTurnField, turnSpacingField, speedField,
						capacityField, lanesField);
				p.surface = (String) surfaceBox.getSelectedItem();
				p.smoothness = (String) smoothnessBox.getSelectedItem();
				p.allowWalk = modesBox.getSelectedIndex() == 1;
				List<Pt> pts = buildCentreLine(type, anchor, p);
				insert(app, type, pts, p);
				dialog.dispose();
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(dialog, "Please enter valid numbers in all fields.",
						"Input Error", JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(dialog, "Could not create the structure: " + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		cancelButton.addActionListener(e -> dialog.dispose());

		dialog.add(form, BorderLayout.NORTH);
		dialog.add(info, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		// pack sets the height, and the width is raised to at least 430 pixels.
		dialog.setMinimumSize(new Dimension(430, dialog.getHeight()));
		dialog.setLocationRelativeTo(app);
		// The dialog is modal, so this call blocks until one of the buttons disposes it.
		dialog.setVisible(true);
	}

	private static JTextField addField(JPanel form, String label, String value) {
		form.add(new JLabel(label));
		JTextField f = new JTextField(value, 8);
		form.add(f);
		return f;
	}

	private static String fmt(double v) {
		// Whole values drop the ".0": 25.0 becomes "25", while 5.5 stays "5.5".
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	private static double num(JTextField f) {
		// A decimal comma is accepted, so "5,5" parses as 5.5. An empty or non-numeric text throws
		// NumberFormatException.
		return Double.parseDouble(f.getText().trim().replace(',', '.'));
	}

	private static void readInto(Params p, Type type, JTextField bearing, JTextField segment,
			JTextField length, JTextField deck, JTextField height, JTextField radius, JTextField gradient,
			JTextField segPerTurn, JTextField turnSpacing, JTextField speed, JTextField capacity, JTextField lanes) {
		p.bearingDeg = num(bearing);
		// The lower bounds keep later divisions finite: a segment length of 0 becomes 1, so
		// ceil(total / max) cannot become infinite. The bearing is not clamped because any angle
		// works through the trig functions.
		p.maxSegmentLength = Math.max(1.0, num(segment));
		p.freespeedKmh = Math.max(1.0, num(speed));
		p.capacity = Math.max(1.0, num(capacity));
		p.lanes = Math.max(0.1, num(lanes));
		switch (type) {
			case HIGHWAY:
				p.totalLength = Math.max(1.0, num(length));
				break;
			case BRIDGE:
				p.deckLength = Math.max(1.0, num(deck));
				p.height = Math.max(0.1, num(height));
				p.rampRadius = Math.max(2.0, num(radius));
				p.maxGradientPct = Math.max(0.1, num(gradient));
				// The typed value is rounded and raised to at least 4, so 2.6 becomes 4 and 12.4
				// becomes 12.
				p.segmentsPerTurn = Math.max(4, (int) Math.round(num(segPerTurn)));
				// A negative spacing becomes 0, which gives plain circles at the ramp radius.
				p.turnSpacing = Math.max(0.0, num(turnSpacing));
				break;
			case TUNNEL:
				p.deckLength = Math.max(1.0, num(deck));
				p.height = Math.max(0.1, num(height));
				p.maxGradientPct = Math.max(0.1, num(gradient));
				break;
			default:
				break;
		}
	}

	// ------------------------------------------------------------------
	// geometry
	// ------------------------------------------------------------------

	private static List<Pt> buildCentreLine(Type type, MStudioCoord anchor, Params p) {
		// bearing uses compass degrees (0 = north); internally we use standard math angles
		double phi = Math.toRadians(90.0 - p.bearingDeg);
		// The compass bearing becomes a math angle: 90° (east) gives phi 0 and direction (1, 0),
		// and 0° (north) gives (0, 1).
		double dx = Math.cos(phi);
		double dy = Math.sin(phi);
		// (px, py) is the direction turned 90° counter-clockwise, which points to the left of
		// travel. For an eastward bearing it is (0, 1), north.
		double px = -dy;
		double py = dx; // unit perpendicular vector

		switch (type) {
			case HIGHWAY:
				return buildHighway(anchor, dx, dy, p);
			case BRIDGE:
				return buildBridge(anchor, dx, dy, px, py, p);
			case TUNNEL:
				return buildTunnel(anchor, dx, dy, p);
			default:
				throw new IllegalStateException("Unknown type " + type);
		}
	}

	/** A straight ground-level line with nodes every {@code maxSegmentLength} metres. */
	private static List<Pt> buildHighway(MStudioCoord a, double dx, double dy, Params p) {
		List<Pt> pts = new ArrayList<>();
		// The anchor's Z is the ground level if it has one; otherwise 0 is used.
		double baseZ = a.hasZ() ? a.getZ() : 0.0;
		// The length is split into equal segments no longer than the maximum. 200/25 gives 8
		// segments and 9 points, and 210/25 gives 9 segments of about 23.3 m. At least one segment
		// is always made.
		int n = Math.max(1, (int) Math.ceil(p.totalLength / p.maxSegmentLength));
		for (int i = 0; i <= n; i++) {
			double s = p.totalLength * i / n;
			pts.add(new Pt(a.getX() + dx * s, a.getY() + dy * s, baseZ));
		}
		return pts;
	}

	/**
	 * A bridge: spiral up on the left turning circle, the deck at clearance height, and the spiral
	 * back down on the right turning circle.
	 */
	private static List<Pt> buildBridge(MStudioCoord a, double dx, double dy, double px, double py, Params p) {
		double r = p.rampRadius;
		double h = p.height;
		double gMax = p.maxGradientPct / 100.0;
		// number of turns so that the spiral climbs no steeper than gMax
		double circumference = 2 * Math.PI * r;
		// One full turn of circumference 2πr at gradient gMax rises circumference·gMax, and turns
		// is rounded up to cover h. With the defaults r=15 and 5 %, one turn rises about 4.71 m,
		// so h=5.5 needs 2 turns. The segments are chords, which are slightly shorter than the
		// arc, and the preview reports the gradient measured on those chords.
		int turns = Math.max(1, (int) Math.ceil(h / (circumference * gMax)));
		int perTurn = p.segmentsPerTurn;
		// With the defaults, 2 turns × 12 give 24 segments per ramp at a 30° step.
		int k = turns * perTurn;                       // number of spiral segments per ramp
		double step = 2 * Math.PI / perTurn;           // angular step

		double sx = a.getX();
		double sy = a.getY();
		// The deck end lies deckLength metres from the anchor along the bearing.
		double ex = sx + dx * p.deckLength;
		double ey = sy + dy * p.deckLength;

		List<Pt> pts = new ArrayList<>();
		double baseZ = a.hasZ() ? a.getZ() : 0.0;

		// --- left spiral: from ground up to deck height ---
		double cax = sx + px * r;
		double cay = sy + py * r;
		double alpha0 = Math.atan2(-py, -px);
		for (int i = 0; i <= k; i++) {
			double ang = alpha0 + i * step;
			// The radius shrinks by turnSpacing per turn, from r + turns·turnSpacing at ground
			// level to exactly r at i=k. Because k·step is a whole number of turns, the last point
			// is the anchor itself at height h. With the defaults, the ground start is 4 m beyond
			// the anchor, on the line from the centre through it.
			double rad = r + (double) (k - i) / perTurn * p.turnSpacing;
			double z = h * i / k;
			pts.add(new Pt(cax + rad * Math.cos(ang), cay + rad * Math.sin(ang), baseZ + z));
		}

		// --- deck ---
		int deckSegs = Math.max(1, (int) Math.ceil(p.deckLength / p.maxSegmentLength));
		// Starts at 1 because the last spiral point already is the deck start.
		for (int i = 1; i <= deckSegs; i++) {
			double t = (double) i / deckSegs;
			pts.add(new Pt(sx + (ex - sx) * t, sy + (ey - sy) * t, baseZ + h));
		}

		// --- right spiral: from deck height down to ground ---
		double cbx = ex - px * r;
		double cby = ey - py * r;
		double beta0 = Math.atan2(py, px);
		for (int i = 1; i <= k; i++) {
			double ang = beta0 - i * step;           // clockwise back on the other side
			double rad = r + (double) i / perTurn * p.turnSpacing;
			double z = h * (k - i) / k;
			pts.add(new Pt(cbx + rad * Math.cos(ang), cby + rad * Math.sin(ang), baseZ + z));
		}
		return pts;
	}

	/**
	 * A tunnel: straight ramps down to depth and back at maximum gradient, with a flat deck below
	 * ground level in between.
	 */
	private static List<Pt> buildTunnel(MStudioCoord a, double dx, double dy, Params p) {
		double depth = p.height;
		double gMax = p.maxGradientPct / 100.0;
		// The ramp runs at exactly the maximum gradient: 4 m depth at 5 % needs an 80 m ramp.
		double rampLength = depth / gMax;
		double baseZ = a.hasZ() ? a.getZ() : 0.0;

		List<Pt> pts = new ArrayList<>();
		double s = 0.0;
		// Both ramps use the same count. 80/25 gives 4 segments of 20 m, and a 40 m deck gives 2,
		// so the tunnel has 11 points and 10 segments.
		int rampSegs = Math.max(1, (int) Math.ceil(rampLength / p.maxSegmentLength));
		for (int i = 0; i <= rampSegs; i++) {           // down-ramp
			double t = (double) i / rampSegs;
			pts.add(point(a, dx, dy, s + rampLength * t, baseZ - depth * t));
		}
		// s is the distance along the bearing where the next part begins; the deck and up-ramp
		// loops start at i=1 so no point is repeated.
		s += rampLength;
		int deckSegs = Math.max(1, (int) Math.ceil(p.deckLength / p.maxSegmentLength));
		for (int i = 1; i <= deckSegs; i++) {           // deck
			pts.add(point(a, dx, dy, s + p.deckLength * i / deckSegs, baseZ - depth));
		}
		s += p.deckLength;
		for (int i = 1; i <= rampSegs; i++) {           // up-ramp
			double t = (double) i / rampSegs;
			pts.add(point(a, dx, dy, s + rampLength * t, baseZ - depth * (1 - t)));
		}
		return pts;
	}

	private static Pt point(MStudioCoord a, double dx, double dy, double along, double z) {
		// Moves the anchor a distance along the unit direction and sets the given absolute z.
		return new Pt(a.getX() + dx * along, a.getY() + dy * along, z);
	}

	// ------------------------------------------------------------------
	// network construction
	// ------------------------------------------------------------------

	private static void insert(QuavaRioGuiApp app, Type type, List<Pt> pts, Params p) {
		QuavaRioPanel panel = app.getNetworkPanel();
		Network network = panel.getNetwork();

		// IDs for this insert follow the pattern base_n{i} for nodes and base_l{i}f / base_l{i}r
		// for links.
		String base = freeIdBase(network, type.idPrefix);
		Set<String> modes = new HashSet<>();
		modes.add("bike");
		if (p.allowWalk) {
			modes.add("walk");
		}
		// Converts km/h to m/s: 30 km/h gives about 8.33.
		double freespeed = p.freespeedKmh / 3.6;
		// The first centre-line point always lies at the start point's ground level.
		p.baseZ = pts.get(0).z;

		// Insertion-ordered sets keep the creation order for the undo record.
		Set<Id<Node>> newNodeIds = new LinkedHashSet<>();
		Set<Id<Link>> newLinkIds = new LinkedHashSet<>();
		List<Node> nodes = new ArrayList<>();
		List<Link> links = new ArrayList<>();

		for (int i = 0; i < pts.size(); i++) {
			Pt pt = pts.get(i);
			Id<Node> id = Id.createIdForNode(base + "_n" + i);
			Node node = new Node(id, new MStudioCoord(pt.x, pt.y, pt.z));
			// Elevation goes into both the node coordinate's Z and an "elevation" attribute
			// rounded to millimetres.
			node.getAttributes().putAttribute("elevation", round(pt.z, 3));
			network.addNode(node);
			nodes.add(node);
			newNodeIds.add(id);
		}

		// Link i joins points i and i+1, so n points give n−1 pairs and 2(n−1) links.
		for (int i = 0; i < nodes.size() - 1; i++) {
			Node from = nodes.get(i);
			Node to = nodes.get(i + 1);
			Pt a = pts.get(i);
			Pt b = pts.get(i + 1);
			double dx = b.x - a.x;
			double dy = b.y - a.y;
			double dz = b.z - a.z;
			double horiz = Math.hypot(dx, dy);
			double slopeLength = Math.sqrt(horiz * horiz + dz * dz);
			// The gradient is signed rise over horizontal run, e.g. 0.229 m over 7.76 m gives
			// about 0.0295. A purely vertical step counts as 0.
			double gradient = horiz > 1e-9 ? dz / horiz : 0.0;

			// forward link
			Link fwd = new Link(Id.createIdForLink(base + "_l" + i + "f"), from, to);
			applyAttributes(fwd, type, p, modes, freespeed, slopeLength, gradient, a.z, b.z);
			network.addLink(fwd);
			links.add(fwd);
			newLinkIds.add(fwd.getId());

			// reverse link (opposite direction: negative gradient)
			Link rev = new Link(Id.createIdForLink(base + "_l" + i + "r"), to, from);
			// The reverse link has the same sloped length but a negated gradient and swapped end
			// elevations.
			applyAttributes(rev, type, p, modes, freespeed, slopeLength, -gradient, b.z, a.z);
			network.addLink(rev);
			links.add(rev);
			newLinkIds.add(rev.getId());
		}

		// Undo is recorded only when a manager exists, and only after every node and link has been
		// added.
		if (app.getUndoRedoManager() != null) {
			app.getUndoRedoManager().recordNetworkAddition(newNodeIds, newLinkIds);
		}

		// select the new elements so the user sees them immediately
		SelectionModel sm = panel.getSelectionModel();
		// The current selection is replaced by exactly the new nodes and links.
		sm.clearSelection();
		for (Node n : nodes) {
			sm.addNodeToSelection(n);
		}
		for (Link l : links) {
			sm.addLinkToSelection(l);
		}
		panel.setDrawNodes(true);
		panel.setDrawLinks(true);
		panel.onDataChanged();
		sm.notifyListener();
		panel.repaint();

		// Reads back the rounded gradient attribute. The absolute value is needed because reverse
		// links carry negative slopes.
		double maxGrad = 0.0;
		for (Link l : links) {
			Object g = l.getAttributes().getAttribute("gradient");
			if (g instanceof Number) {
				maxGrad = Math.max(maxGrad, Math.abs(((Number) g).doubleValue()));
			}
		}
		// %n starts a new line before the summary is appended.
		app.getInfoText().append(String.format(
						"%nInserted %s '%s': %d nodes, %d links (bidirectional), steepest gradient %.1f %%.",
						type.title, base, nodes.size(), links.size(), maxGrad * 100.0));
	}

	private static void applyAttributes(Link link, Type type, Params p, Set<String> modes, double freespeed,
			double length, double gradient, double zFrom, double zTo) {
		// The stored length is the sloped 3D length, with a minimum of 0.1 m.
		link.setLengthMeters(Math.max(0.1, length));
		link.setFreespeed(freespeed);
		link.setFlowCapacity(p.capacity);
		link.setNumberOfLanes(p.lanes);
		// Each link gets its own copy of the mode set, so the sets are not shared between links.
		link.setAllowedModes(new HashSet<>(modes));

		link.getAttributes().putAttribute("type", "cycleway");
		link.getAttributes().putAttribute("highway", "cycleway");
		link.getAttributes().putAttribute("bicycle", "designated");
		link.getAttributes().putAttribute("cycleway", "track");
		link.getAttributes().putAttribute("surface", p.surface);
		link.getAttributes().putAttribute("smoothness", p.smoothness);
		link.getAttributes().putAttribute("bicycleInfrastructureSpeedFactor", 1.0);
		link.getAttributes().putAttribute("structure", type.structureTag);
		link.getAttributes().putAttribute("gradient", round(gradient, 5));
		link.getAttributes().putAttribute("elevation_from", round(zFrom, 3));
		link.getAttributes().putAttribute("elevation_to", round(zTo, 3));
		// Bridge and tunnel tags apply only to links whose both ends are above 0.01 or below -0.01
		// respectively relative to the start point's ground level; ramp links touching ground
		// level keep just the structure tag.
		if (type == Type.BRIDGE && zFrom - p.baseZ > 0.01 && zTo - p.baseZ > 0.01) {
			// On a bridge, the first ramp link leaves the ground node at baseZ and stays untagged;
			// the links after it are fully above ground and get the tags.
			link.getAttributes().putAttribute("bridge", "yes");
			link.getAttributes().putAttribute("layer", 1);
		} else if (type == Type.TUNNEL && zFrom - p.baseZ < -0.01 && zTo - p.baseZ < -0.01) {
			link.getAttributes().putAttribute("tunnel", "yes");
			link.getAttributes().putAttribute("layer", -1);
			link.getAttributes().putAttribute("lit", "yes");
		}
	}

	private static String freeIdBase(Network network, String prefix) {
		// Tries prefix_1, prefix_2 and so on, taking the first whose node _n0 does not exist yet,
		// e.g. bikeBridge_1. Only that one node ID is checked. After 99 999 taken bases, the
		// current time in milliseconds is used as the suffix.
		for (int i = 1; i < 100000; i++) {
			String base = prefix + "_" + i;
			if (!network.getNodes().containsKey(Id.createIdForNode(base + "_n0"))) {
				return base;
			}
		}
		return prefix + "_" + System.currentTimeMillis();
	}

	private static double round(double v, int decimals) {
		// Scales, rounds to a long and scales back: round(1.23456, 3) gives 1234.56 → 1235 →
		// 1.235.
		double f = Math.pow(10, decimals);
		return Math.round(v * f) / f;
	}
}
