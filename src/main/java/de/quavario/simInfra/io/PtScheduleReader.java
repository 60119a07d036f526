/*
 * Reads a MATSim transit schedule XML file into the scenario's PtSchedule, then splits each
 * route's network links into a start link, middle links and an end link. readFile checks the file
 * header for a v1 or v2 DTD reference, rewinds the stream and hands it to a SAX handler. The
 * handler tracks the open stop facility, line, route and departure in fields, so nested elements
 * attach to the innermost open one, and end tags clear those fields again. Route stops whose
 * facility is unknown are skipped and reported as DroppedRouteStops, which getDroppedRouteStops
 * returns once readFile has finished.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtChainedDeparture;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopArea;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Liest eine MATSim-transitSchedule-Datei und zählt dabei Routenhaltestellen, deren refId keine
 * <stopFacility id="..."> in der Datei hat (diese <stop> werden übersprungen).
 */
public class PtScheduleReader {
	/**
	 * Taken from the scenario container in the constructor; parsing adds facilities, lines and
	 * transfer times to this object in place.
	 */
	private final PtSchedule schedule;
	/**
	 * Holds the empty List.of() until a readFile call completes parsing; each such call replaces
	 * it.
	 */
	private List<DroppedRouteStops> droppedRouteStops = List.of();

	public PtScheduleReader(MStudioScenarioContainer tempScenario) {
		this.schedule = tempScenario.getPtSchedule();
	}

	/**
	 * Eine Route, in der mindestens eine {@code <stop refId>} ohne {@code <stopFacility>} in der Datei war.
	 */
	public record DroppedRouteStops(String lineId, String routeId, List<String> missingStopFacilityIds,
			int routeStopCount) {
	}

	/**
	 * Nach {@link #readFile(String)}: Routen mit ausgelassenen Haltestellen (leer, wenn keine).
	 */
	public List<DroppedRouteStops> getDroppedRouteStops() {
		return droppedRouteStops;
	}

	public void readFile(String filename) throws Exception {
		// Delegates with System.out::println as the status sink.
		readFile(filename, System.out::println);
	}

