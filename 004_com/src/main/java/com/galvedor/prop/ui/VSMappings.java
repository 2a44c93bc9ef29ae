package com.galvedor.prop.ui;

import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mappings between the UI components of a panel and the VS components they are connected to, built by the
 * panel ({@link UIPanelBase#getPanelMappings()}): used to find the UI component to focus for a VS component and
 * the VS components of a focused UI component.
 * <p>
 * Once {@link #complete()} is called, the UI components of each VS component are ordered deepest first (the
 * components nested the deepest in the panel come first), and the mappings cannot be changed.
 */
public class VSMappings {

	/**
	 * A mapping.
	 */
	private static final class Mapping {
		final String path;
		final UIComp uiComp;
		final VSComponent vsComp;
		final boolean stateFocus;

		Mapping(String path, UIComp uiComp, VSComponent vsComp, boolean stateFocus) {
			this.path = path;
			this.uiComp = uiComp;
			this.vsComp = vsComp;
			this.stateFocus = stateFocus;
		}

		int depth() {
			int depth = 0;
			for (int i = path.length(); --i >= 0;) {
				if (path.charAt(i) == '/') {
					depth++;
				}
			}
			return depth;
		}

		@Override
		public String toString() {
			return path + (stateFocus ? " (state & focus)" : "") + " <-> " + vsComp.getReferencePropName();
		}
	}

	private final ArrayList<Mapping> mappings = new ArrayList<>();
	private final IdentityHashMap<VSComponent, List<UIComp>> uiCompsByVSComp = new IdentityHashMap<>();
	private final IdentityHashMap<UIComp, List<VSComponent>> vsCompsByUIComp = new IdentityHashMap<>();
	private boolean completed;

	/**
	 * Constructor.
	 */
	public VSMappings() {
		// Empty
	}

	/**
	 * Adds a mapping of a UI component to a VS component it references.
	 *
	 * @param path
	 *            the reference name of the UI component (or of the item it stands for)
	 * @param uiComp
	 *            the UI component
	 * @param vsComp
	 *            the VS component
	 */
	public void add(String path, UIComp uiComp, VSComponent vsComp) {
		add(path, uiComp, vsComp, false);
	}

	/**
	 * Adds a mapping of a UI component to a VS component.
	 *
	 * @param path
	 *            the reference name of the UI component
	 * @param uiComp
	 *            the UI component
	 * @param vsComp
	 *            the VS component
	 * @param stateFocus
	 *            true if the VS component is the state &amp; focus component of the UI container
	 */
	public synchronized void add(String path, UIComp uiComp, VSComponent vsComp, boolean stateFocus) {
		if (completed) {
			throw new IllegalStateException("VSMappings are completed");
		}
		List<UIComp> uiComps = uiCompsByVSComp.computeIfAbsent(vsComp, k -> new ArrayList<>());
		if (uiComps.contains(uiComp)) {
			return;
		}
		uiComps.add(uiComp);
		List<VSComponent> vsComps = vsCompsByUIComp.computeIfAbsent(uiComp, k -> new ArrayList<>());
		if (!vsComps.contains(vsComp)) {
			vsComps.add(vsComp);
		}
		mappings.add(new Mapping(path != null ? path : uiComp.getReferencePropName(), uiComp, vsComp, stateFocus));
	}

	/**
	 * Completes the mappings: orders the UI components of each VS component deepest first.
	 */
	public synchronized void complete() {
		if (completed) {
			return;
		}
		IdentityHashMap<UIComp, Integer> depths = new IdentityHashMap<>();
		for (Mapping mapping : mappings) {
			depths.merge(mapping.uiComp, mapping.depth(), Math::max);
		}
		Comparator<UIComp> deepestFirst = Comparator.comparingInt((UIComp comp) -> depths.getOrDefault(comp, 0)).reversed();
		for (Map.Entry<VSComponent, List<UIComp>> entry : uiCompsByVSComp.entrySet()) {
			ArrayList<UIComp> sorted = new ArrayList<>(entry.getValue());
			sorted.sort(deepestFirst);
			entry.setValue(Collections.unmodifiableList(sorted));
		}
		for (Map.Entry<UIComp, List<VSComponent>> entry : vsCompsByUIComp.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		completed = true;
	}

	/**
	 * @param vsComp
	 *            a VS component
	 * @return the UI components mapped to the VS component, or null if none
	 */
	public synchronized List<UIComp> get(VSComponent vsComp) {
		return uiCompsByVSComp.get(vsComp);
	}

	/**
	 * @param uiComp
	 *            a UI component
	 * @return the VS components mapped to the UI component, or null if none
	 */
	public synchronized List<VSComponent> get(UIComp uiComp) {
		return vsCompsByUIComp.get(uiComp);
	}

	/**
	 * Lists the mappings of a UI or VS component, for tracing.
	 *
	 * @param comp
	 *            the UI or VS component
	 * @param inset
	 *            the inset of each line
	 * @return the listing, one mapping per line
	 */
	public synchronized String list(GProp<?> comp, String inset) {
		StringBuilder sb = new StringBuilder(comp != null ? comp.getReferencePropName() : "null");
		int count = 0;
		for (Mapping mapping : mappings) {
			if (mapping.uiComp == comp || mapping.vsComp == comp) {
				sb.append('\n').append(inset).append(mapping);
				count++;
			}
		}
		if (count == 0) {
			sb.append('\n').append(inset).append("(no mappings)");
		}
		return sb.toString();
	}

	@Override
	public synchronized String toString() {
		return "VSMappings[" + mappings.size() + " mappings" + (completed ? ", completed" : "") + "]";
	}
}
