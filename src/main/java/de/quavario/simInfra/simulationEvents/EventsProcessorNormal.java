/*
 * Routes each simulation event to the processors registered for its concrete type. Registration
 * sorts a processor into one list for each processor interface it implements. A single object that
 * handles both link-entry and link-exit events therefore sits in two lists and receives both
 * kinds. Dispatch walks the instanceof chain in process, takes the first event type that matches,
 * and calls that list's processors in registration order. An event whose type is not in the chain
 * reaches no processor. The lists are plain ArrayLists with no synchronization, so registration
 * and dispatch share unguarded state.
 */
package de.quavario.simInfra.simulationEvents;

import java.util.ArrayList;
import java.util.List;

public class EventsProcessorNormal implements EventsProcessor {
    /**
     * Holds every registered processor in registration order, including ones that implement none
     * of the typed interfaces; duplicates are kept as added.
     */
    private final List<EventProcessor> allEventProcessors = new ArrayList<>();

    // Processors grouped by the event type they handle
    private final List<EnteredLinkEventProcessor> enteredLinkProcessors = new ArrayList<>();
    /**
     * Each typed list is allEventProcessors filtered to one interface. A processor can appear in
     * several lists and, if registered twice, appears twice in each.
     */
    private final List<LeftLinkEventProcessor> leftLinkProcessors = new ArrayList<>();
    private final List<VehicleEntersTrafficEventProcessor> vehicleEntersTrafficProcessors = new ArrayList<>();
    private final List<VehicleLeavesTrafficEventProcessor> vehicleLeavesTrafficProcessors = new ArrayList<>();
    private final List<PersonEntersVehicleEventProcessor> personEntersVehicleProcessors = new ArrayList<>();
    private final List<PersonLeavesVehicleEventProcessor> personLeavesVehicleProcessors = new ArrayList<>();
    private final List<ActStartEventProcessor> actStartProcessors = new ArrayList<>();
    private final List<ActEndEventProcessor> actEndProcessors = new ArrayList<>();
    private final List<TransitDriverStartsEventProcessor> transitDriverStartProcessors = new ArrayList<>();
    private final List<VehicleArrivesAtFacilityEventProcessor> vehicleArrivesAtFacilityProcessors = new ArrayList<>();
    private final List<VehicleDepartsAtFacilityEventProcessor> vehicleDepartsAtFacilityProcessors = new ArrayList<>();
    private final List<DepartureEventProcessor> departureProcessors = new ArrayList<>();
    private final List<SignalGroupStateChangedEventProcessor> signalGroupStateProcessors = new ArrayList<>();
    private final List<PositionEventProcessor> positionProcessors = new ArrayList<>();

