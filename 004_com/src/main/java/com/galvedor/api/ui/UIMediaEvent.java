package com.galvedor.api.ui;

import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIMedia;

/**
 * Event passed to an {@link IUIMediaListener}: a state change of the media on the client or the response to a
 * command sent to it, with the parameters reported by the client.
 */
public class UIMediaEvent {

	private final UIMedia source;

	private final PropCnr parameters;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the media component
	 * @param parameters
	 *            the parameters reported by the client, or <code>null</code>
	 */
	public UIMediaEvent(UIMedia source, PropCnr parameters) {
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;
		this.parameters = parameters;
	}

	/**
	 * @return the media component
	 */
	public UIMedia getSource() {
		return source;
	}

	/**
	 * @return the parameters reported by the client, or <code>null</code>
	 */
	public PropCnr getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + ",parameters=" + parameters + "]";
	}
}
