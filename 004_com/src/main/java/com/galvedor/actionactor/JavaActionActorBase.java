/*
 * Creates and describes action actors that run a user-written Java class named by the ACTOR_CLASS
 * ClassReference property. Settings resolves that class once, checks that it extends
 * AbstractJavaActionActor, and caches the class together with its JavaActionActor annotations
 * keyed by ref. The actor and its settings answer enabled state, description and virtual-space
 * changes from that cache without creating an instance. Only newTXPNode instantiates the class,
 * through its no-argument constructor, and then calls assignSettings. Callers must run
 * loadActorClass before reading actorsByRef, because the map is filled only there.
 */
package com.galvedor.actionactor;

import com.galvedor.api.vs.IJavaActionActor;
import com.galvedor.api.vs.JavaActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Action actor implementation designed to run a custom written Java actor
 * class, extending {@link AbstractJavaActionActor}.<br>
 * The class must be configured by a {@link ClassReference} added as action
 * property using the name defined by {@link #ACTOR_CLASS}.
 * <p>
 * States like {@link #doesModifyVirtualSpace()} are read from the
 * {@link JavaActionActor} annotations of the actor class without
 * instantiating it.
 */
public class JavaActionActorBase implements IActionActor<JavaActionActorBase.Settings> {

	/**
	 * Settings property name under which the ClassReference of the actor class is stored; read by
	 * getClassReference.
	 */
	public static final String ACTOR_CLASS = "actionActorClass";
	private final VSAction action;
	private final Settings settings;


	/**
	 * Creates the actor for the given action.
	 * 
	 * @param action Owning action of relevance
	 * @param settings Settings instance of action
	 */
	public JavaActionActorBase(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}

	@Override
	public AbstractJavaActionActor newTXPNode(VSActionTXProcess process, VSAction action, Settings s)
			throws ClassNotFoundException, ActionActorException {
		// Returns the cached class when present; a ClassNotFoundException from resolution is
		// passed on to the caller unwrapped.
		Class<AbstractJavaActionActor> c = s.loadActorClass(this.action);
		try {
			// The class needs an accessible no-argument constructor; otherwise the reflective
			// exceptions are wrapped into an ActionActorException below.
			IJavaActionActor n = c.getDeclaredConstructor().newInstance();
			if (!(n instanceof AbstractJavaActionActor))
				throw new ActionActorException("The Java Action Actor instance '" + c.getName() +
						"' does not extend from " + AbstractActionActorTXPNode.class.getName());
			// The process and settings are handed over before the node is returned, so callers
			// never receive an unconfigured node.
			n.assignSettings(process, s);
			return (AbstractJavaActionActor) n;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			throw new ActionActorException(
					"Failed creating a new Java Action Actor instance '" + c.getName() + "'", e);
		}
	}

	/////// ACTOR ///////

	@Override
	public String getDefaultDescription() {
		return "Custom (using Java)";
	}

	@Override
	public String getDescription() {
		// Uses the DESCR property when it is set, otherwise "Custom (using Java)".
		return settings.getString(Atom.DESCR, getDefaultDescription());
	}

	@Override
	public String getEnabledState(IAppSessionGyro appSession, VSAction action) {
		try {
			// Called only to fill actorsByRef; the returned class is ignored.
			settings.loadActorClass(this.action);
			// A null result means enabled, and a string gives the reason for being disabled; the
			// lookup uses the action passed as a parameter.
			return settings.actorsByRef.get(action.getReferencePropName()) != null ? null
					: "Java Action Actor is not annotated by '" + JavaActionActor.class.getName() + "'";
		} catch (ClassNotFoundException e) {
			return e.getMessage();
		}
	}

	@Override
	public boolean doesModifyVirtualSpace() {
		try {
			settings.loadActorClass(this.action);
			JavaActionActor ja = settings.actorsByRef.get(action.getReferencePropName());
			return ja != null && ja.modifiesVS();
		} catch (ClassNotFoundException e) {
			// A class that cannot be resolved is treated as one that modifies the virtual space.
			return true;
		}
	}


	/**
	 * Default settings using only ACTOR_CLASS.
	 * 
	 */
	public static class Settings extends AbstractSettings {

		/**
		 * Both caches are written only inside loadActorClass and never cleared, so changing
		 * ACTOR_CLASS afterwards has no effect here.
		 */
		private Class<AbstractJavaActionActor> actorClass; // cache
		private HashMap<String, JavaActionActor> actorsByRef; // cache


		public Settings() {
			super();
		}

		public Settings(Atom referencePropName) {
			super(referencePropName);
		}

		@Override
		protected IActionActor<Settings> createActor(VSAction action) {
			return new JavaActionActorBase(action, this);
		}

		public ClassReference getClassReference() {
			return getProp(ACTOR_CLASS, ClassReference.class);
		}

		/**
		 * Loads and caches the actor class and its {@link JavaActionActor}
		 * annotations by reference name.
		 */
		synchronized Class<AbstractJavaActionActor> loadActorClass(VSAction action) throws ClassNotFoundException {
			// Fast path: actorClass is assigned after actorsByRef has been filled, so a non-null
			// class means the map is ready.
			Class<AbstractJavaActionActor> c0 = actorClass;
			if (c0 != null)
				return c0;
			synchronized (this) {
				c0 = actorClass;
				if (c0 != null)
					return c0;
				ClassReference cr = getClassReference();
				if (cr == null)
					throw new ClassNotFoundException("Java Actor Class definition not found");
				Class<?> c1 = cr.getRuntimeClass();
				if (c1 == null)
					throw new ClassNotFoundException("Java Actor Class class '" + cr.getString() + "' not found");
				if (!AbstractJavaActionActor.class.isAssignableFrom(c1))
					throw new ClassNotFoundException("Java Actor Class class '" + cr.getString() +
							"' does not extend from the abstract class '" + AbstractJavaActionActor.class.getName() +
							"'");
				c0 = (Class<AbstractJavaActionActor>) c1;
				actorsByRef = new HashMap<>();
				// getAnnotationsByType also returns repeated annotations; if two annotations share
				// a ref, the later one overwrites the earlier in the map.
				for (JavaActionActor ja : c0.getAnnotationsByType(JavaActionActor.class)) {
					actorsByRef.put(ja.ref(), ja);
				}
				return actorClass = c0;
			}
		}

		public String getClassDescription(VSAction action) {
			Class<AbstractJavaActionActor> cls;
			try {
				cls = loadActorClass(action);
			} catch (ClassNotFoundException e) {
				// Resolution failures become a readable description in angle brackets instead of
				// an exception.
				return "<" + e.getMessage() + ">";
			}
			JavaActionActor ja = actorsByRef.get(action.getReferencePropName());
			return ja != null ? ja.descr() : "<Class '" + cls.getName() + "' is not annotated by '"
					+ JavaActionActor.class.getName() + "'>";
		}

		@Override
		public boolean doesModifyVirtualSpace(VSAction action) {
			try {
				loadActorClass(action);
			} catch (ClassNotFoundException e) {
				return true;
			}
			// The checks run in this order: an annotation matching the action's ref decides the
			// result; with no annotations the answer is true; otherwise the answer is true if any
			// annotation modifies the space. Example: an unmatched action and annotations with
			// modifiesVS false and true gives true.
			if (action != null) {
				JavaActionActor ja = actorsByRef.get(action.getReferencePropName());
				if (ja != null)
					return ja.modifiesVS();
			}
			if (actorsByRef.isEmpty()) {
				return true;
			}
			for (JavaActionActor ja : actorsByRef.values()) {
				if (ja.modifiesVS())
					return true;
			}
			// Reached only when annotations exist and none of them modify the virtual space.
			return false;
		}

	}

}
