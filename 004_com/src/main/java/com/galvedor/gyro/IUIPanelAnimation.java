package com.galvedor.gyro;

/**
 * The animations with which a panel appears on the client, coded as <code>int</code> values
 * in the <code>animation</code> property of the panel.
 *
 * <p>The direction of an animation is the direction the panel moves in; its opposite is used when
 * the user goes back in the history, or when a panel is removed without an animation of its own.
 */
public interface IUIPanelAnimation {

    /**
     * No animation is specified: the default of the client is used.
     */
    int ANIMATION_UNSPECIFIED = -1;

    /**
     * The panel appears without animation.
     */
    int ANIMATION_NONE = 0;

    /**
     * The panel fades in.
     */
    int ANIMATION_FADE = 1;

    /**
     * The panel slides in from the right to the left.
     */
    int ANIMATION_SLIDE_LEFT = 2;

    /**
     * The panel slides in from the left to the right.
     */
    int ANIMATION_SLIDE_RIGHT = 3;

    /**
     * The panel slides in from the bottom to the top.
     */
    int ANIMATION_SLIDE_UP = 4;

    /**
     * The panel slides in from the top to the bottom.
     */
    int ANIMATION_SLIDE_DOWN = 5;

    /**
     * The panel flips in, turning to the left.
     */
    int ANIMATION_FLIP_LEFT = 6;

    /**
     * The panel flips in, turning to the right.
     */
    int ANIMATION_FLIP_RIGHT = 7;

    /**
     * Gets a description of an animation, for logs.
     *
     * @param animation the animation code
     * @return the description, also for an unknown code
     */
    static String getAnimationDescription(int animation) {
        switch (animation) {
            case ANIMATION_UNSPECIFIED:
                return "unspecified";
            case ANIMATION_NONE:
                return "none";
            case ANIMATION_FADE:
                return "fade";
            case ANIMATION_SLIDE_LEFT:
                return "slide left";
            case ANIMATION_SLIDE_RIGHT:
                return "slide right";
            case ANIMATION_SLIDE_UP:
                return "slide up";
            case ANIMATION_SLIDE_DOWN:
                return "slide down";
            case ANIMATION_FLIP_LEFT:
                return "flip left";
            case ANIMATION_FLIP_RIGHT:
                return "flip right";
            default:
                return "unknown (" + animation + ")";
        }
    }

    /**
     * Gets the animation going in the opposite direction of an animation.
     *
     * @param animation the animation code
     * @return the opposite animation; the same code for an animation without direction
     *         ({@link #ANIMATION_NONE}, {@link #ANIMATION_FADE}), for {@link #ANIMATION_UNSPECIFIED}
     *         and for an unknown code
     */
    static int getOppositeAnimation(int animation) {
        switch (animation) {
            case ANIMATION_SLIDE_LEFT:
                return ANIMATION_SLIDE_RIGHT;
            case ANIMATION_SLIDE_RIGHT:
                return ANIMATION_SLIDE_LEFT;
            case ANIMATION_SLIDE_UP:
                return ANIMATION_SLIDE_DOWN;
            case ANIMATION_SLIDE_DOWN:
                return ANIMATION_SLIDE_UP;
            case ANIMATION_FLIP_LEFT:
                return ANIMATION_FLIP_RIGHT;
            case ANIMATION_FLIP_RIGHT:
                return ANIMATION_FLIP_LEFT;
            default:
                return animation;
        }
    }
}
