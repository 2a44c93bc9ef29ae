package com.galvedor.prop.ui;

import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

/**
 * A toast message of a client session: added to the client environment, shown on the client and removed when
 * the client reports it hidden (remote event from the client).
 * It is never saved.
 */
public class Toaster extends PropCnr {

	/** public no-arg constructor */
	public Toaster() {
		setPropVolatile();
	}

	public Toaster(Atom propName) {
		super(propName);
		setPropVolatile();
	}

	@Override
	protected boolean shouldSerializeToXML(int contextID) {
		return false;
	}

	/**
	 * Sets the toast.
	 *
	 * @param text      the text
	 * @param position  where the toast is shown
	 * @param direction the direction the toast moves in when it appears
	 * @param type      the kind of message
	 * @param duration  how long the toast is shown, in milliseconds
	 */
	public void toast(KString text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type, int duration) {
		if (text == null) {
			throw new NullPointerException("text is null");
		}
		setPropValue(Atom.TEXT, text, KStringProp.class);
		setPropValue("pos", Integer.valueOf(position.ordinal()), IntProp.class);
		setPropValue("dir", Integer.valueOf(direction.ordinal()), IntProp.class);
		setPropValue(Atom.TYPE, Integer.valueOf(type.ordinal()), IntProp.class);
		setPropValue("duration", Integer.valueOf(duration), IntProp.class);
	}

	/**
	 * The client reports that the toast has been hidden: the toast is removed.
	 */
	@Override
	public void onRemoteEvent(RemoteEvent event) {
		PropCnr parent = getParent();
		if (parent != null) {
			parent.removeProp2(this);
		}
	}
}
