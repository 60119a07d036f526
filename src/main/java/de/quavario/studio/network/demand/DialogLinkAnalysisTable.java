package de.quavario.studio.network.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Table view of the per-link volumes ("Network Demand" window): one tab per
 * demand layer with analyzed link volumes, each with its own
 * {@link LinkAnalysisRunPanel}; with at most one such layer the single panel
 * is embedded directly.
 */
public class DialogLinkAnalysisTable extends JFrame {

	private static final long serialVersionUID = 1L;

	private final List<LinkAnalysisRunPanel> runPanels = new ArrayList<>();

	/** The run tabs; {@code null} when a single panel is embedded directly. */
	private JTabbedPane runTabs;

	public DialogLinkAnalysisTable(Window parent, Network network, QuavaRioPanel panel) {
        super("Volume & Passenger Analysis");
        this.setSize(1200, 800);
        this.setLocationRelativeTo(parent);
        this.setLayout(new BorderLayout());

        List<EventsProcessing> runs = runsFor(panel);
        // With zero or one analyzed layer no tab pane is built and runTabs stays null; an empty
        // list still shows one panel with a null events layer on the opening network.
        if (runs.size() <= 1) {
			EventsProcessing only = runs.isEmpty() ? null : runs.get(0);
			LinkAnalysisRunPanel runPanel =
					new LinkAnalysisRunPanel(networkOf(only, network, panel), panel, only);
			runPanels.add(runPanel);
			this.add(runPanel, BorderLayout.CENTER);
        } else {
			runTabs = new JTabbedPane();
			// Tabs follow Layer.inTabOrder, and runPanels is filled in the same order, so
			// shownRuns reports tab order.
			for (EventsProcessing events : Layer.inTabOrder(runs)) {
				Network runNetwork = networkOf(events, network, panel);
				// The tab title names the network only when a network layer holds it; otherwise
				// the name passed on is null.
				NetworkLayer networkLayer = panel.networkLayerHolding(runNetwork);
				String networkName = networkLayer != null ? networkLayer.getDisplayName() : null;
				LinkAnalysisRunPanel runPanel = new LinkAnalysisRunPanel(runNetwork, panel, events);
				runPanels.add(runPanel);
				runTabs.addTab(Layer.demandTabTitle("Network Demand", events.getName(), networkName, false), runPanel);
				// The new tab is always the last one, so getTabCount() - 1 addresses it.
				runTabs.setToolTipTextAt(runTabs.getTabCount() - 1,
						"Volumes of events layer \"" + events.getName() + "\"");
			}
			this.add(runTabs, BorderLayout.CENTER);
		}
		UIUtils.addCloseOnWShortcut(this);
	}

	/** The network a demand layer was analyzed on; the opening network for layers without one. */
	private static Network networkOf(EventsProcessing events, Network fallback, QuavaRioPanel panel) {
		if (events == null) {
			return fallback;
		}
		// A layer with no bound network falls back to the network the window was opened with.
		Network bound = panel.networkFor(events);
		return bound != null ? bound : fallback;
	}

	/** All demand layers that carry per-link volume analyses. */
	private static List<EventsProcessing> runsFor(QuavaRioPanel panel) {
		List<EventsProcessing> own = new ArrayList<>();
		for (EventsProcessing events : panel.getEventsLayers()) {
			if (events.isLinkVolumesAnalyzed()) {
				own.add(events);
			}
		}
		return own;
	}

