package unnamed;

/** The 208x208 build's name for Font2. */
public class Fonts extends Font2 {
}
