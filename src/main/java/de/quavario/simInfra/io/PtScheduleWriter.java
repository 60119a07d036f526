/*
 * Serializes an in-memory public-transport schedule into a transitSchedule XML document by writing
 * text piece by piece. One write call walks the schedule from the top down: schedule attributes,
 * stop facilities, optional minimum transfer relations, then each line with its routes, and each
 * route's stop profile, link sequence and departures. Stop coordinates go through an optional
 * transform, which must be set before write is called to take effect. Identifier and name
 * attribute values pass through an attribute escaper, element text through a content escaper, and
 * indentation is a fixed number of tabs per nesting depth.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.PtChainedDeparture;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Writer for PtSchedule to MATSim XML format
 *
 */
public class PtScheduleWriter {
  /**
   * Only read, and only during write; the writer never changes it.
   */
  private final PtSchedule schedule;
  /**
   * When null, coordinates are written exactly as stored.
   */
  private UnaryOperator<MStudioCoord> coordinateTransform;

  /**
   * Returns this so calls can chain, e.g. new
   * PtScheduleWriter(s).setCoordinateTransform(t).write(file); a later call replaces the earlier
   * transform, and passing null turns it off.
   */
  public PtScheduleWriter setCoordinateTransform(UnaryOperator<MStudioCoord> transform) {
    this.coordinateTransform = transform;
    return this;
  }

  /**
   * Applies the transform only when both the transform and the coordinate are non-null; otherwise
   * the argument is returned unchanged.
   */
  private MStudioCoord out(MStudioCoord c) {
    return (coordinateTransform != null && c != null) ? coordinateTransform.apply(c) : c;
  }

  public PtScheduleWriter(PtSchedule schedule) {
    this.schedule = schedule;
  }

