/**
 * The loading bar.
 */
public interface Listener {
    /**
     * The bar's y; BAR_WIDTH below is its full width.
     */
    int BAR_Y = 180;
    int BAR_WIDTH = 200;
}
