package syrabex.autoset.colorpicker.flask;

public class Utils {

  // 0x80ff0000 gives "#80FF0000" with alpha and "#FF0000" without.
  public static String getHexString(int color, boolean showAlpha) {
    return showAlpha ? String.format("#%08X", color) : String.format("#%06X", 0xffffff & color);
  }
}
