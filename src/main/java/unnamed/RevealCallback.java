/*
 * Implemented by whatever reacts to RevealAnimationListener's start and end.
 */
package unnamed;

/** Start and end of a circular reveal. */
public interface RevealCallback {
    void onRevealStart();

    void onRevealEnd();
}
