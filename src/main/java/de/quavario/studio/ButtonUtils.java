/*
 * Builds an icon button from an SVG file under logos/, sized size by size pixels; if creating the
 * icon throws, the button shows its tooltip text instead and a warning is printed.
 */
package de.quavario.studio;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Insets;

import javax.swing.JButton;

public class ButtonUtils {

    public JButton createActionButtonWithIcon(String toolTipText, String iconFileName, int size) {
        // A .png name in any letter case is turned into the same base name with .svg, so save.PNG
        // becomes save.svg; other names pass through unchanged.
        String svgName = iconFileName.toLowerCase().endsWith(".png") ?
                iconFileName.substring(0, iconFileName.length() - 4) + ".svg" :
                iconFileName;
        JButton button = new JButton();
        try {
            FlatSVGIcon icon = new FlatSVGIcon("logos/" + svgName, size, size);
            button.setIcon(icon);
        } catch (Exception e) {
            System.err.println("Warning: Action icon not found: " + svgName);
            button.setText(toolTipText);
        }
        button.setToolTipText(toolTipText);
        button.setMargin(new Insets(2, 2, 2, 2));
        return button;
    }
}
