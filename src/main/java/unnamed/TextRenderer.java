package unnamed;

/** The 128x128 screens' name for Font2. */
public class TextRenderer extends Font2 {
}
