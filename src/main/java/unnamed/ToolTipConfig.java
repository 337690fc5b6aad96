/*
 * An immutable value, so DEFAULT, a 4 dp float with a period of 600, can be shared by every
 * tooltip.
 */
package unnamed;

/** The gentle floating of a shown tooltip: distance in dp and period; DEFAULT is closed (complete). */
public class ToolTipConfig {
    public static final ToolTipConfig DEFAULT = new ToolTipConfig(4, 600L, true);
    public final int distance;
    public final long period;
    public final boolean closed;

    public ToolTipConfig(int distance, long period, boolean closed) {
        this.distance = distance;
        this.period = period;
        this.closed = closed;
    }
}
