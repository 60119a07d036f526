package de.quavario.studio.objectAttributes;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.vehicles.VehiclesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Ein ladbarer Ziel-Datensatz für "Import Object Attributes" (z. B.
 * "Persons — Population"). Die Elemente werden bei <em>jedem</em> Zugriff
 * neu aus dem Container gelesen. Liefert {@link MStudioAttributes}
 * unabhängig vom Objekttyp (Person, Household, Link/Node, Facility,
 * Stop/Line, Vehicle/Type).
 */
public final class ObjectAttributesTarget {

	/** Bereichs-Name (z. B. {@code "Persons"}). */
	private final String kind;
	private final Object layer;
	private final String label;
	private final Supplier<Map<? extends Id<?>, ?>> elements;
	private final Function<Object, MStudioAttributes> attributesOf;
	/** Liefert den aktuellen Container (z. B. das Population-Objekt via
	 *  {@code layer::getPopulation}). */
	private final Supplier<Object> container;

	/** Container unter seinem Lese-Pfad, das Element je Id, daraus die Attribute. */
	public <T> ObjectAttributesTarget(final String kind, final Object layer, final String layerName,
			final Supplier<Object> container, final Supplier<Map<? extends Id<?>, ? extends T>> elements,
			final Function<T, MStudioAttributes> attributesOf) {
		this.kind = kind;
		this.layer = layer;
		this.container = container;
		this.label = kind + " \u2014 " + layerName;
		// The supplier and function are stored with wildcard element types; the cast in the next
		// lines is unchecked, so a supplier whose map values do not match attributesOf fails only
		// at call time with a ClassCastException.
		this.elements = (Supplier<Map<? extends Id<?>, ?>>) (Supplier<?>) elements;
		final Function<Object, MStudioAttributes> cast = e -> attributesOf.apply((T) e);
		this.attributesOf = cast;
	}

	/** Bereichs-Name (z. B. {@code "Persons"}) dieses Ziels. */
	public String getKind() {
		return this.kind;
	}

	/** Der Layer-Manager, der dieses Ziel hält. */
	public Object getLayer() {
		return this.layer;
	}

	/** Der aktuelle Container-Wert (z. B. Population). */
	public Object container() {
		return this.container.get();
	}

	/**
	 * Ob dieses Ziel noch <em>dasselbe</em> Objekt ist wie das, das beim
	 * Import gewählt wurde: derselbe Manager trägt noch die gleiche Kategorie
	 * und zeigt noch denselben Container.
	 */
	public boolean isStillLoaded(final QuavaRioPanel panel, final Object containerAtImport) {
		// Candidates are rebuilt from the panel, so a layer that now has no data yields no
		// candidate and the target is reported as not loaded.
		for (final ObjectAttributesTarget c : candidates(panel)) {
			if (c.layer == this.layer && c.kind.equals(this.kind)) {
				// Identity, not equals: a container that was replaced by loading a new file counts
				// as a different object even if its content is equal, so the target is no longer
				// the one chosen at import.
				return c.container() == containerAtImport;
			}
		}
		return false;
	}

	/** Anzahl der Elemente im Ziel. */
	public int size() {
		final Map<? extends Id<?>, ?> m = this.elements.get();
		// A missing container map counts as zero elements rather than failing.
		return m == null ? 0 : m.size();
	}

	/** Streamt {@code (Id-String, Attribute)} — frisch aufgelöst bei jedem Aufruf. */
	public void forEach(final BiConsumer<String, MStudioAttributes> action) {
		final Map<? extends Id<?>, ?> m = this.elements.get();
		if (m == null) {
			return;
		}
		for (final Map.Entry<? extends Id<?>, ?> e : m.entrySet()) {
			final MStudioAttributes a = this.attributesOf.apply(e.getValue());
			// Elements without an attribute object are skipped, so forEach may visit fewer entries
			// than size reports.
			if (a != null) {
				// The Id is handed on as its string form, which is the key the import matches
				// against.
				action.accept(e.getKey().toString(), a);
			}
		}
	}

	@Override
	public String toString() {
		return this.label;
	}

	// ------------------------------------------------------------------
	// Ziel-Sammlung aus dem Panel.
	// ------------------------------------------------------------------

