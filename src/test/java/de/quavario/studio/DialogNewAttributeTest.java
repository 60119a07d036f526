package de.quavario.studio;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/** Add/Edit Attribute: the value typed for an attribute, checked against its type. */
public class DialogNewAttributeTest {

	/** A new value for an existing long attribute beyond the int range stays a long. */
	@Test
	public void existingLongAttributeTakesALongValue() {
		DialogNewAttribute.Result result = DialogNewAttribute.validate("osm_id", DialogNewAttribute.ValueType.TEXT,
				Long.class, true, "5000000000");
		Assertions.assertEquals(5000000000L, result.value());
	}
}
