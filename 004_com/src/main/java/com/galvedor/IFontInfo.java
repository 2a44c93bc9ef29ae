package com.galvedor;

import com.galvedor.prop.ui.UIComp;

/**
 * The font of a UI component, used to compute the size of its texts. The font is only known in the designer,
 * which assigns the resolver with {@link UIComp#assignFontInfoResolver(Resolver)}.
 */
public interface IFontInfo {

    /**
     * Gives the font information of UI components.
     */
    @FunctionalInterface
    public interface Resolver {

        /**
         * @param component the UI component
         * @return the font information of the component
         */
        IFontInfo from(UIComp component);
    }

}
