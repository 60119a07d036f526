package de.quavario.studio.heatmap;

import de.quavario.analysis.EventsProcessing;
import de.quavario.studio.QuavaRioPainter;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerDialogActivityEvent;
import de.quavario.studio.style.StylerDialogActivityPlan;
import de.quavario.studio.style.StylerDialogCounts;
import de.quavario.studio.style.StylerDialogFacility;
import de.quavario.studio.style.StylerDialogLink;
import de.quavario.studio.style.StylerDialogNode;
import de.quavario.studio.style.StylerDialogStop;
import de.quavario.studio.style.StylerDialogTripLegCSV;
import de.quavario.studio.style.StylerDialogVehicle;
import de.quavario.studio.style.StylerDialogXyTime;
import de.quavario.studio.style.StylerFacility;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.style.StylerXyTime;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.xyt.XyTimeManager;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Helpers that let the heatmap reach into a loaded layer: opening the style
 * editor for its source and dropping the painter's cached picture of it.
 */
final class HeatmapLayerAccess {

    private HeatmapLayerAccess() {
    }

    /**
     * Whether the rules of this source can be edited here; false only for
     * counts.
     */
    static boolean canEditOwnRules(final HeatmapSource source) {
        // Counts open a dialog that takes no rule styler, unlike every other source.
        return source != HeatmapSource.COUNTS;
    }

    /**
     * Opens the shared style-editor dialog belonging to this source's layer,
     * then repaints the layer so an edited rule shows up immediately.
     *
     * @param parent the parent frame of the dialog
     * @param mview  the map panel
     * @param source the layer source whose editor to open
     * @param layer  the loaded layer handed to that feature's editor
     * @param styler that layer's styler
     */
    static void openStyleEditor(final JFrame parent, final QuavaRioPanel mview,
            final HeatmapSource source, final Object layer, final Object styler) {
        // Layer and styler come in untyped; each case casts them to the types its source implies,
        // so a mismatched pair throws ClassCastException.
        switch (source) {
            case NODES:
                new StylerDialogNode(parent, (StylerNode) styler,
                        ((NetworkLayer) layer).getNetwork(), mview).setVisible(true);
                break;
            case LINKS:
                new StylerDialogLink(parent, (StylerLink) styler,
                        ((NetworkLayer) layer).getNetwork(), mview).setVisible(true);
                break;
            case TRANSIT_STOPS:
                new StylerDialogStop(parent, (StylerStop) styler,
                        ((TransitManager) layer).getTransitSchedule(), mview, false).setVisible(true);
                break;
            case FACILITIES:
                new StylerDialogFacility(parent, (StylerFacility) styler,
                        (FacilitiesManager) layer, mview).setVisible(true);
                break;
            case PLAN_ACTIVITIES:
                new StylerDialogActivityPlan(parent, (StylerActivityPlan) styler,
                        (PopulationManager) layer, mview).setVisible(true);
                break;
            case COUNTS:
                new StylerDialogCounts(parent, (CountsManager) layer, mview).setVisible(true);
                break;
            case TRIP_ORIGINS:
            // Trip and leg sources share one dialog, told apart only by the element type passed.
            case TRIP_DESTINATIONS:
                new StylerDialogTripLegCSV(parent, styler, mview,
                        StyleRule.ElementType.TRIP).setVisible(true);
                break;
            case LEG_ORIGINS:
            case LEG_DESTINATIONS:
                new StylerDialogTripLegCSV(parent, styler, mview,
                        StyleRule.ElementType.LEG).setVisible(true);
                break;
            // Vehicle rules need the vehicle list of the transit layer tied to this run rather
            // than the run itself.
            case EVENT_VEHICLES: {
                final EventsProcessing run = (EventsProcessing) layer;
                final TransitManager transit = mview.transitLayerFor(run);
                // Without vehicles the dialog is not shown and the return also skips invalidation
                // and repaint, since nothing was edited.
                if (transit == null || transit.getVehicles() == null) {
                    JOptionPane.showMessageDialog(parent,
                            "The vehicle rules need the vehicles of the run's transit layer, and none are loaded.",
                            "Heatmap", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                new StylerDialogVehicle(parent, (StylerVehicle) styler, transit.getVehicles(),
                        mview, run).setVisible(true);
                break;
            }
            case EVENT_ACTIVITIES:
                new StylerDialogActivityEvent(parent, (StylerActivityEvent) styler,
                        ((EventsProcessing) layer).getKnownActivityTypes(), mview,
                        (EventsProcessing) layer).setVisible(true);
                break;
            case XY_TIME:
                new StylerDialogXyTime(parent, (StylerXyTime) styler,
                        (XyTimeManager) layer, mview).setVisible(true);
                break;
            // Sources with no editor case fall through to invalidation and repaint without a
            // dialog.
            default:
                break;
        }

        // The dialogs are expected to block until closed, so invalidation and repaint run after
        // any edit; a cached picture would otherwise hide it.
        invalidateLayerPicture(mview, source);
        mview.repaint();
    }

    /**
     * Drops the map painter's cached picture of the edited layer so the edit
     * is drawn immediately.
     *
     * @param mview  the map panel owning the painter cache
     * @param source the edited layer's source
     */
    private static void invalidateLayerPicture(final QuavaRioPanel mview,
            final HeatmapSource source) {
        final QuavaRioPainter painter = mview.getPainter();
        // With no painter there is no cache to drop, and the repaint afterwards still runs.
        if (painter == null) {
            return;
        }
        switch (source) {
            case NODES:
                painter.invalidateNodeCache();
                break;
            case LINKS:
                painter.invalidateLinkCache();
                break;
            case TRANSIT_STOPS:
                painter.invalidateStopCache();
                break;
            case FACILITIES:
                painter.invalidateFacilityCache();
                break;
            case PLAN_ACTIVITIES:
                painter.invalidatePlanActivityCache();
                break;
            case TRIP_ORIGINS:
            case TRIP_DESTINATIONS:
                // Origins and destinations share one cache, so either edit drops both.
                painter.invalidateTripLayersCache();
                break;
            case LEG_ORIGINS:
            case LEG_DESTINATIONS:
                painter.invalidateLegLayersCache();
                break;
            // Counts and event vehicles have no cache to drop here and fall to the default.
            case EVENT_ACTIVITIES:
                painter.invalidateActivityCache();
                break;
            case XY_TIME:
                painter.invalidateXyTimeCache();
                break;
            default:
                break;
        }
    }
}
