/*
 * Reads a train-position CSV and works out, for each recorded position, the chain of links the
 * train covers from tail to head. It then serves snapshots of all trains for rendering.
 * parseTrainStatesFile builds everything into local maps, sorts each train's rows by time, and
 * walks them in order to compute occupied links. Only then does it replace the volatile
 * trainStates reference, so getTrainPositionsAtTime and getAllTrains, which read that field once,
 * see either the old map or the new one as a whole. saveToFile writes the processed states back in
 * the column layout the parser reads.
 */
package de.quavario.studio.railsim;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class TrainStatesProcessing {

	// Internal record for parsing
	private record RawTrainState(double time, MStudioCoord head, MStudioCoord tail, Id<Link> headLink, Id<Link> tailLink) implements Comparable<RawTrainState> {
		@Override
		public int compareTo(RawTrainState o) {
			return Double.compare(this.time, o.time);
		}
	}

	// Processed state with occupied links
	public record TrainState(double time, MStudioCoord head, MStudioCoord tail, List<Id<Link>> occupiedLinks) {}

	// Renderable train for rendering
	public record RenderableTrain(Id<Vehicle> id, MStudioCoord head, MStudioCoord tail, List<Id<Link>> occupiedLinks) {}

	// Volatile reference to trainStates
	private volatile Map<Id<Vehicle>, List<TrainState>> trainStates = new TreeMap<>();
	private double maxTime = 0.0;
	private double minTime = Double.MAX_VALUE;

	public void parseTrainStatesFile(File statesFile) throws IOException {
		Map<Id<Vehicle>, List<RawTrainState>> rawTimelines = new TreeMap<>();
		double localMaxTime = 0.0;
		double localMinTime = Double.MAX_VALUE;

		InputStream is = MStudioStreams.openMaybeCompressed(statesFile);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) continue;

				// Without a limit, split drops trailing empty fields. A row with fewer than 13
				// fields throws ArrayIndexOutOfBoundsException and is skipped. Only columns 0, 1,
				// 5, 7, 8, 9, 11 and 12 are read.
				String[] parts = line.split(",");
				try {
					Id<Vehicle> vehicleId = Id.createIdForVehicle(parts[0]);
					double time = Double.parseDouble(parts[1]);
					Id<Link> headLink = Id.createIdForLink(parts[5]);
					double headX = Double.parseDouble(parts[7]);
					double headY = Double.parseDouble(parts[8]);
					Id<Link> tailLink = Id.createIdForLink(parts[9]);
					double tailX = Double.parseDouble(parts[11]);
					double tailY = Double.parseDouble(parts[12]);

					RawTrainState rawState = new RawTrainState(time, new MStudioCoord(headX, headY), new MStudioCoord(tailX, tailY), headLink, tailLink);
					rawTimelines.computeIfAbsent(vehicleId, k -> new ArrayList<>()).add(rawState);

					if (time > localMaxTime) localMaxTime = time;
					if (time < localMinTime) localMinTime = time;
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					System.err.println("Skipping malformed line in train states file: " + line);
				}
			}
		}
		// With no valid rows, the range becomes [0.0 - 0.0].
		if (localMinTime == Double.MAX_VALUE) localMinTime = 0.0;

		// Sort each timeline to ensure chronological order
		for (List<RawTrainState> states : rawTimelines.values()) {
			Collections.sort(states);
		}

		Map<Id<Vehicle>, List<TrainState>> processedTimelines = new TreeMap<>();

		for (Map.Entry<Id<Vehicle>, List<RawTrainState>> entry : rawTimelines.entrySet()) {
			Id<Vehicle> vehicleId = entry.getKey();
			List<RawTrainState> rawStates = entry.getValue();
			List<TrainState> processedStates = new ArrayList<>(rawStates.size());
			// Holds the distinct successive head links of this train, oldest first, pruned so that
			// it begins at the current tail link.
			LinkedList<Id<Link>> headLinkHistory = new LinkedList<>();

			for (RawTrainState rawState : rawStates) {
				Id<Link> currentHeadLink = rawState.headLink();
				if (headLinkHistory.isEmpty() || !headLinkHistory.getLast().equals(currentHeadLink)) {
					headLinkHistory.addLast(currentHeadLink);
				}

				// Occupied links run from the most recent occurrence of the tail link up to the
				// current head. For example, head A with tail A gives [A]; head B with tail A
				// gives [A, B]; head C with tail B gives [B, C] and drops A from the history. If
				// the tail link was never a head link, as when the first row has head B and tail
				// A, occupiedLinks stays null.
				int tailIndex = headLinkHistory.lastIndexOf(rawState.tailLink());
				List<Id<Link>> occupiedLinks = null;
				if (tailIndex != -1) {
					occupiedLinks = new ArrayList<>(headLinkHistory.subList(tailIndex, headLinkHistory.size()));
					if (tailIndex > 0) {
						// Dropping links behind the tail keeps the history limited to links that
						// can still be under the train.
						headLinkHistory.subList(0, tailIndex).clear();
					}
				}
				processedStates.add(new TrainState(rawState.time(), rawState.head(), rawState.tail(), occupiedLinks));
			}
			processedTimelines.put(vehicleId, processedStates);
		}

		// Publish the processed timelines and the time range
		this.minTime = localMinTime;
		this.maxTime = localMaxTime;
		this.trainStates = processedTimelines;

		System.out.println("Finished parsing and processing train states. Found " + trainStates.size() + " unique trains. Time range: [" + minTime + " - " + maxTime + "]");
	}

	/**
	 * Saves the processed and cleaned train states to a compressed CSV file.
	 * @param file The output file
	 */
	public void saveToFile(File file) throws IOException {
		try (PrintWriter pw = new PrintWriter(new GZIPOutputStream(new FileOutputStream(file)))) {
			// Write header
			pw.println("vehicleId,time,dummy2,dummy3,dummy4,headLink,dummy6,headX,headY,tailLink,dummy10,tailX,tailY");

			for (Map.Entry<Id<Vehicle>, List<TrainState>> entry : this.trainStates.entrySet()) {
				String vehId = entry.getKey().toString();
				for (TrainState state : entry.getValue()) {
					// We need to write out headLink and tailLink information
					String headLink = (state.occupiedLinks() != null && !state.occupiedLinks().isEmpty()) ? state.occupiedLinks().get(state.occupiedLinks().size() - 1).toString() : "unknown";
					String tailLink = (state.occupiedLinks() != null && !state.occupiedLinks().isEmpty()) ? state.occupiedLinks().get(0).toString() : "unknown";

					// Write a line in a format similar to the original but cleaned
					// Using placeholders for unknown/dummy columns
					pw.println(vehId + "," + state.time() + ",0,0,0," + headLink + ",0," + state.head().getX() + "," + state.head().getY() + "," + tailLink + ",0," + state.tail().getX() + "," + state.tail().getY());
				}
			}
			// Close here so that errors while finishing the compressed stream are also seen
			pw.close();
			// PrintWriter records write failures instead of throwing them, so checkError is how
			// they reach the caller as an IOException.
			if (pw.checkError()) {
				throw new IOException("Failed to write train states to " + file);
			}
		}
	}

	// Get renderable train positions at a given time
	public List<RenderableTrain> getTrainPositionsAtTime(double time) {
		// Reading the volatile field once keeps the whole scan on one map, even if a parse
		// publishes a new one meanwhile.
		Map<Id<Vehicle>, List<TrainState>> currentStates = this.trainStates;
		List<RenderableTrain> positions = new ArrayList<>();
		if (currentStates.isEmpty()) return positions;

		for (Map.Entry<Id<Vehicle>, List<TrainState>> entry : currentStates.entrySet()) {
			Id<Vehicle> vehicleId = entry.getKey();
			List<TrainState> states = entry.getValue();
			TrainState currentState = null;

			// The last state at or before the time wins. Trains whose first state is later are
			// left out, and the occupiedLinks passed on may be null.
			for (TrainState state : states) {
				if (state.time() <= time) {
					currentState = state;
				} else {
					break;
				}
			}

			if (currentState != null) {
				positions.add(new RenderableTrain(vehicleId, currentState.head(), currentState.tail(), currentState.occupiedLinks()));
			}
		}
		return positions;
	}

	public double getMaxTime() {
		return maxTime;
	}

	public double getMinTime() {
		return minTime;
	}

	/**
	 * Returns a list of all trains with their final state.
	 * @return A list of RenderableTrain objects.
	 */
	public List<RenderableTrain> getAllTrains() {
		List<RenderableTrain> trains = new ArrayList<>();
		Map<Id<Vehicle>, List<TrainState>> currentStates = this.trainStates;

		// With no trains, the result is Collections.emptyList(), which cannot be modified;
		// otherwise it is a fresh ArrayList.
		if (currentStates.isEmpty()) {
			return Collections.emptyList();
		}

		for (Map.Entry<Id<Vehicle>, List<TrainState>> entry : currentStates.entrySet()) {
			List<TrainState> states = entry.getValue();
			if (!states.isEmpty()) {
				// Each list is sorted by time, so the last entry is the train's latest recorded
				// state, independent of any time query.
				TrainState lastState = states.get(states.size() - 1);
				trains.add(new RenderableTrain(entry.getKey(), lastState.head(), lastState.tail(), lastState.occupiedLinks()));
			}
		}
		return trains;
	}
}
