package de.quavario.studio.style;

import de.quavario.analysis.ActivityAnalysisHandler;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StylerActivityEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<StyleRule> rules;

	/**
	 * Default rules match actType by substring. The DEFAULT rule is added last, so every specific
	 * rule is checked before it.
	 */
	public StylerActivityEvent() {
		super();
		rules = new ArrayList<>();
		if(rules.isEmpty()) {
			StyleRule ruleHome = new StyleRule();
			ruleHome.setAttributeName("actType");
			ruleHome.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleHome.setMatchValue("home");
			ruleHome.setColor(new Color(65, 105, 225));
			ruleHome.setShape(StyleRule.ShapeType.HOUSE);
			ruleHome.setWidth(0.8);
			rules.add(ruleHome);

			StyleRule ruleWork = new StyleRule();
			ruleWork.setAttributeName("actType");
			ruleWork.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleWork.setMatchValue("work");
			ruleWork.setColor(new Color(178, 34, 34));
			ruleWork.setShape(StyleRule.ShapeType.FACTORY);
			ruleWork.setWidth(0.8);
			rules.add(ruleWork);

			StyleRule ruleEduc = new StyleRule();
			ruleEduc.setAttributeName("actType");
			ruleEduc.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleEduc.setMatchValue("educ");
			ruleEduc.setColor(new Color(255, 140, 0));
			ruleEduc.setShape(StyleRule.ShapeType.OFFICE);
			ruleEduc.setWidth(0.8);
			rules.add(ruleEduc);

			StyleRule ruleShop = new StyleRule();
			ruleShop.setAttributeName("actType");
			ruleShop.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleShop.setMatchValue("shop");
			ruleShop.setColor(Color.MAGENTA);
			ruleShop.setShape(StyleRule.ShapeType.STAR);
			ruleShop.setWidth(0.8);
			rules.add(ruleShop);

			StyleRule ruleLeisure = new StyleRule();
			ruleLeisure.setAttributeName("actType");
			ruleLeisure.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleLeisure.setMatchValue("leisure");
			ruleLeisure.setColor(new Color(34, 139, 34));

			ruleLeisure.setShape(StyleRule.ShapeType.SYMMETRIC_TRIANGLE);
			ruleLeisure.setWidth(0.8);
			rules.add(ruleLeisure);

			StyleRule ruleBiz = new StyleRule();
			ruleBiz.setAttributeName("actType");
			ruleBiz.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleBiz.setMatchValue("business");
			ruleBiz.setColor(Color.CYAN.darker());
			ruleBiz.setShape(StyleRule.ShapeType.OFFICE);
			ruleBiz.setWidth(0.8);
			rules.add(ruleBiz);

			StyleRule ruleFreight = new StyleRule();
			ruleFreight.setAttributeName("actType");
			ruleFreight.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleFreight.setMatchValue("freight");
			ruleFreight.setColor(Color.DARK_GRAY);
			ruleFreight.setShape(StyleRule.ShapeType.SQUARE);
			ruleFreight.setWidth(0.8);
			rules.add(ruleFreight);

			StyleRule ruleInteraction = new StyleRule();
			ruleInteraction.setAttributeName("actType");
			ruleInteraction.setMatchType(StyleRule.MatchType.CONTAINS);
			ruleInteraction.setMatchValue("interaction");
			// Fully transparent (alpha 0), so interaction activities draw no fill.
			ruleInteraction.setColor(new Color(0, 0, 0, 0));
			ruleInteraction.setShape(StyleRule.ShapeType.SQUARE);
			ruleInteraction.setWidth(0.1);
			rules.add(ruleInteraction);

			rules.add(createDefaultRule());
		}
	}

	public List<StyleRule> getRules() {
		// Returns a shallow copy of the list; the rule objects themselves are shared with the
		// caller.
		return new ArrayList<>(rules);
	}

	public void setRules(List<StyleRule> rules) {
		this.rules = new ArrayList<>();
		for (StyleRule rule : rules) {
			// Each rule is copied, so the caller's rule objects cannot change this styler later.
			this.rules.add(new StyleRule(rule));
		}
	}

	/**
	 * Builds one rule per activity. Each attribute takes its value from the first matching rule
	 * that sets it, so rule order decides priority.
	 */
	public StyleRule getRuleForActivity(ActivityAnalysisHandler.PersonActivityInfo activity) {
		if (rules.isEmpty()) {
			StyleRule defaultRule = createDefaultRule();
			rules.add(defaultRule);
			return defaultRule;
		}

		// also default rule - but one that is null in terms of attributes, so we can
		// detect which ones are set during the loop
		StyleRule composedRule = createDefaultRule();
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
			if (colorSet && widthSet && shapeSet && labelSet && visibilitySet) {
				// all atributes are already set - we're done
				break;
			}
			if (rule.matches(activity, null)) {
				if (!visibilitySet && rule.getVisible() != null) {
					composedRule.setVisible(rule.getVisible());
					visibilitySet = true;

					// An invisible match ends the loop. Attributes no rule has set yet then fall
					// back to the defaults below.
					if (Boolean.FALSE.equals(rule.getVisible())) {
						// this is a filter that does not want the activity - we don't need to check further
						// fields because the label will not be shown anyway!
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
					// NOTE: the label settings are set together as a fixed block
					// in other words, they are still individual attributes, but the core attribute "showlabel"
					// is our logical guard that they are all set together.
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

		// for attributes that have not been touched by our loop, set sane defaults now
		if (composedRule.getColor() == null) {
			// Fallbacks are only used when no matching rule set the attribute. No fallback is
			// given for the label or the stroke color, which can stay null.
			composedRule.setColor(Color.GRAY);
		}
		if (composedRule.getWidth() == null) {
			composedRule.setWidth(0.8);
		}
		if (composedRule.getShape() == null) {
			composedRule.setShape(StyleRule.ShapeType.SQUARE);
		}
		if (composedRule.getVisible() == null) {
			// if we find no visibility rule, safe default is to not show the object - this needs to be an explicit wish of the user!
			composedRule.setVisible(false);
		}
		return composedRule;
	}

	public static StyleRule createDefaultRule() {
		StyleRule defaultRule = new StyleRule();
		defaultRule.setMatchType(StyleRule.MatchType.DEFAULT);
		defaultRule.setColor(Color.GRAY);
		defaultRule.setShape(StyleRule.ShapeType.SQUARE);
		defaultRule.setWidth(0.8);
		return defaultRule;
	}

}
