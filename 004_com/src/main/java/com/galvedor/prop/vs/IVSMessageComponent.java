package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

/**
 * A VS component that can carry a message, e.g. the error of a conversion of a value entered for a VS field. The
 * message is held by the property {@link Atom#MSG} and its category ({@link IVSComponent#INFORMATION},
 * {@link IVSComponent#WARNING} or {@link IVSComponent#ERROR}) by the property {@link Atom#MCAT}; the UI components
 * connected to the VS component show it.
 */
public interface IVSMessageComponent extends IVSComponent {

	/**
	 * @return the message, or null if none
	 */
	default PlainKString getMessage() {
		KString message = ((PropCnr)this).getPropValue(Atom.MSG, KString.class);
		return message instanceof PlainKString
				? (PlainKString)message
				: message != null
						? KString.newPlainKString(message.toString())
						: null;
	}

	/**
	 * @return the category of the message ({@link IVSComponent#INFORMATION}, {@link IVSComponent#WARNING} or
	 *         {@link IVSComponent#ERROR}), or {@link IVSComponent#NONE} if there is no message
	 */
	default int getMessageCategory() {
		PropCnr cnr = (PropCnr)this;
		return cnr.getProp(Atom.MSG) != null
				? cnr.getInt(Atom.MCAT, INFORMATION)
				: NONE;
	}

	/**
	 * Sets the message and its category.
	 *
	 * @param message
	 *            the message, null to clear it
	 * @param category
	 *            the category: {@link IVSComponent#INFORMATION}, {@link IVSComponent#WARNING} or
	 *            {@link IVSComponent#ERROR}
	 * @return true if the message or its category changed
	 */
	default boolean setMessage(PlainKString message, int category) {
		if (message == null) {
			return clearMessage();
		}
		PropCnr cnr = (PropCnr)this;
		boolean changed = false;
		if (!message.equals(cnr.getPropValue(Atom.MSG, KString.class))) {
			changed = cnr.setProp2(new PlainKStringProp(Atom.MSG, message));
		}
		if (cnr.getInt(Atom.MCAT, INFORMATION) != category || cnr.getProp(Atom.MCAT) == null) {
			changed |= cnr.setInt(Atom.MCAT, category);
		}
		return changed;
	}

	/**
	 * Sets the message of a failed value conversion as error message.
	 *
	 * @param conversionError
	 *            the conversion error
	 * @return true if the message changed
	 */
	default boolean setMessage(ValueConversionException conversionError) {
		String text = conversionError.getMessage();
		return setMessage(KString.newPlainKString(text != null ? text : conversionError.toString()), ERROR);
	}

	/**
	 * Removes the message.
	 *
	 * @return true if there was a message
	 */
	default boolean clearMessage() {
		PropCnr cnr = (PropCnr)this;
		boolean changed = cnr.removeProp2(Atom.MSG);
		changed |= cnr.removeProp2(Atom.MCAT);
		return changed;
	}
}
