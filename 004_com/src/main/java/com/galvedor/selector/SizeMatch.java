package com.galvedor.selector;

/**
 * Matches the clients whose screen belongs to a size class (a topic of the <code>DeviceMatcher.xml</code>
 * definitions), evaluated on the client environment values.
 */
public class SizeMatch extends PropsMatch {

	private final String topic;

	/**
	 * @param description the description of the match
	 * @param topic the name of the topic of {@link DeviceMatcher}
	 */
	public SizeMatch(String description, String topic) {
		super(description, (envProps) -> DeviceMatcher.getInstance().isMatching(topic, new IInfoProvider() {
			@Override
			public String getString(String id) {
				return envProps.getClientEnv().getValue(id);
			}

			@Override
			public double getValue(String id) throws NumberFormatException {
				final String value = getString(id);
				if (value == null) {
					throw new NumberFormatException("No value for " + id);
				}
				return Double.parseDouble(value);
			}
		}));
		this.topic = topic;
	}

	@Override
	public boolean isValid() {
		return DeviceMatcher.getInstance().hasTopic(topic);
	}
}