    /**
     * Adds the processor to the master list and to every typed list whose interface it implements.
     * The checks are independent ifs rather than else-ifs, so a processor with several interfaces
     * is sorted into each matching list. There is no duplicate check: adding the same object twice
     * makes it receive each event twice.
     */
    @Override
    public void addProcessor(EventProcessor processor) {
        allEventProcessors.add(processor);
        // The cast after instanceof is needed because each list is typed to its interface. A
        // processor that implements none of these interfaces lands only in allEventProcessors and
        // is never called by process.
        if (processor instanceof EnteredLinkEventProcessor) enteredLinkProcessors.add((EnteredLinkEventProcessor) processor);
        if (processor instanceof LeftLinkEventProcessor) leftLinkProcessors.add((LeftLinkEventProcessor) processor);
        if (processor instanceof VehicleEntersTrafficEventProcessor) vehicleEntersTrafficProcessors.add((VehicleEntersTrafficEventProcessor) processor);
        if (processor instanceof VehicleLeavesTrafficEventProcessor) vehicleLeavesTrafficProcessors.add((VehicleLeavesTrafficEventProcessor) processor);
        if (processor instanceof PersonEntersVehicleEventProcessor) personEntersVehicleProcessors.add((PersonEntersVehicleEventProcessor) processor);
        if (processor instanceof PersonLeavesVehicleEventProcessor) personLeavesVehicleProcessors.add((PersonLeavesVehicleEventProcessor) processor);
        if (processor instanceof ActStartEventProcessor) actStartProcessors.add((ActStartEventProcessor) processor);
        if (processor instanceof ActEndEventProcessor) actEndProcessors.add((ActEndEventProcessor) processor);
        if (processor instanceof TransitDriverStartsEventProcessor) transitDriverStartProcessors.add((TransitDriverStartsEventProcessor) processor);
        if (processor instanceof VehicleArrivesAtFacilityEventProcessor) vehicleArrivesAtFacilityProcessors.add((VehicleArrivesAtFacilityEventProcessor) processor);
        if (processor instanceof VehicleDepartsAtFacilityEventProcessor) vehicleDepartsAtFacilityProcessors.add((VehicleDepartsAtFacilityEventProcessor) processor);
        if (processor instanceof DepartureEventProcessor) departureProcessors.add((DepartureEventProcessor) processor);
        if (processor instanceof SignalGroupStateChangedEventProcessor)  signalGroupStateProcessors.add((SignalGroupStateChangedEventProcessor) processor);
        if (processor instanceof PositionEventProcessor)  positionProcessors.add((PositionEventProcessor) processor);
    }

    /**
     * Removes the processor from every list without first checking which interfaces it implements;
     * on a list that does not contain it, List.remove(Object) just returns false. Only the first
     * occurrence is removed from each list, so a processor added twice needs two removals before
     * it stops receiving events.
     */
    @Override
    public void removeProcessor(EventProcessor processor) {
        allEventProcessors.remove(processor);
        // remove(Object) accepts any reference, so the EventProcessor argument can be passed to
        // lists typed to narrower interfaces without a cast.
        enteredLinkProcessors.remove(processor);
        leftLinkProcessors.remove(processor);
        vehicleEntersTrafficProcessors.remove(processor);
        vehicleLeavesTrafficProcessors.remove(processor);
        personEntersVehicleProcessors.remove(processor);
        personLeavesVehicleProcessors.remove(processor);
        actStartProcessors.remove(processor);
        actEndProcessors.remove(processor);
        transitDriverStartProcessors.remove(processor);
        vehicleArrivesAtFacilityProcessors.remove(processor);
        vehicleDepartsAtFacilityProcessors.remove(processor);
        departureProcessors.remove(processor);
        signalGroupStateProcessors.remove(processor);
        positionProcessors.remove(processor);
    }

