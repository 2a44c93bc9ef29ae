package com.galvedor.prop.ui;

/**
 * The transition with which a {@link UISwapContainer} swaps from one child component to
 * another. The value is the one stored in the <code>trans</code> property.
 */
public enum Transition {

    /** The new component replaces the old one without animation. */
    NONE(0),

    /** The old component fades out while the new one fades in. */
    FADE(1),

    /** The components flip like the two sides of a card. */
    FLIP(2),

    /** The new component slides in, pushing the old one out (the default). */
    SLIDE(3);

    /** The value of the transition in the <code>trans</code> property. */
    public final int value;

    private Transition(int value) {
        this.value = value;
    }

    /**
     * Gets the transition of a value.
     *
     * @param value the value of the transition
     * @param defaultTransition the transition returned if no transition has the value
     * @return the transition whose value is <code>value</code>, otherwise <code>defaultTransition</code>
     */
    public static Transition get(int value, Transition defaultTransition) {
        for (Transition transition : values()) {
            if (transition.value == value) {
                return transition;
            }
        }
        return defaultTransition;
    }
}
