package de.quavario.studio;
import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerLegPlan;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Function;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPainter {

    private final QuavaRioPanel panel;

    private static final class PlanLegCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0, lastSelectionHash = 0;
        boolean forceRedraw = false;

        /** Shape stream behind {@code image} - the input for size-step rasters and replays. */
        LayerDrawList drawList = null;
        /** Stroke width the image was stamped with; {@code NaN} until stamped. */
        float lastLegWidth = Float.NaN;
        final SizeStep sizeStep = new SizeStep();
    }

    private static final class PlanActCache {
        BufferedImage image = null;
        double lastViewX = 0, lastViewY = 0, lastViewScale = 0;
        int lastWidth = 0, lastHeight = 0, lastSelectionHash = 0;
        boolean forceRedraw = false;

        /** Shape stream behind {@code image} - the input for size-step rasters and replays. */
        LayerDrawList drawList = null;
        /** Size the image was stamped with; {@code NaN} until the first stamp. */
        double lastSize = Double.NaN;
        final SizeStep sizeStep = new SizeStep();
    }

    private RenderInterruption interruption;

    private void paintPlanActivities(Graphics2D g2d,
                              Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                              PopulationManager popManager) {
        if (popManager != null && popManager.getDrawActivities()) {
            PlanActCache cache = planActCacheFor(popManager.getLayerId());
            StylerActivityPlan styler = popManager.getActivityStyler();
            double baseSize = popManager.getActivitySize();
            SelectionModel selection = panel.getSelectionModel();
            Quadtree activityIndex = popManager.getActivitySpatialIndex();
            if (popManager != null && !popManager.getPopulation().getPersons().isEmpty() && activityIndex != null) {
                ViewState viewState = panel.getViewState();
                double cx = viewState.getTranslateX();
                double cy = viewState.getTranslateY();
                double s = viewState.getScale();
                int w = panel.getWidth();
                int h = panel.getHeight();
                int currentSelectHash = selection.getSelectedPlanActivities().hashCode();
                // Device pixels per view unit (HiDPI scaling of the target graphics)
                double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
                // Ratio of the target graphics' scale to the view scale, rounded to two decimals
                // so that jitter in the transform does not count as a size change. Example: a
                // transform scale of 3.0 at a view scale of 1.5 gives 2.0. NaN (scale 0) and
                // values below 1 fall back to 1.0.
                double devScale = Math.round(currentTxScaleX / s * 100.0) / 100.0;
                if (devScale < 1.0 || Double.isNaN(devScale)) {
                    devScale = 1.0;
                }
                // The cached buffer extends this many screen pixels beyond each panel edge
                int padding = 400;
                // The view may move up to 350 screen pixels, 50 less than the padding, before the
                // shifted buffer would expose an undrawn edge. Example: at scale 2, a pan of 200
                // world units is 400 pixels and forces a rebuild.
                double paddingThreshold = padding - 50;
                double distMovedX = Math.abs((cx - cache.lastViewX) * s);
                double distMovedY = Math.abs((cy - cache.lastViewY) * s);
                double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
                // The cached shapes stay reusable only if the view is nearly the same (zoom within
                // a factor of two, no scale change reported by scaleDiffers, pan inside the
                // padding), the panel size and selection are unchanged, no redraw is forced, and
                // the draw list can still be replayed. A lastViewScale of 0 means nothing was ever
                // stamped; cache.image is then null and the check fails.
                boolean cacheValid = cache.image != null && scaleRatio > 0.5 && scaleRatio < 2.0
                        && !scaleDiffers(cache.lastViewScale, s) && distMovedX < paddingThreshold
                        && distMovedY < paddingThreshold && w == cache.lastWidth && h == cache.lastHeight
                        && currentSelectHash == cache.lastSelectionHash && !cache.forceRedraw && cache.drawList != null
                        && !cache.drawList.cannotReplay();
                // contentChanged means the shapes themselves have to be queried again. A buffer
                // whose pixel size no longer matches the panel plus padding at the current device
                // scale also counts as changed, because the recorded list only covers the old
                // area. cache.image is only dereferenced once cacheValid was true, so it is not
                // null here.
                boolean contentChanged = !cacheValid
                        || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                        || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);
                // Only the size differs: the recorded shapes can be re-rastered
                cacheValid = !contentChanged && baseSize == cache.lastSize;
                // While caches are frozen, any existing image is shown as it is, even if it is
                // stale.
                if (shouldFreezeCaches() && cache.image != null) {
                    cacheValid = true;
                }
                int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
                int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
                // When the content is unchanged, the buffer keeps its old centre so that the
                // recorded shapes, which were laid out around that centre, still line up.
                double bufferCx = contentChanged ? cx : cache.lastViewX;
                double bufferCy = contentChanged ? cy : cache.lastViewY;
                // Tries to re-raster the recorded shapes at the new size in the background. The
                // callback accepts the result only if the draw list is still the same one and the
                // cached image still has the same dimensions; otherwise a newer rebuild has
                // already replaced them. If this call returns true, the current image is shown for
                // now and no synchronous rebuild is made.
                if (!cacheValid && !contentChanged && sizeStepInBackground(cache.sizeStep, cache.drawList,
                        (float) baseSize, reqW, reqH, bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                        (shapes, unit, image) -> {
                    if (cache.drawList == shapes && cache.image != null && cache.image.getWidth() == image.getWidth()
                            && cache.image.getHeight() == image.getHeight()) {
                        cache.image = swapIn(cache.image, image);
                        cache.lastSize = baseSize;
                        return true;
                    }
                    return false;
                })) {
                    cacheValid = true;
                }
                if (!cacheValid) {
                    // The buffer is cleared to fully transparent first, because rebuildTarget may
                    // hand back the previous image for reuse. After the clear, the composite is
                    // set back to SrcOver so that overlapping shapes blend.
                    BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
                    Graphics2D cacheG2d = target.createGraphics();
                    cacheG2d.setComposite(AlphaComposite.Clear);
                    cacheG2d.fillRect(0, 0, reqW, reqH);
                    cacheG2d.setComposite(AlphaComposite.SrcOver);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                    AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
                    // A one-element array, so that the lambda can replace the list; it is read
                    // again after rebuild returns.
                    LayerDrawList[] recorded = {cache.drawList};
                    boolean completed = rebuild(cache.image, () -> {
                        cacheG2d.setTransform(bufferTx);
                        // calculate world-space padding for Quadtree based on the current visual scale.
                        double worldPadding = padding / s;
                        // The index is only queried when the content has changed. Otherwise the
                        // existing list is kept and just re-rastered at the new size.
                        Envelope screenEnv = contentChanged ? getQueryEnvelopeInNativeCRS() : null;
                        if (contentChanged) {
                            recorded[0] = new LayerDrawList();
                        }
                        LayerDrawList out = recorded[0];
                        if (screenEnv != null) {
                            Envelope queryEnvelope = new Envelope(screenEnv.getMinX() - worldPadding,
                                    screenEnv.getMaxX() + worldPadding, screenEnv.getMinY() - worldPadding,
                                    screenEnv.getMaxY() + worldPadding);
                            // The query area is the visible envelope widened by the padding in
                            // world units, so the padded margins of the buffer are filled as well.
                            List<PlanElementId> visibleActivityIds = activityIndex.query(queryEnvelope);
                            for (PlanElementId id : visibleActivityIds) {
                                // This is where an interruption can stop the rebuild between
                                // elements. An interrupted rebuild leaves completed false, and the
                                // cache fields keep their old values.
                                interruption.checkpoint();
                                Person person = (Person) popManager.getPopulation().getPersons().get(id.personId());
                                if (person != null && id.planIndex() < person.getPlans().size()) {
                                    Plan plan = (Plan) person.getPlans().get(id.planIndex());
                                    Plan activePlan = person.getSelectedPlan();
                                    // A person without a selected plan is drawn with the first
                                    // plan.
                                    if (activePlan == null && !person.getPlans().isEmpty()) {
                                        activePlan = (Plan) person.getPlans().get(0);
                                    }
                                    // Only the active plan is drawn
                                    if (plan != activePlan || id.elementIndex() >= plan.getPlanElements().size()) {
                                        continue;
                                    }
                                    PlanElement element = (PlanElement) plan.getPlanElements().get(id.elementIndex());
                                    if (element instanceof PlanActivity activity) {
                                        MStudioCoord activityDisplay = getDisplayCoord.apply(activity.getCoord());
                                        StyleRule rule = styler.getRuleForActivity(person, activity);
                                        if (Boolean.FALSE.equals(rule.getVisible())) {
                                            continue;
                                        }
                                        Double ruleWidth = rule.getWidth();
                                        float widthFactor = (float) (ruleWidth != null ? ruleWidth.doubleValue() : 1.0);
                                        // The yellow highlight disc is recorded before the
                                        // activity shape so that it lies underneath, at 1.5 times
                                        // the width.
                                        if (selection.getSelectedPlanActivities().contains(id)) {
                                            out.disc(activityDisplay.getX(), activityDisplay.getY(), Color.YELLOW,
                                                    widthFactor * 1.5F);
                                        }
                                        out.shape(activityDisplay.getX(), activityDisplay.getY(), rule.getColor(), rule,
                                                widthFactor);
                                        if (Boolean.TRUE.equals(rule.getShowLabel())) {
                                            // Labels are drawn directly, so the list can no longer be replayed alone
                                            out.markCannotReplay();
                                            float size = (float) (baseSize * widthFactor);
                                            Object elementForStyler = new DataPair<>(person, activity);
                                            drawLabel(cacheG2d, rule, elementForStyler,
                                                    new Point2D.Double(activityDisplay.getX(), activityDisplay.getY()),
                                                    0.0, size);
                                        }
                                    }
                                }
                            }
                        }
                        // The shapes are rasterized after the loop, so any labels that were drawn
                        // directly end up beneath the shapes unless flushLabels puts them on top.
                        out.raster(target, bufferTx, (float) baseSize, interruption::checkpoint, this::drawShape);
                        flushLabels();
                    });
                    cacheG2d.dispose();
                    // The cache is only updated when the rebuild completed. The view and size it
                    // records are the ones the new image was drawn for.
                    if (completed) {
                        cache.image = swapIn(cache.image, target);
                        cache.lastViewX = bufferCx;
                        cache.lastViewY = bufferCy;
                        cache.lastViewScale = s;
                        cache.lastWidth = w;
                        cache.lastHeight = h;
                        cache.lastSelectionHash = currentSelectHash;
                        cache.forceRedraw = false;
                        cache.drawList = recorded[0];
                        cache.lastSize = baseSize;
                    }
                }
                // Map the cached buffer (centred on its view centre, y flipped) back into world space
                AffineTransform imageToWorld = new AffineTransform();
                imageToWorld.translate(cache.lastViewX, cache.lastViewY);
                // The pixel scale includes devScale, so a HiDPI buffer maps back to the same world
                // extent. The negative y factor undoes the y flip that was used when the buffer
                // was drawn.
                double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
                imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
                imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
                AffineTransform originalTransform = g2d.getTransform();
                g2d.drawImage(cache.image, imageToWorld, null);
                g2d.setTransform(originalTransform);
            }
            // Activities of the current plan are drawn in orange directly each frame, outside the
            // cache, at the base size.
            List<PlanActivity> currentActs = panel.getCurrentPlanActivities();
            if (!currentActs.isEmpty()) {
                g2d.setColor(Color.ORANGE);
                for (PlanActivity act : currentActs) {
                    MStudioCoord c = getDisplayCoord.apply(act.getCoord());
                    float r = (float) baseSize / 2.0F;
                    g2d.fill(new Ellipse2D.Double(
                            c.getX() - r, c.getY() - r, 2.0F * r, 2.0F * r));
                }
            }
        }
    }

    private void paintPlanLegs(Graphics2D g2d,
                        Function<MStudioCoord, MStudioCoord> getDisplayCoord,
                        PopulationManager popManager) {
        if (popManager != null && popManager.getDrawLegs()) {
            PlanLegCache cache = planLegCacheFor(popManager.getLayerId());
            StylerLegPlan styler = popManager.getLegStyler();
            float baseWidth = (float) popManager.getLegWidth();
            SelectionModel selection = panel.getSelectionModel();
            Quadtree legIndex = popManager.getLegSpatialIndex();
            if (popManager != null && !popManager.getPopulation().getPersons().isEmpty() && legIndex != null) {
                ViewState viewState = panel.getViewState();
                double cx = viewState.getTranslateX();
                double cy = viewState.getTranslateY();
                double s = viewState.getScale();
                int w = panel.getWidth();
                int h = panel.getHeight();
                int currentSelectHash = selection.getSelectedPlanLegs().hashCode();
                // Device pixels per view unit (HiDPI scaling of the target graphics)
                double currentTxScaleX = Math.abs(g2d.getTransform().getScaleX());
                double devScale = Math.round(currentTxScaleX / s * 100.0) / 100.0;
                if (devScale < 1.0 || Double.isNaN(devScale)) {
                    devScale = 1.0;
                }
                // The cached buffer extends this many screen pixels beyond each panel edge
                int padding = 400;
                double paddingThreshold = padding - 50;
                double distMovedX = Math.abs((cx - cache.lastViewX) * s);
                double distMovedY = Math.abs((cy - cache.lastViewY) * s);
                double scaleRatio = cache.lastViewScale > 0.0 ? s / cache.lastViewScale : 1.0;
                // Same validity rules as for activities, but with the leg selection and the stroke
                // width.
                boolean cacheValid = cache.image != null && scaleRatio > 0.5 && scaleRatio < 2.0
                        && !scaleDiffers(cache.lastViewScale, s) && distMovedX < paddingThreshold
                        && distMovedY < paddingThreshold && w == cache.lastWidth && h == cache.lastHeight
                        && currentSelectHash == cache.lastSelectionHash && !cache.forceRedraw && cache.drawList != null
                        && !cache.drawList.cannotReplay();
                boolean contentChanged = !cacheValid
                        || cache.image.getWidth() != (int) Math.ceil((w + 2 * padding) * devScale)
                        || cache.image.getHeight() != (int) Math.ceil((h + 2 * padding) * devScale);
                // Only the width differs: the recorded shapes can be re-rastered
                cacheValid = !contentChanged && baseWidth == cache.lastLegWidth;
                if (shouldFreezeCaches() && cache.image != null) {
                    cacheValid = true;
                }
                int reqW = (int) Math.ceil((w + 2 * padding) * devScale);
                int reqH = (int) Math.ceil((h + 2 * padding) * devScale);
                double bufferCx = contentChanged ? cx : cache.lastViewX;
                double bufferCy = contentChanged ? cy : cache.lastViewY;
                if (!cacheValid && !contentChanged && sizeStepInBackground(cache.sizeStep, cache.drawList, baseWidth,
                        reqW, reqH, bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy),
                        (shapes, unit, image) -> {
                    if (cache.drawList == shapes && cache.image != null && cache.image.getWidth() == image.getWidth()
                            && cache.image.getHeight() == image.getHeight()) {
                        cache.image = swapIn(cache.image, image);
                        cache.lastLegWidth = baseWidth;
                        return true;
                    }
                    return false;
                })) {
                    cacheValid = true;
                }
                if (!cacheValid) {
                    BufferedImage target = rebuildTarget(cache.image, reqW, reqH);
                    Graphics2D cacheG2d = target.createGraphics();
                    cacheG2d.setComposite(AlphaComposite.Clear);
                    cacheG2d.fillRect(0, 0, reqW, reqH);
                    cacheG2d.setComposite(AlphaComposite.SrcOver);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    cacheG2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                    AffineTransform bufferTx = bufferTransform(devScale, reqW, reqH, s, bufferCx, bufferCy);
                    LayerDrawList[] recorded = {cache.drawList};
                    boolean completed = rebuild(cache.image, () -> {
                        cacheG2d.setTransform(bufferTx);
                        // calculate world-space padding for Quadtree based on the current visual scale.
                        double worldPadding = padding / s;
                        Envelope screenEnv = contentChanged ? getQueryEnvelopeInNativeCRS() : null;
                        if (contentChanged) {
                            recorded[0] = new LayerDrawList();
                        }
                        LayerDrawList out = recorded[0];
                        if (screenEnv != null) {
                            Envelope queryEnvelope = new Envelope(screenEnv.getMinX() - worldPadding,
                                    screenEnv.getMaxX() + worldPadding, screenEnv.getMinY() - worldPadding,
                                    screenEnv.getMaxY() + worldPadding);
                            List<PlanElementId> visibleLegIds = legIndex.query(queryEnvelope);
                            for (PlanElementId legId : visibleLegIds) {
                                interruption.checkpoint();
                                Person person = (Person) popManager.getPopulation().getPersons().get(legId.personId());
                                if (person != null && legId.planIndex() < person.getPlans().size()) {
                                    Plan plan = (Plan) person.getPlans().get(legId.planIndex());
                                    Plan activePlan = person.getSelectedPlan();
                                    if (activePlan == null && !person.getPlans().isEmpty()) {
                                        activePlan = (Plan) person.getPlans().get(0);
                                    }
                                    // Only the active plan is drawn
                                    if (plan != activePlan) {
                                        continue;
                                    }
                                    List<PlanElement> elements = plan.getPlanElements();
                                    int elementIndex = legId.elementIndex();
                                    // A leg is drawn as a line between its neighbouring activities
                                    if (elementIndex > 0 && elementIndex < elements.size() - 1
                                            && elements.get(elementIndex) instanceof PlanLeg) {
                                        PlanElement prevElement = elements.get(elementIndex - 1);
                                        PlanElement nextElement = elements.get(elementIndex + 1);
                                        if (prevElement instanceof PlanActivity && nextElement instanceof PlanActivity) {
                                            PlanActivity fromAct = (PlanActivity) prevElement;
                                            PlanActivity toAct = (PlanActivity) nextElement;
                                            PlanLeg currentLeg = (PlanLeg) elements.get(elementIndex);
                                            MStudioCoord fromDisplay = getDisplayCoord.apply(fromAct.getCoord());
                                            MStudioCoord toDisplay = getDisplayCoord.apply(toAct.getCoord());
                                            StyleRule rule = styler.getRuleForLeg(person, currentLeg);
                                            if (Boolean.FALSE.equals(rule.getVisible())) {
                                                continue;
                                            }
                                            Double ruleWidth = rule.getWidth();
                                            float widthFactor = (float) (ruleWidth != null ? ruleWidth.doubleValue()
                                                    : 1.0);
                                            // The selection highlight is recorded first, at three
                                            // times the width, so the normal line is drawn on top
                                            // of it.
                                            if (selection.getSelectedPlanLegs().contains(legId)) {
                                                out.line(fromDisplay.getX(), fromDisplay.getY(), toDisplay.getX(),
                                                        toDisplay.getY(), Color.YELLOW, widthFactor * 3.0F);
                                            }
                                            out.line(fromDisplay.getX(), fromDisplay.getY(), toDisplay.getX(),
                                                    toDisplay.getY(), rule.getColor(), widthFactor);
                                            if (Boolean.TRUE.equals(rule.getShowLabel())) {
                                                // Labels are drawn directly, so the list can no longer be replayed alone
                                                out.markCannotReplay();
                                                float finalWidth = baseWidth * widthFactor;
                                                // The label sits at the midpoint of the line and is
                                                // rotated along it. Its size is ten times the final
                                                // stroke width; for example, a width of 2 and a
                                                // factor of 1.5 give 30.
                                                Point2D.Double labelPos = new Point2D.Double((fromDisplay.getX()
                                                        + toDisplay.getX()) / 2.0,
                                                        (fromDisplay.getY() + toDisplay.getY()) / 2.0);
                                                double angle = Math.atan2(toDisplay.getY() - fromDisplay.getY(),
                                                        toDisplay.getX() - fromDisplay.getX());
                                                drawLabel(cacheG2d, rule, new DataPair<>(person, currentLeg), labelPos,
                                                        angle, finalWidth * 10.0F);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        out.raster(target, bufferTx, baseWidth, interruption::checkpoint, this::drawShape);
                        flushLabels();
                    });
                    cacheG2d.dispose();
                    if (completed) {
                        cache.image = swapIn(cache.image, target);
                        cache.lastViewX = bufferCx;
                        cache.lastViewY = bufferCy;
                        cache.lastViewScale = s;
                        cache.lastWidth = w;
                        cache.lastHeight = h;
                        cache.lastSelectionHash = currentSelectHash;
                        cache.forceRedraw = false;
                        cache.drawList = recorded[0];
                        cache.lastLegWidth = baseWidth;
                    }
                }
                // Map the cached buffer (centred on its view centre, y flipped) back into world space
                AffineTransform imageToWorld = new AffineTransform();
                imageToWorld.translate(cache.lastViewX, cache.lastViewY);
                double pixelToWorldScale = 1.0 / (cache.lastViewScale * devScale);
                imageToWorld.scale(pixelToWorldScale, -pixelToWorldScale);
                imageToWorld.translate(-cache.image.getWidth() / 2.0, -cache.image.getHeight() / 2.0);
                AffineTransform originalTransform = g2d.getTransform();
                g2d.drawImage(cache.image, imageToWorld, null);
                g2d.setTransform(originalTransform);
            }
            List<PlanActivity> acts = panel.getCurrentPlanActivities();
            // The current plan's path needs at least two activities. Its consecutive activities
            // are joined directly in orange at double the base width.
            if (acts.size() > 1) {
                g2d.setColor(Color.ORANGE);
                g2d.setStroke(new BasicStroke(baseWidth * 2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int i = 0; i < acts.size() - 1; i++) {
                    MStudioCoord c1 = getDisplayCoord.apply(acts.get(i).getCoord());
                    MStudioCoord c2 = getDisplayCoord.apply(acts.get(i + 1).getCoord());
                    g2d.draw(new Line2D.Double(c1.getX(), c1.getY(), c2.getX(), c2.getY()));
                }
            }
        }
    }

}
