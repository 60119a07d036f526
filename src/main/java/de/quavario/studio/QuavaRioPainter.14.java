package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StyleRuleGenerator;
import de.quavario.studio.style.StylerTransitLine;
import de.quavario.studio.transit.TransitManager;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Haupt-Painter-Klasse für das QuavaRio.
 */
public class QuavaRioPainter {
    private final QuavaRioPanel panel;

    // Liste für "intelligente" Labels, um Überlappungen zu vermeiden
    private final List<PendingLabel> pendingLabels = new ArrayList<>();

    // Modus für die dynamische Darstellung von Links
    private boolean dynamicLinkMode = false;

    private RenderInterruption interruption;

    // Hilfsklasse zum Speichern der Daten eines zu zeichnenden Labels
    private static class PendingLabel implements Comparable<PendingLabel> {
        double priorityValue;
        Rectangle2D screenBounds;
        Runnable drawCommand;

        public PendingLabel(double priorityValue, Rectangle2D screenBounds, Runnable drawCommand) {
            this.priorityValue = priorityValue;
            this.screenBounds = screenBounds;
            this.drawCommand = drawCommand;
        }

        @Override
        public int compareTo(PendingLabel o) {
            // Sortiert in absteigender Reihenfolge (wichtigstes Label zuerst)
            return Double.compare(o.priorityValue, this.priorityValue);
        }
    }