	/** The demand layers currently shown, in tab order. */
	public List<EventsProcessing> shownRuns() {
		List<EventsProcessing> shown = new ArrayList<>();
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			// A panel built without an events layer (the empty single-panel case) is left out, so
			// the list can be empty.
			if (runPanel.getEventsLayer() != null) {
				shown.add(runPanel.getEventsLayer());
			}
		}
		return shown;
	}

	/** Refreshes the volume data of all run panels. */
	public void refreshData() {
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			runPanel.refreshData();
		}
	}

	/** Applies a node and link selection to all run panels. */
	public void setSelectedElements(Set<Id<Node>> nodeIds, Set<Id<Link>> linkIds) {
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			runPanel.setSelectedElements(nodeIds, linkIds);
		}
	}

	/** Applies a link selection to all run panels. */
	public void setSelectedLinks(Set<Id<Link>> linkIds) {
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			runPanel.setSelectedLinks(linkIds);
		}
	}

	/** Applies a node selection to all run panels. */
	public void setSelectedNodes(Set<Id<Node>> nodeIds) {
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			runPanel.setSelectedNodes(nodeIds);
		}
	}

	/** Activates the node table in all runs and aims their filters. */
	public void switchToNodeTabAndSelect(Set<Id<Node>> nodeIds) {
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			runPanel.switchToNodeTabAndSelect(nodeIds);
		}
	}

	/** Tab panels that belong to {@code sourceNetwork}; a {@code null} source aims all tabs. */
	private List<LinkAnalysisRunPanel> panelsFor(Network sourceNetwork) {
		// A null source returns the live runPanels list itself, not a copy.
		if (sourceNetwork == null) {
			return runPanels;
		}
		List<LinkAnalysisRunPanel> own = new ArrayList<>();
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			// Networks are matched by identity, not equality, so two equal but separate network
			// objects count as different.
			if (runPanel.getNetwork() == sourceNetwork) {
				own.add(runPanel);
			}
		}
		return own;
	}

	/** Activates the first tab of {@code sourceNetwork}. */
	private void showNetwork(Network sourceNetwork) {
		// There is nothing to switch in single-panel mode, and a null source names no tab.
		if (runTabs == null || sourceNetwork == null) {
			return;
		}
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			if (runPanel.getNetwork() != sourceNetwork) {
				continue;
			}
			int index = runTabs.indexOfComponent(runPanel);
			if (index >= 0) {
				runTabs.setSelectedIndex(index);
				return;
			}
		}
	}

	/**
	 * Aims the tabs of {@code sourceNetwork} at link ids - and clears the link
	 * filter on every OTHER tab: equal ids across two network sets are not the
	 * same element.
	 */
	public void setSelectedLinks(Set<Id<Link>> linkIds, Network sourceNetwork) {
		// Aiming comes first and clearing second; panelsFor and clearForeignSelection split
		// runPanels into disjoint sets, so neither step undoes the other.
		for (LinkAnalysisRunPanel runPanel : panelsFor(sourceNetwork)) {
			runPanel.setSelectedLinks(linkIds);
		}
		clearForeignSelection(sourceNetwork, false, true);
		showNetwork(sourceNetwork);
	}

	/** Analog to {@link #setSelectedLinks(Set, Network)}: dito nodes, other tabs' node filters clear. */
	public void switchToNodeTabAndSelect(Set<Id<Node>> nodeIds, Network sourceNetwork) {
		for (LinkAnalysisRunPanel runPanel : panelsFor(sourceNetwork)) {
			runPanel.switchToNodeTabAndSelect(nodeIds);
		}
		clearForeignSelection(sourceNetwork, true, false);
		showNetwork(sourceNetwork);
	}

	/** Analog to {@link #setSelectedLinks(Set, Network)}: dito node and link elements. */
	public void setSelectedElements(Set<Id<Node>> nodeIds, Set<Id<Link>> linkIds, Network sourceNetwork) {
		for (LinkAnalysisRunPanel runPanel : panelsFor(sourceNetwork)) {
			runPanel.setSelectedElements(nodeIds, linkIds);
		}
		clearForeignSelection(sourceNetwork, true, true);
		showNetwork(sourceNetwork);
	}

	/**
	 * Clears node/link filters on the tabs that do NOT belong to
	 * {@code sourceNetwork} (same ids, different networks).
	 */
	private void clearForeignSelection(Network sourceNetwork, boolean nodes, boolean links) {
		// With a null source every panel was already aimed, so no tab counts as foreign.
		if (sourceNetwork == null) {
			return;
		}
		for (LinkAnalysisRunPanel runPanel : runPanels) {
			if (runPanel.getNetwork() == sourceNetwork) {
				continue;
			}
			if (nodes) {
				runPanel.setSelectedNodes(Set.of());
			}
			if (links) {
				runPanel.setSelectedLinks(Set.of());
			}
		}
	}

	/** Whether {@code sourceNetwork} is shown as one of the table tabs. */
	public boolean showsNetwork(Network sourceNetwork) {
		// A null source always yields true while any panel exists, since panelsFor returns all
		// panels then.
		return !panelsFor(sourceNetwork).isEmpty();
	}

	/** The run panel behind the active tab. */
	public LinkAnalysisRunPanel selectedRunPanel() {
		if (runTabs == null) {
			return runPanels.isEmpty() ? null : runPanels.get(0);
		}
		// Yields null when no tab is selected.
		return runTabs.getSelectedComponent() instanceof LinkAnalysisRunPanel panel ? panel : null;
	}

	/** All per-tab run panels. */
	public List<LinkAnalysisRunPanel> getRunPanels() {
		// A read-only view: callers see later changes but cannot add or remove panels.
		return Collections.unmodifiableList(runPanels);
	}
}
