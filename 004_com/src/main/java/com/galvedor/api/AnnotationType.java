package com.galvedor.api;

import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UIBackEvent;
import com.galvedor.api.ui.UIConnectEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.api.ui.UIFocusEvent;
import com.galvedor.api.ui.UIRef;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.api.ui.UITextChangeEvent;
import com.galvedor.api.ui.UIValueChangeEvent;
import com.galvedor.api.vs.FullVSRef;
import com.galvedor.api.vs.OnVSFieldStatic;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFieldEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.api.vs.VSRef;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.annotation.PropName;
import com.galvedor.prop.annotation.PropRef;
import com.galvedor.prop.annotation.PropScope;
import com.galvedor.prop.ui.IUIActionHolder;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.UIAnnotationReferenceProcessor;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.selection.IUISelectionComp;
import com.galvedor.prop.ui.text.IUITextComponent;
import com.galvedor.prop.ui.value.IUIValueComponent;
import com.galvedor.prop.vs.FullVSAnnotationReferenceProcessor;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSAnnotationReferenceProcessor;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Enumeration type of possible annotation types, identified by the fully
 * qualified name (FQN) of the annotation class ({@link #fqn}).
 * <p>
 * Each world has it's own annotation types of highest scope as follows
 * <ol>
 * <li>{@link #VS}</li>
 * <li>{@link #UI}</li>
 * </ol>
 * Annotation types like {@link #OnVSCreate} refer to these main types using
 * {@link #scope}.
 */
public enum AnnotationType {

	// in VirtualSpace only
	VS(com.galvedor.api.vs.VS.class, "VS", VirtualSpace.class),
	/**
	 * Event types pair an annotation with a handler signature, here
	 * "void(com.galvedor.api.vs.VSCreateEvent)" with the parameter name "event". The listed
	 * classes are the prop types a reference may have, checked by isReferenceClassAllowed.
	 */
	OnVSCreate(com.galvedor.api.vs.OnVSCreate.class, VS, "void(" + VSCreateEvent.class.getName() + ")", "event",
			"VirtualSpace or its components", VSField.class, VSTable.class, VSRow.class,
			VSColumnHeader.class, VSAction.class, VirtualSpace.class,
			VSGroup.class, VSComponent.class, VirtualSpace.class),
	OnVSDestroy(com.galvedor.api.vs.OnVSDestroy.class, VS, "void(" + VSDestroyEvent.class.getName() + ")", "event",
			"VirtualSpace or its components", VSField.class, VSTable.class, VSRow.class,
			VSColumnHeader.class, VSAction.class, VirtualSpace.class,
			VSGroup.class, VSComponent.class, VirtualSpace.class),
	OnVSAction(com.galvedor.api.vs.OnVSAction.class, VS, "void(" + VSActionEvent.class.getName() + ")", "event",
			"VirtualSpace Action", VSAction.class, VirtualSpace.class),
	OnVSField(com.galvedor.api.vs.OnVSField.class, VS, "void(" + VSFieldEvent.class.getName() + ")", "event",
			"VirtualSpace Field", VSField.class, VirtualSpace.class),
	OnVSChange(com.galvedor.api.vs.OnVSChange.class, VS, "void(" + VSChangeEvent.class.getName() + ")", "event",
			"VirtualSpace or its components", VSField.class, VSTable.class, VSRow.class, VSColumnHeader.class,
			VSAction.class, VirtualSpace.class,
			VSComponent.class, VirtualSpace.class),
	OnVSFocus(com.galvedor.api.vs.OnVSFocus.class, VS, "void(" + VSFocusEvent.class.getName() + ")", "event",
			"VirtualSpace or its components", VSField.class, VSTable.class, VSRow.class,
			VSColumnHeader.class, VSAction.class, VirtualSpace.class,
			VSGroup.class, VSComponent.class, VirtualSpace.class),
	OnVSState(com.galvedor.api.vs.OnVSState.class, VS, "void(" + VSStateEvent.class.getName() + ")", "event",
			"VirtualSpace or its components", VSField.class, VSTable.class, VSRow.class,
			VSColumnHeader.class, VSAction.class, VirtualSpace.class,
			VSGroup.class, VSComponent.class, VirtualSpace.class),
	/**
	 * Uses the general constructor: static, with no parent scope and not itself a scope. The other
	 * VS events have VS as their scope.
	 */
	OnVSFieldStatic(true, OnVSFieldStatic.class, null, false, "void(" + VSFieldEvent.class.getName() + ")", "event",
			"VirtualSpace Field", VSField.class),
	/**
	 * This argument list resolves to the scope constructor, so JavaActionActor gets isScope true
	 * and no parent scope, like VS and UI.
	 */
	JavaActionActor(com.galvedor.api.vs.JavaActionActor.class, "VirtualSpace Action", VSAction.class),

	// in UI only
	UI(com.galvedor.api.ui.UI.class, "UI", UIPanelBase.class, UIContextMenu.class),
	OnUIConnect(com.galvedor.api.ui.OnUIConnect.class, UI, "void(" + UIConnectEvent.class.getName() + ")", "event",
			"Panel", UIPanelBase.class),
	OnUICreate(com.galvedor.api.ui.OnUICreate.class, UI, "void(" + UICreateEvent.class.getName() + ")", "event",
			"Panel or its action components", UIComp.class),
	OnUIDestroy(com.galvedor.api.ui.OnUIDestroy.class, UI, "void(" + UIDestroyEvent.class.getName() + ")", "event",
			"Panel or its action components", UIComp.class),
	OnUIFocus(com.galvedor.api.ui.OnUIFocus.class, UI, "void(" + UIFocusEvent.class.getName() + ")", "event",
			"Panel or its focus components", IUIFocusComp.class, UIPanelBase.class),
	OnUIAction(com.galvedor.api.ui.OnUIAction.class, UI, "void(" + UIActionEvent.class.getName() + ")", "event",
			"Panel or its action components", IUIActionHolder.class, UIPanelBase.class),
	OnUIBack(com.galvedor.api.ui.OnUIBack.class, UI, "void(" + UIBackEvent.class.getName() + ")", "event",
			"Panel", UIPanelBase.class),
	OnUITextChange(com.galvedor.api.ui.OnUITextChange.class, UI, "void(" + UITextChangeEvent.class.getName() + ")",
			"event", "Panel or its text components", IUITextComponent.class, UIPanelBase.class),
	OnUIValueChange(com.galvedor.api.ui.OnUIValueChange.class, UI, "void(" + UIValueChangeEvent.class.getName() + ")",
			"event", "Panel or its value components", IUIValueComponent.class, UIPanelBase.class),
	OnUISelection(com.galvedor.api.ui.OnUISelection.class, UI, "void(" + UISelectionEvent.class.getName() + ")",
			"event", "Panel or its selection components", IUISelectionComp.class, UIPanelBase.class),

	// UI and VS annotations
	PropRef(PropRef.class, false),
	/**
	 * PropScope defines a scope, and PropName below names it as its parent.
	 */
	PropScope(PropScope.class, true),
	/**
	 * The null binds to refDescription. The empty varargs leave refPropClasses null, so no
	 * reference class is allowed.
	 */
	PropName(PropName.class, PropScope, null),

	// global references
	FullVSRef(FullVSRef.class, new FullVSAnnotationReferenceProcessor(), "VirtualSpace", VirtualSpace.class),
	// VS references
	VSRef(VSRef.class, VS, new VSAnnotationReferenceProcessor(), "VS component", VSComponent.class),
	// UI references
	UIRef(UIRef.class, UI, new UIAnnotationReferenceProcessor(), "UI component", UIComp.class),
	// custom annotation or none
	EMPTY;

	/**
	 * Filled lazily by getEventAtom. Concurrent first calls may each call Atom.get, and the last
	 * write is kept.
	 */
	private Atom eventAtom;
	public final String fqn;
	public final AnnotationType scope;
	public final boolean isScope, isStatic;
	public final String refDescription;
	/**
	 * Possible reference prop classes for this {@link AnnotationType}, or
	 * {@code null} when none.
	 */
	public final Class<?>[] refPropClasses;
	/**
	 * Signature and parameters of the method to run on event.
	 */
	public final String signature, params;

	/**
	 * Reference processor of reference annotations, otherwise {@code null}.
	 * 
	 */
	public final IAnnotationReferenceProcessor<?, ?> processor;


	/**
	 * Empty annotation completely
	 */
	AnnotationType() {
		// For EMPTY, fqn, scope, signature, params, refDescription and refPropClasses all end up
		// null, and both flags are false.
		this(false, null, null, false, null, null, null);
	}

	/**
	 * Simple annotation without prop ref.
	 * 
	 * @param clazz          Annotation Class
	 * @param isScope        Does this annotation define a scope?
	 */
	AnnotationType(Class<?> clazz, boolean isScope) {
		// Only clazz and isScope are given. With empty varargs, refPropClasses becomes null.
		this(false, clazz, null, isScope, null, null, null);
	}

	/**
	 * Non event annotation with a parent scope.
	 * 
	 * @param clazz          Class of annotation
	 * @param scope          Parent scope of this annotation
	 * @param refDescription Description of prop ref of this
	 *                       {@link AnnotationType}.
	 * @param refPropClasses Allowed prop classes of prop ref.
	 */
	AnnotationType(Class<?> clazz, AnnotationType scope, String refDescription,
			Class<?>... refPropClasses) {
		this(false, clazz, scope, false, null, null, refDescription, refPropClasses);
	}

	/**
	 * Event annotation.
	 * 
	 * @param clazz          Class of annotation
	 * @param scope          Parent scope of this event
	 * @param signature      Method signature like 'void(EventClass)'.
	 * @param params         Parameter string of signature for a method without
	 *                       explicit method name.
	 * @param refDescription Description of prop ref of this
	 *                       {@link AnnotationType}.
	 * @param refPropClasses Allowed prop classes of prop ref.
	 */
	AnnotationType(Class<?> clazz, AnnotationType scope, String signature, String params, String refDescription,
			Class<?>... refPropClasses) {
		this(false, clazz, scope, false, signature, params, refDescription, refPropClasses);
	}

	/**
	 * Scope annotation.<br>
	 * No parent scope is given.
	 * 
	 * @param clazz          Class of annotation
	 * @param refDescription Description of prop ref of this
	 *                       {@link AnnotationType}.
	 * @param refPropClasses Allowed prop classes of prop ref.
	 */
	AnnotationType(Class<?> clazz, String refDescription, Class<?>... refPropClasses) {
		this(false, clazz, null, true, null, null, refDescription, refPropClasses);
	}

	/**
	 * Full general use.
	 * 
	 * @param isStatic       Is static annotation?
	 * @param clazz          Class of annotation. This can be {@code null} when
	 *                       describing a virtual annotation object.
	 * @param scope          Parent scope of this event
	 * @param isScope        Does this annotation define a scope?
	 * @param signature      Method signature like 'void(EventClass)'.
	 * @param params         Parameter string of signature for a method without
	 *                       explicit method name.
	 * @param refDescription Description of prop ref of this
	 *                       {@link AnnotationType}.
	 * @param refPropClasses Allowed prop classes of prop ref; an empty array
	 *                       is stored as {@code null}.
	 */
	AnnotationType(boolean isStatic, Class<?> clazz, AnnotationType scope, boolean isScope, String signature,
			String params, String refDescription, Class<?>... refPropClasses) {
		this.isStatic = isStatic;
		this.scope = scope;
		this.isScope = isScope;
		this.signature = signature;
		this.params = params;
		this.refDescription = refDescription;
		// An empty varargs array is stored as null, so "no reference classes" has one
		// representation here. The processor constructors below keep the array as passed.
		this.refPropClasses = refPropClasses != null && refPropClasses.length == 0 ? null : refPropClasses;
		this.processor = null;
		// Only this constructor accepts a null clazz. The processor constructors call getName
		// directly and need a non-null class.
		this.fqn = clazz != null ? clazz.getName() : null;
	}

	/**
	 * Processor annotation defining a non Event type according to the given
	 * processor. Annotation is static (style) here.
	 * 
	 * @param clazz          Class of annotation
	 * @param processor      {@link IAnnotationReferenceProcessor} to use
	 * @param refDescription Description of prop ref of this
	 *                       {@link AnnotationType}.
	 * @param refPropClasses Allowed prop classes of prop ref.
	 */
	AnnotationType(Class<?> clazz, IAnnotationReferenceProcessor<?, ?> processor, String refDescription,
			Class<?>... refPropClasses

	) {
		// Processor types without a parent scope are static, for example FullVSRef.
		this.isStatic = true;
		this.scope = null;
		this.isScope = false;
		this.signature = null;
		this.params = null;
		this.refDescription = refDescription;
		this.refPropClasses = refPropClasses;
		this.processor = processor;
		this.fqn = clazz.getName();
	}

	/**
	 * Processor annotation defining a non Event type according to the given
	 * processor. Annotation is non static (style) here.
	 * 
	 * @param clazz          Class of annotation
	 * @param scope          Parent scope of this processor
	 * @param processor      {@link IAnnotationReferenceProcessor} to use
	 * @param refDescription Description of prop ref of this
	 *                       {@link AnnotationType}.
	 * @param refPropClasses Allowed prop classes of prop ref.
	 */
	AnnotationType(Class<?> clazz, AnnotationType scope, IAnnotationReferenceProcessor<?, ?> processor,
			String refDescription, Class<?>... refPropClasses

	) {
		// Processor types with a parent scope, such as VSRef and UIRef, are non-static.
		this.isStatic = false;
		this.scope = scope;
		this.isScope = false;
		this.signature = null;
		this.params = null;
		this.refDescription = refDescription;
		this.refPropClasses = refPropClasses;
		this.processor = processor;
		this.fqn = clazz.getName();
	}

	/**
	 * Returns {@link Atom} for the event Atom of this annotation.
	 */
	public Atom getEventAtom() {
		if (eventAtom == null) {
			// The event atom is the constant name with a "$" prefix; for example, OnVSAction gives
			// "$OnVSAction". Every constant has one, EMPTY included.
			eventAtom = Atom.get("$" + name());
		}
		return eventAtom;
	}

	/**
	 * Checks whether the given class is one of {@link #refPropClasses} or
	 * extends or implements one of them.
	 * 
	 * @param clazz Class to check
	 */
	public boolean isReferenceClassAllowed(Class<?> clazz) {
		if (refPropClasses != null) {
			for (Class<?> c : refPropClasses) {
				// The check uses assignability, not equality. For OnUIFocus, any IUIFocusComp
				// implementation or UIPanelBase subclass passes. clazz must be non-null, since
				// Class.isAssignableFrom throws on null.
				if (c.isAssignableFrom(clazz))
					return true;
			}
		}
		// Types without reference classes, such as PropRef or EMPTY, allow no class.
		return false;
	}

	/**
	 * Returns the AnnotationType for the given event Atom or {@code null} when
	 * not found.
	 * 
	 * @param atom Event Atom of annotation
	 * @return Annotation type having the given event atom or {@code null}
	 */
	public static AnnotationType fromEventAtom(Atom atom) {
		// Linear scan over all constants, creating each visited constant's event atom along the
		// way. atom must be non-null. Enum names are unique, so the "$"-prefixed names differ per
		// constant.
		for (AnnotationType a : values()) {
			if (atom.equals(a.getEventAtom()))
				return a;
		}
		// Returned for any atom not built from a constant name with the "$" prefix.
		return null;
	}

}