    /**
     * Zeichnet die Linienrouten eines angegebenen {@link TransitManager}.
     * <p>
     * Über den Spatial Index werden die im Anzeigebereich liegenden Routen ermittelt. Für jede Route werden
     * Farbe und Breite (Bearbeitung, Auswahl oder Stil-Regel) bestimmt und ihre Links an den
     * {@link StackedLineFilter} übergeben; bei aktivierten Labels werden zwischen aufeinanderfolgenden
     * Haltestellen Labels vorgemerkt. Abschließend gibt der {@link StackedLineFilter} die gestapelten Links,
     * soweit sie im Anzeigebereich liegen, als Linien in die Zeichenliste aus.
     *
     * @param g2d             Der Graphics2D-Kontext.
     * @param getDisplayCoord Eine Funktion, die Koordinaten transformiert.
     * @param currentScale    Der aktuelle Zoom-Faktor für die Label-Sichtbarkeit.
     * @param queryEnvelope   Der Anzeigebereich in nativen Koordinaten für die Abfrage des Spatial Index.
     * @param transitManager  Das Manager-Objekt, das die Daten und Stil-Regeln für diesen Layer enthält.
     * @param out             Die Zeichenliste, in die die Linien geschrieben werden.
     */
    private void drawTransitLinesToGraphics(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, double currentScale, Envelope queryEnvelope, TransitManager transitManager, LayerDrawList out) {
        Quadtree routeIndex = transitManager.getRouteSpatialIndex();
        if (routeIndex == null || queryEnvelope == null) return;

        @SuppressWarnings("unchecked")
        List<Id<PtRoute>> visibleRouteIds = routeIndex.query(queryEnvelope);
        if (visibleRouteIds.isEmpty()) return;

        // Verwende das Modell für Daten und den Stil-Manager für die Regeln
        final SelectionModel selectionModel = panel.getSelectionModel();
        final StylerTransitLine transitLineStyler = transitManager.getLineStyler();
        // The manager's own network is preferred, and the panel network is only used when the
        // manager has none.
        final Network network = transitManager.getNetwork() != null ? transitManager.getNetwork() : panel.getNetwork();

        final double linkOffset = panel.linkOffsetFor(transitManager);
        final float baseWidth = (float) transitManager.getLineWidth();
        // The negated test also catches NaN, not just zero or negative widths. The width factor
        // below divides by baseWidth, so such a list is marked as not replayable.
        if (!(baseWidth > 0.0f)) out.markCannotReplay();

        final double qMinX = queryEnvelope.getMinX();
        final double qMaxX = queryEnvelope.getMaxX();
        final double qMinY = queryEnvelope.getMinY();
        final double qMaxY = queryEnvelope.getMaxY();

        // Korrekter Zugriff auf den Auswahl-Zustand über das Modell
        final boolean hasSelection = !selectionModel.getSelectedTransitRoutes().isEmpty() || !selectionModel.getSelectedTransitLines().isEmpty();
        final Set<PtRoute> selectedRoutes = selectionModel.getSelectedTransitRoutes();
        final Set<PtLine> selectedLines = selectionModel.getSelectedTransitLines();

        final StackedLineFilter stacked = new StackedLineFilter();

        // 1) Zeichne Linien
        for (Id<PtRoute> routeId : visibleRouteIds) {
            // A checkpoint per route lets a long render be interrupted between routes.
            interruption.checkpoint();
            PtLine transitLine = transitManager.findParentLine(routeId);
            if (transitLine == null) continue;
            PtRoute transitRoute = transitLine.getRoutes().get(routeId);
            if (transitRoute == null) continue;
            NetworkRoute networkRoute = transitRoute.getNetworkRoute();
            if (networkRoute == null) continue;

            // Routen-Sichtbarkeit per Regel abfragen
            StyleRule rule = transitLineStyler.getRule(transitRoute, panel);
            // Only an explicit FALSE hides a route. A null visibility counts as visible.
            if (Boolean.FALSE.equals(rule.getVisible())) continue;

            // Editier-Batch anzeigen
            boolean isBeingEdited = false;
            if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
                List<PtRoute> batch = panel.getInteractionHandler().getActiveRouteBatch();
                if (batch != null && batch.contains(transitRoute)) isBeingEdited = true;
            }

            // farbe und breite ermitteln
            Color colorToUse;
            float finalWidth;
            // Edit highlighting takes precedence over selection highlighting and over the styling
            // rule.
            if (isBeingEdited) {
                colorToUse = new Color(100, 200, 255);
                finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel) * 2.2f;
            } else if (hasSelection) {
                if (selectedRoutes.contains(transitRoute)) {
                    colorToUse = Color.ORANGE;
                    finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel) * 1.8f;
                } else if (selectedLines.contains(transitLine) && selectedRoutes.isEmpty()) {
                    colorToUse = Color.ORANGE.brighter();
                    finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel) * 1.4f;
                } else {
                    colorToUse = transitLineStyler.getColor(transitRoute, transitManager.getTransitSchedule(), panel);
                    finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel);
                }
            } else {
                colorToUse = transitLineStyler.getColor(transitRoute, transitManager.getTransitSchedule(), panel);
                finalWidth = transitLineStyler.getWidth(transitRoute, transitManager.getTransitSchedule(), baseWidth, panel);
            }

            // Routes whose styled width is zero or negative are neither stacked nor labelled.
            if (finalWidth <= 0) continue;

            // kandidaten fuer stacking merken
            float widthFactor = finalWidth / baseWidth;
            Id<Link> lastLinkId = null;
            Id<Link> startLinkId = networkRoute.getStartLinkId();
            if (startLinkId != null) {
                lastLinkId = startLinkId;
                stacked.add(startLinkId, colorToUse, widthFactor);
            }
            if (networkRoute.getLinkIds() != null) {
                for (Id<Link> linkId : networkRoute.getLinkIds()) {
                    stacked.add(linkId, colorToUse, widthFactor);
                    lastLinkId = linkId;
                }
            }
            Id<Link> endLinkId = networkRoute.getEndLinkId();
            // The end link is added only when it differs from the last link added. A route whose
            // link list already ends on the end link therefore does not stack that link twice.
            if (endLinkId != null && (lastLinkId == null || !lastLinkId.equals(endLinkId))) {
                stacked.add(endLinkId, colorToUse, widthFactor);
            }

            // labels zeichnen
            double screenPixelWidth = finalWidth * currentScale;
            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                // Labels go into pendingLabels rather than into the draw list. A list holding a
                // route that shows labels can therefore not be replayed on its own.
                out.markCannotReplay();
            }
            // Segment labels are only prepared when the route's width exceeds 1.5 screen pixels.
            // Thinner lines draw without labels, even if the rule enables them.
            if (Boolean.TRUE.equals(rule.getShowLabel()) && screenPixelWidth > 1.5) {
                List<PtRouteStop> stops = transitRoute.getPtRouteStops();
                if (stops != null && stops.size() > 1) {
                    for (int i = 0; i < stops.size() - 1; i++) {
                        PtStopFacility stopA = stops.get(i).getPtStopFacility();
                        PtStopFacility stopB = stops.get(i + 1).getPtStopFacility();
                        MStudioCoord nA = stopA.getCoord();
                        MStudioCoord nB = stopB.getCoord();
                        double lMinX = Math.min(nA.getX(), nB.getX());
                        double lMaxX = Math.max(nA.getX(), nB.getX());
                        double lMinY = Math.min(nA.getY(), nB.getY());
                        double lMaxY = Math.max(nA.getY(), nB.getY());
                        // This skips stop pairs whose bounding box lies fully outside the query
                        // envelope, before any display transform is done. Quadtree hits are only
                        // candidates, so each segment needs this test.
                        if (lMaxX < qMinX || lMinX > qMaxX || lMaxY < qMinY || lMinY > qMaxY) continue;
                        MStudioCoord cA = getDisplayCoord.apply(nA);
                        MStudioCoord cB = getDisplayCoord.apply(nB);
                        double dx = cB.getX() - cA.getX();
                        double dy = cB.getY() - cA.getY();
                        Point2D.Double center = new Point2D.Double(cA.getX() + dx * 0.5, cA.getY() + dy * 0.5);
                        double angle = Math.atan2(dy, dx);
                        drawLabel(g2d, rule, transitRoute, center, angle, finalWidth * 10.0f);
                    }
                }
            }
        }

        // 2) Zeichne Stacking (fuehrt die Instruktionen in die Out-Liste aus)
        stacked.emit(interruption::checkpoint, (linkId, color, widthFactor) -> {
            Link link = network.getLinks().get(linkId);
            if (link == null) return;
            MStudioCoord fromNative = link.getFromNode().getCoord();
            MStudioCoord toNative = link.getToNode().getCoord();
            double minX = Math.min(fromNative.getX(), toNative.getX());
            double maxX = Math.max(fromNative.getX(), toNative.getX());
            double minY = Math.min(fromNative.getY(), toNative.getY());
            double maxY = Math.max(fromNative.getY(), toNative.getY());
            // This applies the same envelope test per link. A visible route can still contain many
            // links outside the current view.
            if (maxX < qMinX || minX > qMaxX || maxY < qMinY || minY > qMaxY) return;
            MStudioCoord fromDisp = getDisplayCoord.apply(fromNative);
            MStudioCoord toDisp = getDisplayCoord.apply(toNative);
            double x1 = fromDisp.getX();
            double y1 = fromDisp.getY();
            double x2 = toDisp.getX();
            double y2 = toDisp.getY();
            // The link is shifted along its left normal (-dy, dx) by 1.3 times the layer offset.
            // For example, a link running along +x with offset 1 moves by +1.3 in y.
            if (Math.abs(linkOffset) > 1e-9) {
                double dx1 = x2 - x1;
                double dy1 = y2 - y1;
                double length = Math.sqrt(dx1 * dx1 + dy1 * dy1);
                // Zero-length links keep their position, because normalising would divide by zero.
                if (length > 1e-9) {
                    double effectiveOffset = linkOffset * 1.3;
                    double offX = (-dy1 / length) * effectiveOffset;
                    double offY = (dx1 / length) * effectiveOffset;
                    x1 += offX;
                    y1 += offY;
                    x2 += offX;
                    y2 += offY;
                }
            }
            out.line(x1, y1, x2, y2, color, widthFactor);
        });
    }


    // Interner Helfer zum Zeichnen der Labels
    /**
     * Bereitet das Zeichnen eines intelligenten Labels vor.
     * <p>
     * Diese Methode berechnet dabei alle Geometrien und Transformationen (z.B. Position,
     * Rotation, Bounds für die Kollisionserkennung). Anstatt das Label sofort auf dem
     * Graphics-Objekt zu zeichnen, wird der komplette Zeichenvorgang inklusive der
     * notwendigen Transformationen in einem `Runnable` gekapselt.
     * <p>
     * Dieses Runnable wird zusammen mit seinen Metadaten (Priorität, Bounds) in einer
     * Liste gespeichert. Dadurch kann das Hauptpainting später alle Labels priorisieren
     * und kollisionsfrei in der korrekten Reihenfolge rendern.
     *
     * @param g         Der zu verwendende Graphics-Kontext zur Messung.
     * @param rule      Die anzuwendende Stil-Regel zur Definition von Aussehen und Verdrängung.
     * @param element   Das zu zeichnende PT-Element, dessen Attribut als Label dient.
     * @param centerWorld Die Position für das abschnitt-zentrierte Label, die beim Zeichnen verwendet wird.
     * @param angleRad  Die Rotation für das Zeichnen
     * @param sizeWorld Basisgröße für den vertikalen Versatz des Labels
     */
    private void drawLabel(Graphics2D g, StyleRule rule, Object element, Point2D.Double centerWorld, double angleRad, float sizeWorld) {

        if (Boolean.FALSE.equals(rule.getShowLabel())) return;

        final Object labelValueObj = rule.getAttribute(element, rule.getLabelAttributeName(), panel);
        if (labelValueObj == null) return;

        String rawStr = labelValueObj.toString();
        if (rawStr.isEmpty()) return;

        String tempLabelText;
        double numericVal = 0.0;

        try {
            numericVal = Double.parseDouble(rawStr);
            double scaledVal = numericVal * rule.getLabelScaleFactor();

            Integer decimals = rule.getLabelDecimals();

            if (decimals != null && decimals >= 0) {
                // Locale.US forces a dot as decimal separator. For example, decimals 2 builds the
                // pattern "%.2f", so 3.14159 becomes "3.14".
                tempLabelText = String.format(Locale.US, "%." + decimals + "f", scaledVal);
            } else {
                tempLabelText = StyleRuleGenerator.formatNumber(scaledVal);
            }
        } catch (NumberFormatException e) {
            tempLabelText = rawStr;
        }

        final String labelText = tempLabelText;

        // Labels are prioritised by absolute numeric value. Non-numeric labels keep 0.0 and so
        // rank lowest.
        final double priorityValue = Math.abs(numericVal);

        // The font size is converted from screen pixels to world units. For example, label size 12
        // at scale 4 gives 3. The next check drops labels that would be under one pixel.
        final float fontSizeWorld = (float) (rule.getLabelSize() / panel.getViewState().getScale());
        if (fontSizeWorld * panel.getViewState().getScale() < 1.0) return;

        final Font originalFont = g.getFont();
        final Font scaledFont = originalFont.deriveFont(fontSizeWorld);
        g.setFont(scaledFont);
        // Metrics are taken with the scaled font and the original font is restored at once, so
        // measuring leaves g unchanged.
        FontMetrics fm = g.getFontMetrics();
        g.setFont(originalFont);

        final float textWidthWorld = fm.stringWidth(labelText);
        final float textHeightWorld = fm.getHeight();
        final float textX_world = -textWidthWorld / 2;
        // This places the baseline so the text is vertically centred on the local origin. For
        // example, ascent 10 and descent 2 give (10 - 2) / 2 - 10 = -6.
        final float textY_world_baseline = (fm.getAscent() - fm.getDescent()) / 2f - fm.getAscent();
        final float paddingWorld = fontSizeWorld * 0.2f;
        final Rectangle2D.Double localBounds = new Rectangle2D.Double(
                textX_world - paddingWorld,
                -textY_world_baseline - fm.getAscent() - paddingWorld,
                textWidthWorld + paddingWorld * 2,
                textHeightWorld + paddingWorld * 2);

        final AffineTransform testTx = new AffineTransform(g.getTransform());
        testTx.translate(centerWorld.getX(), centerWorld.getY());
        testTx.rotate(angleRad);

        final double offsetDistanceWorld = sizeWorld * rule.getLabelVerticalOffset();
        testTx.translate(0, -offsetDistanceWorld);

        // The y axis is mirrored here exactly as in drawAction. The bounds used for collision
        // tests and the drawn text only coincide while both sequences of translate, rotate,
        // translate and scale stay identical.
        testTx.scale(1, -1);

        final Shape screenShape = testTx.createTransformedShape(localBounds);
        final Rectangle2D screenBounds = screenShape.getBounds2D();
        // The transform at preparation time is captured, so the label is drawn later in the same
        // frame it was measured in, whatever transform g has by then.
        final AffineTransform capturedTransform = g.getTransform();

        Runnable drawAction = () -> {
            AffineTransform oldTx = g.getTransform();
            Font oldFont = g.getFont();

            g.setTransform(capturedTransform);
            g.setFont(scaledFont);
            g.translate(centerWorld.getX(), centerWorld.getY());
            g.rotate(angleRad);
            g.translate(0, -offsetDistanceWorld);
            if (rule.getLabelBackgroundColor() != null) {
                g.setColor(rule.getLabelBackgroundColor());
                g.scale(1,-1);
                g.fill(localBounds);
                g.scale(1,-1);
            }
            g.setColor(rule.getLabelColor());
            g.scale(1, -1);
            g.drawString(labelText, textX_world, -textY_world_baseline);

            // Transform und Font wiederherstellen
            g.setTransform(oldTx);
            g.setFont(oldFont);
        };

        pendingLabels.add(new PendingLabel(priorityValue, screenBounds, drawAction));
    }

    /**
     * Berechnet die Bounding Box einer PT-Route in nativen Netzwerkkoordinaten
     * anhand des Netzwerks des Panels.
     *
     * @param route Die zu analysierende Route.
     * @return Ein {@link Rectangle2D} Objekt mit den nativen Koordinaten, oder {@code null}.
     */
    public Rectangle2D getRouteNativeBounds(PtRoute route) {
        return getRouteNativeBounds(route, panel.getNetwork());
    }

    /**
     * Berechnet die Bounding Box einer PT-Route in nativen Netzwerkkoordinaten.
     *
     * @param route Die zu analysierende Route.
     * @param network Das Netzwerk, das die Link-Geometrien enthält.
     * @return Ein {@link Rectangle2D} Objekt mit den nativen Koordinaten, oder {@code null}.
     */
    public Rectangle2D getRouteNativeBounds(PtRoute route, Network network) {
        if (route == null || network == null) {
            return null;
        }

        NetworkRoute networkRoute = route.getNetworkRoute();
        if (networkRoute == null) {
            return null;
        }

        // Sammelt alle Link-IDs der Route
        List<Id<Link>> routeLinkIds = new ArrayList<>();
        if (networkRoute.getStartLinkId() != null) {
            routeLinkIds.add(networkRoute.getStartLinkId());
        }
        if (networkRoute.getLinkIds() != null) {
            routeLinkIds.addAll(networkRoute.getLinkIds());
        }
        // The end link is skipped when it equals the last collected link, matching how
        // drawTransitLinesToGraphics collects a route's links.
        if (networkRoute.getEndLinkId() != null && (routeLinkIds.isEmpty() || !routeLinkIds.get(routeLinkIds.size() - 1).equals(networkRoute.getEndLinkId()))) {
            routeLinkIds.add(networkRoute.getEndLinkId());
        }

        if (routeLinkIds.isEmpty()) {
            return null;
        }

        Rectangle2D.Double nativeBounds = null;
        for (Id<Link> linkId : routeLinkIds) {
            Link link = network.getLinks().get(linkId);
            if (link == null) continue;

            MStudioCoord fromNative = link.getFromNode().getCoord();
            MStudioCoord toNative = link.getToNode().getCoord();

            // The rectangle starts at the first found link's from-node with zero size.
            // Rectangle2D.add then grows it. If no link id resolves in the network, null is
            // returned.
            if (nativeBounds == null) {
                nativeBounds = new Rectangle2D.Double(fromNative.getX(), fromNative.getY(), 0, 0);
            }
            nativeBounds.add(fromNative.getX(), fromNative.getY());
            nativeBounds.add(toNative.getX(), toNative.getY());
        }

        return nativeBounds;
    }

    /**
     * Berechnet die aktuelle Anzeigegrenze im nativen Koordinatensystem.
     * Bei aktivem OSM-Hintergrund werden die Ecken bei Bedarf aus dem OSM-System zurücktransformiert.
     * @return Envelope in nativen Koordinaten oder null, falls nichts berechnet werden kann.
     */
    private Envelope getQueryEnvelopeInNativeCRS() {
        ViewState viewState = panel.getViewState();
        // 4 Screen-Ecken → World
        Point2D[] screenCorners = {
                new Point2D.Double(0, 0),
                new Point2D.Double(panel.getWidth(), 0),
                new Point2D.Double(panel.getWidth(), panel.getHeight()),
                new Point2D.Double(0, panel.getHeight())
        };

        boolean isOsmEnabled = panel.getDrawOsmBackground();
        // Corners are transformed back from OSM coordinates only when the OSM background is shown
        // and the transformer reports that a transform is needed.
        boolean transformNeeded = isOsmEnabled && panel.getCoordinateTransformer().isTransformNeeded();
        CoordinateTransformer transformer = panel.getCoordinateTransformer();

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        for (Point2D pScreen : screenCorners) {
            Point2D pWorld = viewState.screenToWorld(pScreen);
            MStudioCoord cNative;
            if (transformNeeded) {
                cNative = transformer.transformOsmToMatsim(new MStudioCoord(pWorld.getX(), pWorld.getY()));
            } else {
                cNative = new MStudioCoord(pWorld.getX(), pWorld.getY());
            }
            if (cNative == null) continue;
            if (cNative.getX() < minX) minX = cNative.getX();
            if (cNative.getX() > maxX) maxX = cNative.getX();
            if (cNative.getY() < minY) minY = cNative.getY();
            if (cNative.getY() > maxY) maxY = cNative.getY();
        }

        // If every corner failed to transform, minX is still untouched and no envelope can be
        // built.
        if (minX == Double.MAX_VALUE) return null;

        return new Envelope(minX, maxX, minY, maxY);
    }

    /**
     * Zeichnet ausgewählte Links hervorgehoben mit Richtungspfeil direkt auf der Karte.
     */
    private void drawSelectedLinksHighlight(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord, NetworkLayer networkLayer) {
        final Set<Link> selectedLinks = panel.getSelectionModel().getSelectedLinks();
        if (selectedLinks.isEmpty()) return;
        if (networkLayer == null || networkLayer.getNetwork() == null) return;

        final ViewState viewState = panel.getViewState();

        final float highlightBase = (float) networkLayer.getLinkStrokeWidth();
        // The stroke is 2.5 times the layer's link width in pixels, converted to world units by
        // dividing by the view scale.
        final float selectedLinkWorldStroke = (highlightBase * 2.5f) / (float) viewState.getScale();

        final double arrowSizeDisplay = selectedLinkWorldStroke * 2.5;

        g2d.setColor(Color.ORANGE);
        g2d.setStroke(new BasicStroke(selectedLinkWorldStroke));

        final Network layerNetwork = networkLayer.getNetwork();
        final double layerLinkOffset = networkLayer.getLinkOffset();

        for (Link link : selectedLinks) {
            // The identity comparison skips selected links that do not belong to this layer's
            // network, even when the id matches.
            if (layerNetwork.getLinks().get(link.getId()) != link) continue;

            final MStudioCoord fromDisplay = getDisplayCoord.apply(link.getFromNode().getCoord());
            final MStudioCoord toDisplay = getDisplayCoord.apply(link.getToNode().getCoord());

            final double dx = toDisplay.getX() - fromDisplay.getX();
            final double dy = toDisplay.getY() - fromDisplay.getY();
            final double length = Math.sqrt(dx * dx + dy * dy);
            double offX = 0, offY = 0;

            if (length > 1e-6 && layerLinkOffset != 0) {
                offX = (-dy / length) * layerLinkOffset;
                offY = (dx / length) * layerLinkOffset;
            }

            Point2D.Double p1_off = new Point2D.Double(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
            Point2D.Double p2_off = new Point2D.Double(toDisplay.getX() + offX, toDisplay.getY() + offY);

            // Arrowheads are only drawn on links longer than 1.5 arrow sizes. Shorter links get a
            // plain line.
            if (length > arrowSizeDisplay * 1.5) {
                // The line stops at the arrowhead base, which lies size times cos 30 degrees
                // behind the tip. For example, arrow size 10 gives 8.66.
                double shortenLength = arrowSizeDisplay * Math.cos(Math.PI / 6);
                Point2D.Double p2_shortened = new Point2D.Double(
                        p2_off.getX() - shortenLength * (dx / length),
                        p2_off.getY() - shortenLength * (dy / length)
                );
                g2d.draw(new Line2D.Double(p1_off, p2_shortened));

                double angle = Math.atan2(dy, dx);
                GeneralPath arrowhead = new GeneralPath();
                arrowhead.moveTo(p2_off.getX(), p2_off.getY());
                arrowhead.lineTo(p2_off.getX() - arrowSizeDisplay * Math.cos(angle - Math.PI / 6), p2_off.getY() - arrowSizeDisplay * Math.sin(angle - Math.PI / 6));
                arrowhead.lineTo(p2_off.getX() - arrowSizeDisplay * Math.cos(angle + Math.PI / 6), p2_off.getY() - arrowSizeDisplay * Math.sin(angle + Math.PI / 6));
                arrowhead.closePath();
                g2d.fill(arrowhead);
            } else {
                g2d.draw(new Line2D.Double(p1_off, p2_off));
            }
        }
    }

    /**
     * Setzt den Zeichenmodus für Links und verwirft bei einer Änderung den Link-Cache.
     */
    public void setDynamicLinkMode(boolean dynamicLinkMode) {
        // The link cache is discarded only on an actual change of mode, so repeated calls with the
        // same value keep it.
        if (this.dynamicLinkMode != dynamicLinkMode) {
            this.dynamicLinkMode = dynamicLinkMode;
            invalidateLinkCache();
        }
    }

    long lastLinkBinFor(NetworkLayer networkLayer) {
        return linkCacheFor(networkLayer.getLayerId()).lastProcessedTimeBin;
    }

    int lastLinkChangeStepFor(NetworkLayer networkLayer) {
        return linkCacheFor(networkLayer.getLayerId()).lastProcessedChangeStep;
    }
}
