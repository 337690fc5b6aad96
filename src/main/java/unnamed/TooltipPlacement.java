/*
 * TooltipView puts the bubble and arrow on this side; CENTER centers the bubble and draws no
 * arrow.
 */
package unnamed;

/** Where a tooltip sits next to its anchor. */
public enum TooltipPlacement {
    TOP, BOTTOM, LEFT, RIGHT, CENTER
}