    /**
     * Dispatches by testing the event against each event class in a fixed order and stopping at
     * the first match. If one listed event class extended another, the earlier branch would take
     * the event and the later list would never see it, so branch order matters when adding a type.
     * An event that matches no branch is dropped without error.
     */
    @Override
    public void process(Event event) {
        if (event instanceof EnteredLinkEvent) {
            EnteredLinkEvent enteredLinkEvent = (EnteredLinkEvent) event;
            // The index loop re-reads size() on each pass. A processor added during dispatch is
            // therefore also called for the current event, and no ConcurrentModificationException
            // is thrown as an iterator would throw it.
            for (int i = 0; i < enteredLinkProcessors.size(); i++) {
                enteredLinkProcessors.get(i).process(enteredLinkEvent);
            }
        } else if (event instanceof LeftLinkEvent) {
            LeftLinkEvent leftLinkEvent = (LeftLinkEvent) event;
            for (int i = 0; i < leftLinkProcessors.size(); i++) {
                leftLinkProcessors.get(i).process(leftLinkEvent);
            }
        } else if (event instanceof VehicleEntersTrafficEvent) {
            VehicleEntersTrafficEvent vehicleEntersTrafficEvent = (VehicleEntersTrafficEvent) event;
            for (int i = 0; i < vehicleEntersTrafficProcessors.size(); i++) {
                vehicleEntersTrafficProcessors.get(i).process(vehicleEntersTrafficEvent);
            }
        } else if (event instanceof VehicleLeavesTrafficEvent) {
            VehicleLeavesTrafficEvent vehicleLeavesTrafficEvent = (VehicleLeavesTrafficEvent) event;
            for (int i = 0; i < vehicleLeavesTrafficProcessors.size(); i++) {
                vehicleLeavesTrafficProcessors.get(i).process(vehicleLeavesTrafficEvent);
            }
        } else if (event instanceof PersonEntersVehicleEvent) {
            PersonEntersVehicleEvent personEntersVehicleEvent = (PersonEntersVehicleEvent) event;
            for (int i = 0; i < personEntersVehicleProcessors.size(); i++) {
                personEntersVehicleProcessors.get(i).process(personEntersVehicleEvent);
            }
        } else if (event instanceof PersonLeavesVehicleEvent) {
            PersonLeavesVehicleEvent personLeavesVehicleEvent = (PersonLeavesVehicleEvent) event;
            for (int i = 0; i < personLeavesVehicleProcessors.size(); i++) {
                personLeavesVehicleProcessors.get(i).process(personLeavesVehicleEvent);
            }
        } else if (event instanceof ActStartEvent) {
            ActStartEvent actStartEvent = (ActStartEvent) event;
            for (int i = 0; i < actStartProcessors.size(); i++) {
                actStartProcessors.get(i).process(actStartEvent);
            }
        } else if (event instanceof ActEndEvent) {
            ActEndEvent actEndEvent = (ActEndEvent) event;
            for (int i = 0; i < actEndProcessors.size(); i++) {
                actEndProcessors.get(i).process(actEndEvent);
            }
        } else if (event instanceof TransitDriverStartsEvent) {
            TransitDriverStartsEvent transitDriverStartsEvent = (TransitDriverStartsEvent) event;
            for (int i = 0; i < transitDriverStartProcessors.size(); i++) {
                transitDriverStartProcessors.get(i).process(transitDriverStartsEvent);
            }
        } else if (event instanceof VehicleArrivesAtFacilityEvent) {
            VehicleArrivesAtFacilityEvent vehicleArrivesAtFacilityEvent = (VehicleArrivesAtFacilityEvent) event;
            for (int i = 0; i < vehicleArrivesAtFacilityProcessors.size(); i++) {
                vehicleArrivesAtFacilityProcessors.get(i).process(vehicleArrivesAtFacilityEvent);
            }
        } else if (event instanceof VehicleDepartsAtFacilityEvent) {
            VehicleDepartsAtFacilityEvent vehicleDepartsAtFacilityEvent = (VehicleDepartsAtFacilityEvent) event;
            for (int i = 0; i < vehicleDepartsAtFacilityProcessors.size(); i++) {
                vehicleDepartsAtFacilityProcessors.get(i).process(vehicleDepartsAtFacilityEvent);
            }
        } else if (event instanceof DepartureEvent) {
            DepartureEvent departureEvent = (DepartureEvent) event;
            for (int i = 0; i < departureProcessors.size(); i++) {
                departureProcessors.get(i).process(departureEvent);
            }
        } else if (event instanceof SignalGroupStateChangedEvent) {
            SignalGroupStateChangedEvent signalGroupStateChangedEvent = (SignalGroupStateChangedEvent) event;
            for (int i = 0; i < signalGroupStateProcessors.size(); i++) {
                signalGroupStateProcessors.get(i).process(signalGroupStateChangedEvent);
            }
        } else if (event instanceof PositionEvent) {
            PositionEvent positionEvent = (PositionEvent) event;
            for (int i = 0; i < positionProcessors.size(); i++) {
                positionProcessors.get(i).process(positionEvent);
            }
        }
    }
}
