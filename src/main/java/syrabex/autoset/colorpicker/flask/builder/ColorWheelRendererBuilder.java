/*
 * Creates a new ColorWheelRenderer on each call, passing the wheel type that sets its dot sizes.
 */
package syrabex.autoset.colorpicker.flask.builder;

import syrabex.autoset.colorpicker.flask.ColorPickerView;
import syrabex.autoset.colorpicker.flask.renderer.ColorWheelRenderer;

public class ColorWheelRendererBuilder {

  public static ColorWheelRenderer getRenderer(ColorPickerView.WHEEL_TYPE wheelType) {
    return new ColorWheelRenderer(wheelType);
  }
}