  /**
   * Write PT schedule to MATSim XML format
   *
   * @param outputFile path to output file
   */
  public void write(String outputFile) throws IOException {
    // Try-with-resources closes the writer even when a write throws, so a failure leaves whatever
    // was already written in the file.
    try (BufferedWriter writer = buildWriter(outputFile)) {
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      writer.write("<!DOCTYPE transitSchedule SYSTEM \"http://www.matsim.org/files/dtd/transitSchedule_v2.dtd\">\n");
      writer.write("<transitSchedule>\n");

      // Write schedule attributes
      if (schedule.getAttributes() != null && !schedule.getAttributes().getAsMap().isEmpty()) {
        writeAttributes(writer, schedule.getAttributes(), "\t");
      }

      // Write transit stops
      writer.write("\t<transitStops>\n");
      // Stops come out in the iteration order of the facilities map.
      for (PtStopFacility stop : schedule.getFacilities().values()) {
        writer.write("\t\t<stopFacility id=\"");
        writeXmlEscaped(writer, stop.getId().toString());

        MStudioCoord coord = out(stop.getCoord());
        writer.write("\" x=\"");
        writer.write(String.valueOf(coord.getX()));
        writer.write("\" y=\"");
        writer.write(String.valueOf(coord.getY()));
        double z = coord.getZ();
        // z is written only when it is finite and non-zero: 12.5 gives z="12.5", while 0, NaN and
        // infinities are omitted, so a zero height and a missing height look the same in the
        // output.
        if (Double.isFinite(z) && z != 0) {
          writer.write("\" z=\"");
          writer.write(String.valueOf(z));
        }
        // Closes the quote of whichever of y or z was written last; every optional attribute below
        // opens and closes its own quotes.
        writer.write("\"");

        if (stop.getLinkId() != null) {
          writer.write(" linkRefId=\"");
          writeXmlEscaped(writer, stop.getLinkId().toString());
          writer.write("\"");
        }
        if (stop.getPtStopName() != null) {
          writer.write(" name=\"");
          writeXmlEscaped(writer, stop.getPtStopName());
          writer.write("\"");
        }
        if (stop.getPtStopAreaId() != null) {
          writer.write(" stopAreaId=\"");
          writeXmlEscaped(writer, stop.getPtStopAreaId().toString());
          writer.write("\"");
        }
        // isBlocking is always written, unlike the optional attributes above.
        writer.write(" isBlocking=\"" + stop.isBlocking() + "\"");

        // The element stays self-closing unless the stop has attributes to nest.
        if (stop.hasAttributes()) {
          writer.write(">\n");
          writeAttributes(writer, stop.getAttributes(), "\t\t\t");
          writer.write("\t\t</stopFacility>\n");
        } else {
          writer.write(" />\n");
        }
      }
      writer.write("\t</transitStops>\n");

      // Minimum transfer times (transfer relation)
      if (schedule.getMinimumTransferTimes() != null && !schedule.getMinimumTransferTimes().isEmpty()) {
        writer.write("\t<minimalTransferTimes>\n");
        // The map is nested as from-stop to (to-stop to time); each inner entry becomes one
        // relation, so from A with {B: 120.0, C: 60.0} yields two relation elements.
        for (java.util.Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> fromEntry : schedule.getMinimumTransferTimes().entrySet()) {
          String fromStopId = fromEntry.getKey().toString();
          for (java.util.Map.Entry<Id<PtStopFacility>, Double> toEntry : fromEntry.getValue().entrySet()) {
            writer.write("\t\t<relation fromStop=\"");
            writeXmlEscaped(writer, fromStopId);
            writer.write("\" toStop=\"");
            writeXmlEscaped(writer, toEntry.getKey().toString());
            writer.write("\" transferTime=\"");
            // Written as a plain double such as 120.0, not through the time formatter used for
            // offsets.
            writer.write(String.valueOf(toEntry.getValue()));
            writer.write("\" />\n");
          }
        }
        writer.write("\t</minimalTransferTimes>\n");
      }

      // Write transit lines
      for (PtLine line : schedule.getPtLines().values()) {
        writer.write("\t<transitLine id=\"");
        writeXmlEscaped(writer, line.getId().toString());

        // Each branch leaves the last attribute's quote open, and the following write closes it
        // together with the start tag.
        if (line.getName() != null) {
          writer.write("\" name=\"");
          writeXmlEscaped(writer, line.getName());
        }
        writer.write("\">\n");

        // Write line attributes
        if (line.getAttributes() != null && !line.getAttributes().getAsMap().isEmpty()) {
          writeAttributes(writer, line.getAttributes(), "\t\t");
        }

        // Write transit routes
        for (PtRoute route : line.getRoutes().values()) {
          writer.write("\t\t<transitRoute id=\"");
          writeXmlEscaped(writer, route.getId().toString());
          writer.write("\">\n");

          // Write route attributes
          if (route.getAttributes() != null && !route.getAttributes().getAsMap().isEmpty()) {
            writeAttributes(writer, route.getAttributes(), "\t\t\t");
          }

          // Write transport mode
          writer.write("\t\t\t<transportMode>");
          // The transport mode element is always emitted, even when the description is skipped.
          writeXmlContent(writer, route.getTransportMode());
          writer.write("</transportMode>\n");

          // Write description
          if (route.getDescription() != null && !route.getDescription().isEmpty()) {
            writer.write("\t\t\t<description>");
            writeXmlContent(writer, route.getDescription());
            writer.write("</description>\n");
          }

          // Write route profile (stops with times)
          if (route.getPtRouteStops() != null && !route.getPtRouteStops().isEmpty()) {
            writer.write("\t\t\t<routeProfile>\n");
            for (PtRouteStop stopProfile : route.getPtRouteStops()) {
              writer.write("\t\t\t\t<stop refId=\"");
              writeXmlEscaped(writer, stopProfile.getPtStopFacility().getId().toString());
              writer.write("\"");

              // Offsets are written only when present and defined, formatted from seconds by the
              // time formatting utility.
              if (stopProfile.getArrivalTimeOffset() != null && stopProfile.getArrivalTimeOffset().isDefined()) {
                writer.write(" arrivalOffset=\"");
                writer.write(MStudioTimeFormatUtils.writeTime(stopProfile.getArrivalTimeOffset().inSeconds()));
                writer.write("\"");
              }
              if (stopProfile.getDepartureTimeOffset() != null && stopProfile.getDepartureTimeOffset().isDefined()) {
                writer.write(" departureOffset=\"");
                writer.write(MStudioTimeFormatUtils.writeTime(stopProfile.getDepartureTimeOffset().inSeconds()));
                writer.write("\"");
              }
              // awaitDeparture is always emitted, while allowBoarding and allowAlighting appear
              // only when false, leaving true as the implied default.
              writer.write(" awaitDeparture=\"");
              writer.write(String.valueOf(stopProfile.isAwaitPtDeparture()));
              writer.write("\"");
              boolean boarding = stopProfile.isAllowBoarding();
              if (!boarding) {
                writer.write(" allowBoarding=\"");
                writer.write(String.valueOf(boarding));
                writer.write("\"");
              }

              boolean alighting = stopProfile.isAllowAlighting();
              if (!alighting) {
                writer.write(" allowAlighting=\"");
                writer.write(String.valueOf(alighting));
                writer.write("\"");
              }

              // Written only when the duration is present and greater than zero.
              if (stopProfile.getMinimumStopDuration() != null && stopProfile.getMinimumStopDuration() > 0.0) {
                writer.write(" minimumStopDuration=\"");
                writer.write(MStudioTimeFormatUtils.writeTime(stopProfile.getMinimumStopDuration().doubleValue()));
                writer.write("\"");
              }

              writer.write(" />\n");
            }
            writer.write("\t\t\t</routeProfile>\n");
          }

          // Write network route
          List<Id<Link>> routeLinkIds = MStudioRouteUtils.fullLinkSequence(route.getNetworkRoute());
          if (!routeLinkIds.isEmpty()) {
            writer.write("\t\t\t<route>\n");
            for (Id<Link> linkId : routeLinkIds) {
              writeLinkRef(writer, linkId.toString());
            }
            writer.write("\t\t\t</route>\n");
          }

          // Write departures
          writer.write("\t\t\t<departures>\n");
          for (PtDeparture departure : route.getPtDepartures().values()) {
            writer.write("\t\t\t\t<departure id=\"");
            writeXmlEscaped(writer, departure.getId().toString());
            writer.write("\" departureTime=\"");
            writer.write(MStudioTimeFormatUtils.writeTime(departure.getDepartureTime()));
            if (departure.getVehicleId() != null) {
              writer.write("\" vehicleRefId=\"");
              writeXmlEscaped(writer, departure.getVehicleId().toString());
            }
            // Closes the quote of departureTime or, if present, vehicleRefId.
            writer.write("\"");
            boolean hasAttributes = departure.hasAttributes();
            boolean hasChained = departure.hasChainedDepartures();
            // A departure is self-closing only when it has neither attributes nor chained
            // departures; otherwise both kinds of child go inside one open element.
            if (!hasAttributes && !hasChained) {
              writer.write(" />\n");
            } else {
              writer.write(">\n");
              if (hasAttributes) {
                writeAttributes(writer, departure.getAttributes(), "\t\t\t\t\t");
              }
              if (hasChained) {
                // Each chained departure always names its target departure; the target line and
                // route are added only when set.
                for (PtChainedDeparture chained : departure.getChainedDepartures()) {
                  writer.write("\t\t\t\t\t<chainedDeparture toDeparture=\"");
                  writeXmlEscaped(writer, chained.getToDepartureId().toString());
                  writer.write("\"");
                  if (chained.getToTransitLineId() != null) {
                    writer.write(" toTransitLine=\"");
                    writeXmlEscaped(writer, chained.getToTransitLineId().toString());
                    writer.write("\"");
                  }
                  if (chained.getToTransitRouteId() != null) {
                    writer.write(" toTransitRoute=\"");
                    writeXmlEscaped(writer, chained.getToTransitRouteId().toString());
                    writer.write("\"");
                  }
                  writer.write(" />\n");
                }
              }
              writer.write("\t\t\t\t</departure>\n");
            }
          }
          writer.write("\t\t\t</departures>\n");

          writer.write("\t\t</transitRoute>\n");
        }

        writer.write("\t</transitLine>\n");
      }

      writer.write("</transitSchedule>\n");
    }
  }

