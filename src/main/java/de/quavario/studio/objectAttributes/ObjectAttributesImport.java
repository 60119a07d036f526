package de.quavario.studio.objectAttributes;

import de.quavario.simInfra.MStudioAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The content of an <b>object attributes</b> file — one block of attributes per id —
 * together with its verdict on a <em>target</em> layer:
 * <ul>
 *   <li><b>What was found in the target</b>: which of the file's ids exist there.</li>
 *   <li><b>What already exists</b>: for every attribute of the file, on how many found
 *       objects it is already set and on how many of them with a different value —
 *       the basis for the choice between “skip” and “overwrite”.</li>
 * </ul>
 *
 * <p>The data is independent of the Swing dialog and can therefore be analysed
 * without a user interface.</p>
 */
public final class ObjectAttributesImport
{

	/** What to do with attributes that already exist on the target object. */
	public enum ExistingPolicy { SKIP, OVERWRITE }

	/**
	 * Keyed by object id; the map's iteration order is the file order the reader produced, and
	 * attributeNames and Report.missingIds follow it.
	 */
	private final Map<String, MStudioAttributes> objects;

	public ObjectAttributesImport(final Map<String, MStudioAttributes> objects)
	{
		this.objects = objects;
	}

	/** How many objects the file holds in total. */
	public int size() { return this.objects.size(); }

	/**
	 * All attribute names the file carries, in order of their first occurrence.
	 */
	public List<String> attributeNames()
	{
		// LinkedHashSet drops duplicates but keeps first-seen order, so a name used by many
		// objects is listed once, where it first appeared.
		final Set<String> names = new LinkedHashSet<>();
		for (final MStudioAttributes a : this.objects.values())
			for (final Map.Entry<String, MStudioAttributes.AttributeEntry> e : a.getEntries())
				names.add(e.getKey());
		return new ArrayList<>(names);
	}

	/**
	 * How many of the file's ids exist as objects in the target. An object counts even
	 * without attributes of its own.
	 */
	public int countMatches(final ObjectAttributesTarget target)
	{
		// A one-element array, because a lambda can only capture effectively final locals.
		final int[] matched = {0};
		target.forEach((id, attrs) -> {
			// Counts per target object, so an id present in both counts once even when it carries
			// no attributes.
			if (this.objects.containsKey(id))
				matched[0]++;
		});
		return matched[0];
	}

	/**
	 * Of all candidate targets, the one whose ids match best — or {@code null}, if none
	 * does.
	 */
	public ObjectAttributesTarget bestTarget(final List<ObjectAttributesTarget> candidates)
	{
		// Starts at null with count 0, so a candidate with zero matches is never chosen; on a tie
		// the earlier candidate wins because the comparison is strict.
		ObjectAttributesTarget best = null;
		int bestCount = 0;
		for (final ObjectAttributesTarget t : candidates)
		{
			final int count = countMatches(t);
			if (count > bestCount)
			{
				best = t;
				bestCount = count;
			}
		}
		return best;
	}

	// ---- What would happen --------------------------------------------------

	/**
	 * How often one of the file's attributes is already set on objects of the target that
	 * the file describes.
	 */
	public record ExistingCount(int present, int different) {}

	/** The verdict on one target: what is found, what is missing, what already exists. */
	public record Report(
			int fileObjects,
			int matched,
			List<String> missingIds,
			Map<String, ExistingCount> existing)
	{
		/** How many of the file's ids are <em>not</em> in the target — they are ignored. */
		public int missing() { return this.missingIds.size(); }
	}

	/** What an import actually did. */
	public record Result(int objects, int written, int skipped) {}

	/** Measure the file against one target — without changing anything. */
	public Report analyse(final ObjectAttributesTarget target)
	{
		final Set<String> found = new HashSet<>();
		// Prefilled with every file attribute name so that attributes found on no target object
		// still appear with 0/0, in first-occurrence order.
		final Map<String, int[]> existing = new LinkedHashMap<>(); // [present, different]
		for (final String name : attributeNames())
			existing.put(name, new int[2]);

		target.forEach((id, current) -> {
			final MStudioAttributes incoming = this.objects.get(id);
			if (incoming == null)
				return; // this object of the target is not in the file
			// Recorded as found before the attribute loop, so an object without attributes still
			// counts as matched.
			found.add(id);
			for (final Map.Entry<String, MStudioAttributes.AttributeEntry> e : incoming.getEntries())
			{
				final Object old = current.getAttribute(e.getKey());
				// An attribute absent on the target object is neither present nor different.
				if (old == null)
					continue;
				final int[] count = existing.get(e.getKey());
				count[0]++;
				// Example: an existing Integer 5 against a file String "5" counts as the same
				// value via sameValue.
				if (!sameValue(old, e.getValue().getValue()))
					count[1]++;
			}
		});

		// Walks the file's ids in file order, so missingIds lists them in the order they were
		// read.
		final List<String> missing = new ArrayList<>();
		for (final String id : this.objects.keySet())
			if (!found.contains(id))
				missing.add(id);

		final Map<String, ExistingCount> existingCounts = new LinkedHashMap<>();
		existing.forEach((name, c) -> existingCounts.put(name, new ExistingCount(c[0], c[1])));
		return new Report(this.objects.size(), found.size(), missing, existingCounts);
	}

	/**
	 * Write the file into the target.
	 *
	 * <p>With {@link ExistingPolicy#SKIP} only values missing on the object are added;
	 * with {@link ExistingPolicy#OVERWRITE} the file's values replace the existing ones.</p>
	 */
	public Result apply(final ObjectAttributesTarget target, final ExistingPolicy policy)
	{
		// One array for all three counters; the lambda cannot assign to captured locals.
		final int[] counts = new int[3]; // applied, written, skipped
		target.forEach((id, current) -> {
			final MStudioAttributes incoming = this.objects.get(id);
			if (incoming == null)
				return;
			counts[0]++;
			for (final Map.Entry<String, MStudioAttributes.AttributeEntry> e : incoming.getEntries())
			{
				// With SKIP, any non-null existing value is kept and counted as skipped, even when
				// it equals the file's value.
				if (policy == ExistingPolicy.SKIP && current.getAttribute(e.getKey()) != null)
				{
					counts[2]++;
					continue;
				}
				// Writes the value with the file's declared class name, replacing both value and
				// class on overwrite.
				current.putAttribute(e.getKey(), e.getValue().getValue(), e.getValue().getClassName());
				counts[1]++;
			}
		});
		return new Result(counts[0], counts[1], counts[2]);
	}

	/**
	 * Equal by equals or by string form; for example Double 1.0 and String "1.0" are equal, but
	 * Integer 1 and Double 1.0 ("1" against "1.0") are not.
	 */
	private static boolean sameValue(final Object first, final Object second)
	{
		// compare via string form too — the file may hold Strings for numeric attributes
		return Objects.equals(first, second) || String.valueOf(first).equals(String.valueOf(second));
	}
}