	public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
		try {
			// Try-with-resources closes the stream only after both the parse and the link
			// post-pass below have run.
			try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
				InputStream bufferedIs = MStudioStreams.markForSniff(is);
				String header = MStudioStreams.readHeader(bufferedIs, "a MATSim transit schedule file");

				// Only the header is inspected, so a file naming neither DTD is rejected before
				// any element is parsed or anything is added to the schedule.
				if (!header.contains("transitSchedule_v2.dtd") && !header.contains("transitSchedule_v1.dtd")) {
					throw new SAXException("The provided file is not a supported MATSim transitSchedule file. "
							+ "Only files with '<!DOCTYPE transitSchedule SYSTEM \"...transitSchedule_v1.dtd\">' "
							+ "or '...v2.dtd' are supported.");
				}

				// Rewinds to the position marked by markForSniff, so the parser receives the file
				// from its start, header included, rather than from where readHeader stopped.
				bufferedIs.reset();

				SAXParser saxParser = MStudioXmlParsers.newSaxParser();
				TransitScheduleHandler handler = new TransitScheduleHandler(schedule);
				saxParser.parse(bufferedIs, handler);
				// Immutable snapshot taken after parsing, so getDroppedRouteStops never exposes
				// the handler's mutable list.
				this.droppedRouteStops = List.copyOf(handler.droppedRouteStops);

				fixNetworkRouteIssue();
			}
		} catch (SAXException e) {
			// SAXExceptions pass through unchanged so the header rejection and XML errors keep
			// their own message; every other exception is wrapped together with the file name.
			throw e;
		} catch (Exception e) {
			throw new Exception("Error parsing transit schedule file: " + filename, e);
		}
	}

	/**
	 * Handles routes whose start and end links are both still null. It treats the link ids
	 * collected from <link> elements as one sequence and moves the first one into the start link
	 * if the first stop's facility lies on it, and the last one into the end link if the last
	 * stop's facility lies on it. For example, links [A,B,C] with stops on A and C give start A,
	 * end C and middle [B].
	 */
	private void fixNetworkRouteIssue() {
		for (PtLine line : schedule.getPtLines().values()) {
			for (PtRoute route : line.getRoutes().values()) {
				NetworkRoute networkRoute = route.getNetworkRoute();

				// Routes without stops are skipped, because the first and last stops are needed to
				// match the links.
				if (networkRoute != null && !route.getPtRouteStops().isEmpty()
						&& networkRoute.getStartLinkId() == null && networkRoute.getEndLinkId() == null) {

					List<Id<Link>> linksFromFile = new ArrayList<>(networkRoute.getLinkIds());

					// If a route has no links, there is nothing to split, so its start and end
					// links remain null.
					if (linksFromFile.isEmpty()) {
						continue;
					}

					List<PtRouteStop> routeStops = route.getPtRouteStops();
					// handleRouteStop only stores stops whose facility was found, so
					// getPtStopFacility is non-null here; the facility's link id can still be
					// null.
					Id<Link> firstStopLink = routeStops.get(0).getPtStopFacility().getLinkId();
					Id<Link> lastStopLink = routeStops.get(routeStops.size() - 1).getPtStopFacility().getLinkId();

					Id<Link> startLink = null;
					// If the first link does not match the first stop, the start link stays null
					// and that link remains among the middle links.
					if (firstStopLink != null && firstStopLink.equals(linksFromFile.get(0))) {
						startLink = linksFromFile.remove(0);
					}

					Id<Link> endLink = null;
					if (lastStopLink != null) {
						if (!linksFromFile.isEmpty()
								&& lastStopLink.equals(linksFromFile.get(linksFromFile.size() - 1))) {
							endLink = linksFromFile.remove(linksFromFile.size() - 1);
						} else if (linksFromFile.isEmpty() && lastStopLink.equals(startLink)) {
							endLink = startLink;
						}
					}

					networkRoute.setStartLink(startLink);
					networkRoute.setEndLink(endLink);
					networkRoute.setMiddleLinkIds(linksFromFile);
				}
			}
		}
	}

	/**
	 * SAX-Handler for "transitSchedule.xml".
	 */
	private static class TransitScheduleHandler extends DefaultHandler {
		/**
		 * Set by the parser before parsing starts and passed to requiredDouble for error
		 * reporting.
		 */
		private Locator locator;

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		private final PtSchedule schedule;
		private PtLine currentLine = null;
		private PtRoute currentRoute = null;
		private PtStopFacility currentStopFacility = null;
		private PtDeparture currentDeparture = null;

		/**
		 * Filled when a </transitRoute> closes with missing stops; readFile copies it once parsing
		 * ends.
		 */
		private final List<DroppedRouteStops> droppedRouteStops = new ArrayList<>();
		/**
		 * Counts every <stop> element of the open route, including skipped ones; reset in
		 * handleTransitRoute.
		 */
		private int currentRouteStopCount = 0;
		/**
		 * Stays null while no stop of the open route is missing, which is how endElement decides
		 * whether to record the route.
		 */
		private List<String> currentRouteMissingStopIds = null;

		private MStudioAttributes currentAttributes = null; // wiederverwendet für Schedule, Linie, Route,
																// PtStopFacility und PtDeparture
		private String currentAttributeName = null;
		private String currentAttributeClass = null;

		/**
		 * Cleared at every start tag, so in endElement it holds only the text that came after the
		 * most recent opening tag.
		 */
		private StringBuilder currentCharacters = new StringBuilder();
		private final MStudioParsePool pool = new MStudioParsePool(1 << 20);
		private final Map<Double, MStudioTime> timePool = new HashMap<>();
		/**
		 * Cap of 65536 distinct times; beyond it definedTime still works but stops caching.
		 */
		private static final int TIME_POOL_LIMIT = 1 << 16;

		/**
		 * Returns a shared MStudioTime for each seconds value, so repeated offsets such as 300.0
		 * reuse a single instance. Once the cache is full, new values get fresh, uncached
		 * instances.
		 */
		private MStudioTime definedTime(double seconds) {
			MStudioTime existing = timePool.get(seconds);
			if (existing != null) {
				return existing;
			}
			MStudioTime created = MStudioTime.defined(seconds);
			if (timePool.size() < TIME_POOL_LIMIT) {
				timePool.put(seconds, created);
			}
			return created;
		}

		public TransitScheduleHandler(PtSchedule schedule) {
			this.schedule = schedule;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			currentCharacters.setLength(0);

			switch (qName) {
			case "stopFacility":
				handleStopFacility(attributes);
				break;
			case "transitRoute":
				handleTransitRoute(attributes);
				break;
			// Picks the owner from the innermost open context in the order departure, stop
			// facility, route, line, and finally the schedule itself. This works because each end
			// tag resets its context field to null.
			case "attributes":
				if (currentDeparture != null) {
					this.currentAttributes = currentDeparture.getAttributes();
				} else if (currentStopFacility != null) {
					this.currentAttributes = currentStopFacility.getAttributes();
				} else if (currentRoute != null) {
					this.currentAttributes = currentRoute.getAttributes();
				} else if (currentLine != null) {
					this.currentAttributes = currentLine.getAttributes();
				} else {
					this.currentAttributes = schedule.getAttributes();
				}
				break;
			case "attribute":
				handleAttribute(attributes);
				break;
			case "relation":
				handleMinimalTransferTime(attributes);
				break;
			case "transitLine":
				handleTransitLine(attributes);
				break;
			case "stop":
				handleRouteStop(attributes);
				break;
			case "link":
				handleRouteLink(attributes);
				break;
			case "departure":
				handleDeparture(attributes);
				break;
			case "chainedDeparture":
				handleChainedDeparture(attributes);
				break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			currentCharacters.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (qName) {
			case "transportMode":
				if (currentRoute != null)
					currentRoute.setTransportMode(pool.text(currentCharacters.toString().trim()));
				break;
			case "description":
				if (currentRoute != null)
					currentRoute.setDescription(pool.text(currentCharacters.toString().trim()));
				break;
			// After compact runs, currentAttributes is set to null. As a result, <attribute>
			// elements outside an <attributes> block are ignored.
			case "attributes":
				if (currentAttributes != null) {
					currentAttributes.compact();
				}
				this.currentAttributes = null;
				break;
			case "attribute":
				// The text is converted according to the class attribute and then passed through
				// the pool before it is stored. Name and class are cleared afterwards, so a later
				// attribute cannot inherit them.
				if (currentAttributes != null && currentAttributeName != null) {
					Object value = pool.value(
							convertAttributeValue(currentCharacters.toString().trim(), currentAttributeClass));
					currentAttributes.putAttribute(currentAttributeName, value);
				}
				currentAttributeName = null;
				currentAttributeClass = null;
				break;

			case "stopFacility":
				currentStopFacility = null;
				break;

			case "transitLine":
				currentLine = null;
				break;
			case "transitRoute":
				// A record is added only if this route had at least one missing stop.
				if (currentRouteMissingStopIds != null && currentRoute != null && currentLine != null) {
					droppedRouteStops.add(new DroppedRouteStops(currentLine.getId().toString(),
							currentRoute.getId().toString(), List.copyOf(currentRouteMissingStopIds),
							currentRouteStopCount));
				}
				currentRouteMissingStopIds = null;
				currentRoute = null;
				break;
			case "departure":
				currentDeparture = null;
				break;
			}
		}

		private void handleRouteStop(Attributes attributes) {
		    try {
	            if (currentRoute == null) {
	                throw new IllegalStateException("Found <stop> outside of a <transitRoute>");
	            }

	            // Counted before the facility lookup, so skipped stops are included in
	            // routeStopCount.
	            currentRouteStopCount++;
	            Id<PtStopFacility> stopId = Id.createId(attributes.getValue("refId"), PtStopFacility.class);
	            // The lookup searches only the facilities added so far. A <stop> whose
	            // <stopFacility> appears later in the file is therefore counted as missing.
	            PtStopFacility stopFacility = schedule.getFacilities().get(stopId);

	            if (stopFacility == null) {
	            	// Haltestelle ohne stopFacility: überspringen und für den Bericht merken
	                if (currentRouteMissingStopIds == null) {
	                    currentRouteMissingStopIds = new ArrayList<>();
	                }
	                currentRouteMissingStopIds.add(stopId.toString());
	                return;
	            }

	            String arrivalOffsetStr = attributes.getValue("arrivalOffset");
	            String departureOffsetStr = attributes.getValue("departureOffset");

	            // A missing offset attribute becomes an undefined time, not zero.
	            MStudioTime arrivalOffset = (arrivalOffsetStr != null)
	                    ? definedTime(MStudioTimeFormatUtils.parseTime(arrivalOffsetStr))
	                    : MStudioTime.undefined();

	            MStudioTime departureOffset = (departureOffsetStr != null)
	                    ? definedTime(MStudioTimeFormatUtils.parseTime(departureOffsetStr))
	                    : MStudioTime.undefined();

	            PtRouteStop routeStop = new PtRouteStop(stopFacility, arrivalOffset, departureOffset);

	            String awaitDeparture = attributes.getValue("awaitDeparture");
	            if (awaitDeparture != null)
	                routeStop.setAwaitPtDeparture(Boolean.parseBoolean(awaitDeparture));

	            String minStopDuration = attributes.getValue("minimumStopDuration");
	            if (minStopDuration != null)
	                routeStop.setMinimumStopDuration(MStudioTimeFormatUtils.parseTime(minStopDuration));

	            String allowBoarding = attributes.getValue("allowBoarding");
	            if (allowBoarding != null) {
	                routeStop.setAllowBoarding(Boolean.parseBoolean(allowBoarding));
	            }

	            String allowAlighting = attributes.getValue("allowAlighting");
	            if (allowAlighting != null) {
	                routeStop.setAllowAlighting(Boolean.parseBoolean(allowAlighting));
	            }

	            currentRoute.getPtRouteStops().add(routeStop);
	        } catch (Exception e) {
	            System.err.println("CRITICAL ERROR while parsing a <stop> element. Route profiles may be incomplete.");
	            e.printStackTrace();
	            throw new IllegalStateException("Error while parsing a <stop> element", e);
	        }
	    }

		private void handleStopFacility(Attributes attributes) throws SAXException {
			Id<PtStopFacility> id = Id.createId(attributes.getValue("id"), PtStopFacility.class);

			// x and y are required and read through requiredDouble with the locator; z is
			// optional.
			MStudioCoord coord = new MStudioCoord(
					MStudioXmlAttributes.requiredDouble(attributes, "stopFacility", "x", locator),
					MStudioXmlAttributes.requiredDouble(attributes, "stopFacility", "y", locator));

			String zStr = attributes.getValue("z");
			if (zStr != null) {
				coord.setZ(Double.parseDouble(zStr));
			}

			// The new facility becomes the context for nested <attributes> until </stopFacility>.
			currentStopFacility = new PtStopFacility(id, pool.coord(coord), false);

			String linkRefId = attributes.getValue("linkRefId");
			if (linkRefId != null) {
				currentStopFacility.setLinkId(Id.createId(linkRefId, Link.class));
			}

			String name = attributes.getValue("name");
			if (name != null) {
				currentStopFacility.setPtStopName(pool.text(name));
			}

			String isBlocking = attributes.getValue("isBlocking");
			if (isBlocking != null) {
				currentStopFacility.setIsBlocking(Boolean.parseBoolean(isBlocking));
			}

			// Registered at its start tag, so <stop> elements later in the file can find it by id.
			schedule.addStopFacility(currentStopFacility);

			String stopAreaId = attributes.getValue("stopAreaId");
			if (stopAreaId != null) {
				currentStopFacility.setPtStopAreaId(Id.createId(stopAreaId, PtStopArea.class));
			}
		}

		private void handleTransitLine(Attributes attributes) {
			Id<PtLine> id = Id.createId(attributes.getValue("id"), PtLine.class);
			currentLine = new PtLine(id);

			String name = attributes.getValue("name");
			if (name != null) {
				currentLine.setName(pool.text(name));
			}

			// Registered immediately, and routes are added to it as their start tags arrive.
			schedule.addPtLine(currentLine);
		}

		private void handleTransitRoute(Attributes attributes) {
			if (currentLine == null) {
				throw new IllegalStateException("Found <transitRoute> outside <transitLine>");
			}
			Id<PtRoute> id = Id.createId(attributes.getValue("id"), PtRoute.class);
			// Each route starts with an empty NetworkRoute with null start and end links. <link>
			// elements append to it, and the post-pass in readFile later splits it.
			NetworkRoute networkRoute = new NetworkRoute();
			// Per-route report state is reset here, so missing stops are never carried over from
			// the previous route.
			currentRouteStopCount = 0;
			currentRouteMissingStopIds = null;
			currentRoute = new PtRoute(id, networkRoute);

			currentLine.addPtRoute(currentRoute);
		}

		private void handleAttribute(Attributes attributes) {
			// Name and class are recorded only inside an <attributes> block; otherwise the
			// matching end tag ignores the value.
			if (currentAttributes != null) {
				this.currentAttributeName = attributes.getValue("name");
				this.currentAttributeClass = pool.text(attributes.getValue("class"));
			}
		}

		private void handleMinimalTransferTime(Attributes attributes) throws SAXException {
			Id<PtStopFacility> fromId = Id.createId(attributes.getValue("fromStop"), PtStopFacility.class);
			Id<PtStopFacility> toId = Id.createId(attributes.getValue("toStop"), PtStopFacility.class);
			// transferTime is required, and the stop ids are stored without checking them against
			// known facilities.
			Double time = MStudioXmlAttributes.requiredDouble(attributes, "minimalTransferTime", "transferTime", locator);
			schedule.setMinimumTransferTime(fromId, toId, time);
		}

		/**
		 * Unknown classes and unparsable numbers keep the raw string; for example, "abc" with
		 * java.lang.Integer stays "abc". Boolean.parseBoolean does not throw and gives true only
		 * for "true", ignoring case.
		 */
		private Object convertAttributeValue(String value, String className) {
			if (className == null || "java.lang.String".equals(className)) {
				return value;
			}
			try {
				switch (className) {
				case "java.lang.Integer":
					return Integer.parseInt(value);
				case "java.lang.Double":
					return Double.parseDouble(value);
				case "java.lang.Boolean":
					return Boolean.parseBoolean(value);
				default:
					return value;
				}
			} catch (NumberFormatException e) {
				return value;
			}
		}

		/**
		 * Links are accepted only while a route is open, and they are appended in file order.
		 */
		private void handleRouteLink(Attributes attributes) {
			if (currentRoute != null && currentRoute.getNetworkRoute() != null) {
				Id<Link> linkId = Id.createId(attributes.getValue("refId"), Link.class);
				currentRoute.getNetworkRoute().addLink(linkId);
			} else {
				throw new IllegalStateException("Found <link> outside <route>");
			}
		}

		private void handleDeparture(Attributes attributes) {
			if (currentRoute == null) {
				throw new IllegalStateException("Found <departure> outside <transitRoute>");
			}
			Id<PtDeparture> id = Id.createId(attributes.getValue("id"), PtDeparture.class);
			// departureTime is required by parseTime; vehicleRefId is optional and stays null when
			// absent.
			double departureTime = MStudioTimeFormatUtils.parseTime(attributes.getValue("departureTime"));

			Id<Vehicle> vehicleId = null;
			String vehicleRefIdStr = attributes.getValue("vehicleRefId");
			if (vehicleRefIdStr != null) {
				vehicleId = Id.createId(vehicleRefIdStr, Vehicle.class);
			}

			PtDeparture departure = new PtDeparture(id, departureTime);
			if (vehicleId != null) {
				departure.setVehicleId(vehicleId);
			}
			departure.setVehicleId(vehicleId); // Update the departure with the vehicleId

			currentRoute.addPtDeparture(departure);
			// Stays current until </departure>, so nested <attributes> and <chainedDeparture>
			// elements attach to this departure.
			currentDeparture = departure; // Track the current departure context
		}

		/**
		 * Handler for <code>&lt;chainedDeparture&gt;</code> elements in a
		 * transitSchedule file.
		 *
		 * @param attributes The attributes of the chainedDeparture element.
		 */
		private void handleChainedDeparture(Attributes attributes) {
			if (currentDeparture == null) {
				throw new IllegalStateException("Found <chainedDeparture> outside of a <departure> context.");
			}

			// toDeparture is always read, while toTransitLine and toTransitRoute are optional and
			// passed as null when absent.
			Id<PtDeparture> toDepartureId = Id.createId(attributes.getValue("toDeparture"), PtDeparture.class);
			Id<PtLine> toTransitLineId = null;
			String toTransitLineStr = attributes.getValue("toTransitLine");
			if (toTransitLineStr != null) {
				toTransitLineId = Id.createId(toTransitLineStr, PtLine.class);
			}

			Id<PtRoute> toTransitRouteId = null;
			String toTransitRouteStr = attributes.getValue("toTransitRoute");
			if (toTransitRouteStr != null) {
				toTransitRouteId = Id.createId(toTransitRouteStr, PtRoute.class);
			}

            PtChainedDeparture chained = new PtChainedDeparture(toDepartureId, toTransitLineId,
                    toTransitRouteId);
			currentDeparture.addChainedDeparture(chained);
		}
	}
}