	/** Alle aktuell ladbaren Ziele, in Menü-Reihenfolge. */
	public static List<ObjectAttributesTarget> candidates(final QuavaRioPanel panel) {
		final List<ObjectAttributesTarget> out = new ArrayList<>();
		for (final PopulationManager pop : panel.getPopulationLayers()) {
			// Layers without data add no entry, so the menu only lists targets that can be read
			// right away.
			if (!pop.hasData()) continue;
			out.add(new ObjectAttributesTarget("Persons", pop, pop.getDisplayName(),
					pop::getPopulation,
					() -> pop.getPopulation().getPersons(),
					p -> p.getAttributes()));
		}
		// Households: ein eigener Eintrag je Population-Layer mit Haushalten.
		for (final PopulationManager pop : panel.getPopulationLayers()) {
			if (!pop.hasHouseholds()) continue;
			out.add(new ObjectAttributesTarget("Households", pop, pop.getDisplayName(),
					pop::getHouseholds,
					() -> pop.getHouseholds().getHouseholds(),
					h -> h.getAttributes()));
		}
		// Links and Nodes share the same layer and container but differ in kind, which keeps them
		// apart in isStillLoaded.
		for (final NetworkLayer net : panel.getNetworkLayerObjects()) {
			if (!net.hasData()) continue;
			out.add(new ObjectAttributesTarget("Links", net, net.getDisplayName(),
					net::getNetwork,
					() -> net.getNetwork().getLinks(),
					l -> l.getAttributes()));
			out.add(new ObjectAttributesTarget("Nodes", net, net.getDisplayName(),
					net::getNetwork,
					() -> net.getNetwork().getNodes(),
					n -> n.getAttributes()));
		}
		for (final FacilitiesManager fac : panel.getFacilitiesLayers()) {
			if (fac.getFacilities() == null || fac.getFacilities().getFacilities().isEmpty()) continue;
			out.add(new ObjectAttributesTarget("Facilities", fac, fac.getDisplayName(),
					fac::getFacilities, () -> fac.getFacilities().getFacilities(), f -> f.getAttributes()));
		}
		for (final TransitManager transit : panel.getTransitLayers()) {
			if (transit.getTransitSchedule() != null && !transit.getTransitSchedule().getFacilities().isEmpty()) {
				out.add(new ObjectAttributesTarget("Transit Stops", transit, transit.getDisplayName(),
						transit::getTransitSchedule, () -> transit.getTransitSchedule().getFacilities(), s -> s.getAttributes()));
			}
			if (transit.getTransitSchedule() != null && !transit.getTransitSchedule().getPtLines().isEmpty()) {
				out.add(new ObjectAttributesTarget("Transit Lines", transit, transit.getDisplayName(),
						transit::getTransitSchedule, () -> transit.getTransitSchedule().getPtLines(), l -> l.getAttributes()));
			}
			// Fahrzeuge und Fahrzeugtypen des Transit-Layers getrennt; die des
			// Vehicles-Layers folgen unten.
			if (transit.getVehicles() != null && !transit.getVehicles().getVehicles().isEmpty()) {
				// Transit vehicles use the distinct kind "Transit Vehicles" so they are never
				// mistaken for the Vehicles layer's entries, even if the same manager were ever
				// passed for both.
				out.add(new ObjectAttributesTarget("Transit Vehicles", transit, transit.getDisplayName(),
						transit::getVehicles, () -> transit.getVehicles().getVehicles(), v -> v.getAttributes()));
			}
			if (transit.getVehicles() != null && !transit.getVehicles().getVehicleTypes().isEmpty()) {
				out.add(new ObjectAttributesTarget("Transit Vehicle Types", transit, transit.getDisplayName(),
						transit::getVehicles, () -> transit.getVehicles().getVehicleTypes(), t -> t.getAttributes()));
			}
		}
		for (final VehiclesManager veh : panel.getVehiclesLayers()) {
			// The null check also guards the two isEmpty calls below against a layer that reports
			// data but has no vehicles object.
			if (!veh.hasData() || veh.getVehicles() == null) continue;
			if (!veh.getVehicles().getVehicles().isEmpty()) {
				out.add(new ObjectAttributesTarget("Vehicles", veh, veh.getDisplayName(),
						veh::getVehicles, () -> veh.getVehicles().getVehicles(), v -> v.getAttributes()));
			}
			if (!veh.getVehicles().getVehicleTypes().isEmpty()) {
				out.add(new ObjectAttributesTarget("Vehicle Types", veh, veh.getDisplayName(),
						veh::getVehicles, () -> veh.getVehicles().getVehicleTypes(), t -> t.getAttributes()));
			}
		}
		return out;
	}
}
