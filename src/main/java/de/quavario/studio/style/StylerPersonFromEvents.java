package de.quavario.studio.style;

import de.quavario.analysis.PersonMovementHandler;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates style rules for RenderablePerson objects.
 */
public class StylerPersonFromEvents implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<StyleRule> rules = new ArrayList<>();


	// Default constructor
	public StylerPersonFromEvents() {
		if (rules.isEmpty()) {
			// Rule for walk mode: green walk symbol
			StyleRule walkRule = new StyleRule();
			walkRule.setAttributeName("mode");
			walkRule.setMatchType(StyleRule.MatchType.EQUAL);
			walkRule.setMatchValue("walk");
			walkRule.setColor(new Color(34, 139, 34));  // Forest Green
			walkRule.setShape(StyleRule.ShapeType.WALK);
			walkRule.setWidth(0.8);
			rules.add(walkRule);

			// Rule for car mode: gray car symbol
			StyleRule carRule = new StyleRule();
			carRule.setAttributeName("mode");
			carRule.setMatchType(StyleRule.MatchType.EQUAL);
			carRule.setMatchValue("car");
			// An alpha of 51 out of 255 leaves the car symbol about 20% opaque.
			carRule.setColor(new Color(128, 128, 128, 51)); // 80% transparent gray (alpha 51/255)
			carRule.setShape(StyleRule.ShapeType.CAR);
			carRule.setWidth(1.0);
			rules.add(carRule);

			// Rule for bicycle mode: red bicycle symbol
			StyleRule bicycleRule = new StyleRule();
			bicycleRule.setAttributeName("mode");
			bicycleRule.setMatchType(StyleRule.MatchType.EQUAL);
			bicycleRule.setMatchValue("bicycle");
			bicycleRule.setColor(new Color(200, 0, 0)); // Red
			bicycleRule.setShape(StyleRule.ShapeType.BICYCLE);
			bicycleRule.setWidth(1.0);
			rules.add(bicycleRule);

			// Default fallback
			rules.add(createDefaultRule());
		}
	}

	public List<StyleRule> getRules() {
		return new ArrayList<>(rules);
	}

	public void setRules(List<StyleRule> rules) {
		this.rules = new ArrayList<>();
		for (StyleRule rule : rules) {
			this.rules.add(new StyleRule(rule)); // Use copy constructor
		}
	}

	/**
	 * Composes a rule for a given RenderablePerson from all matching rules.
	 *
	 * @param person The RenderablePerson to evaluate.
	 * @return The composed StyleRule, or the default rule if no rules are defined.
	 */
	public StyleRule getRuleForPerson(PersonMovementHandler.RenderablePerson person) {
		// Fallback if no rules are defined
		if (rules.isEmpty()) {
			// An empty list gets the default rule added and kept, so the next call composes
			// normally. That default has no visible value, and it is returned as it is, without
			// the visible=false fallback below.
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			return defaultRule;
		}

		// Compose a rule from all matching rules
		StyleRule composedRule = new StyleRule();
		// Initialize to null, so the first matching rule sets the value
		composedRule.setColor(null);
		composedRule.setWidth(null);
		composedRule.setShape(null);
		composedRule.setVisible(null);
		composedRule.setShowLabel(null);
		composedRule.setStrokeColor(null);

		boolean colorSet = false;
		boolean widthSet = false;
		boolean shapeSet = false;
		boolean labelSet = false;
		boolean visibilitySet = false;

		for (StyleRule rule : rules) {
			// Take the first non-null value for each property; stop once all are set.
			if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) {
				break;
			}

			// The panel is always null for persons, so rule matching must not rely on it.
			if (rule.matches(person, null)){
				// Handle visibility first: if a rule makes it invisible, stop processing further.
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;
					if (Boolean.FALSE.equals(rule.getVisible())) {
						// An invisible rule takes precedence; properties set so far remain.
						break;
					}
				}

				if (!colorSet && rule.getColor() != null) {
					composedRule.setColor(rule.getColor());
					colorSet = true;
				}
				if (!widthSet && rule.getWidth() != null) {
					composedRule.setWidth(rule.getWidth());
					widthSet = true;
				}
				if (!shapeSet && rule.getShape() != null) {
					composedRule.setShape(rule.getShape());
					shapeSet = true;
				}
				if (!labelSet && rule.getShowLabel() != null) {
					composedRule.setShowLabel(rule.getShowLabel());
					composedRule.setLabelAttributeName(rule.getLabelAttributeName());
					composedRule.setLabelColor(rule.getLabelColor());
					composedRule.setLabelBackgroundColor(rule.getLabelBackgroundColor());
					composedRule.setLabelSize(rule.getLabelSize());
					composedRule.setLabelVerticalOffset(rule.getLabelVerticalOffset());
					composedRule.setLabelScaleFactor(rule.getLabelScaleFactor());
					composedRule.setLabelDecimals(rule.getLabelDecimals());
					labelSet = true;
				}
			}
		}

		// Ensure default values if not set by any rule
		if (composedRule.getColor() == null) composedRule.setColor(new Color(0, 100, 255)); // Default color
		if (composedRule.getWidth() == null) composedRule.setWidth(1.0);          // Default width
		if (composedRule.getShape() == null) composedRule.setShape(StyleRule.ShapeType.TRIANGLE); // Default shape
		// If no matching rule sets visibility, the person is hidden. The shipped mode rules and
		// the default rule leave visible unset, so they produce hidden persons unless some rule
		// sets it.
		if (composedRule.getVisible() == null) composedRule.setVisible(false);   // Default visibility

		return composedRule;
	}

	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(new Color(0, 100, 255));
		defaultRule.setShape(StyleRule.ShapeType.TRIANGLE);
		defaultRule.setWidth(1.0);

		// Each call builds a new rule, so the instance added to the list is not shared.
		return defaultRule;
	}
}