  /**
   * Each entry is written with the runtime class name of its value, e.g. java.lang.Double, and the
   * value's toString escaped as element content; the key is escaped as an attribute value, and
   * callers check for an empty map before calling.
   */
  private void writeAttributes(BufferedWriter writer, MStudioAttributes attributes, String indent) throws IOException {
    writer.write(indent + "<attributes>\n");
    for (Map.Entry<String, Object> entry : attributes.getAsMap().entrySet()) {
      Object val = entry.getValue();
      writer.write(indent + "\t<attribute class=\"");
      writer.write(val.getClass().getName());
      writer.write("\" name=\"");
      writeXmlEscaped(writer, entry.getKey());
      writer.write("\">");
      writeXmlContent(writer, val.toString());
      writer.write("</attribute>\n");
    }
    writer.write(indent + "</attributes>\n");
  }

  /**
   * The four-tab indent matches link elements nested inside a route's route element, the only
   * place this is called.
   */
  private void writeLinkRef(Writer writer, String linkId) throws IOException {
    writer.write("\t\t\t\t<link refId=\"");
    writeXmlEscaped(writer, linkId);
    writer.write("\" />\n");
  }

  /**
   * Stream creation is delegated so the write method only deals with content.
   */
  private BufferedWriter buildWriter(String filename) throws IOException {
    return MStudioStreams.newXmlWriter(filename);
  }

  /**
   * For text placed inside a quoted attribute value.
   */
  private void writeXmlEscaped(Writer writer, String text) throws IOException {
    MStudioXmlEscape.writeAttributeValue(writer, text);
  }

  /**
   * For text placed between start and end tags, as opposed to inside attribute quotes.
   */
  private void writeXmlContent(Writer writer, String text) throws IOException {
    MStudioXmlEscape.writeContent(writer, text);
  }
}
