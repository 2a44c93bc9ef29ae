package com.galvedor.event;

import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

/**
 * Resolution of the references in a property tree (event ID {@value GEvent#RESOLVE_REFERENCES}). It is sent twice:
 * first to resolve the references, then for the post resolving. The source is the container the references are
 * resolved from, e.g. the root of the tree or a Module project.
 */
public class ResolveReferencesEvent extends GEvent {

    private final boolean reCheck;
    private final boolean postResolving;

    /**
     * @param container the container the references are resolved from
     * @param reCheck true to check again the references already resolved, e.g. when virtualizing
     * @param postResolving false for the resolving pass, true for the post resolving pass
     */
    public ResolveReferencesEvent(final PropCnr container, final boolean reCheck, final boolean postResolving) {
        super(RESOLVE_REFERENCES, container, false);
        this.reCheck = reCheck;
        this.postResolving = postResolving;
    }

    /**
     * @return true to check again the references already resolved
     */
    public boolean doReCheck() {
        return reCheck;
    }

    /**
     * @return true for the post resolving pass
     */
    public boolean isPostResolving() {
        return postResolving;
    }

    /**
     * Creates the same event with a Module project as the container the references are resolved from.
     *
     * @param moduleProject the Module project
     * @return the new event
     */
    public ResolveReferencesEvent newSource(final ModuleProjectPropCnr moduleProject) {
        return new ResolveReferencesEvent(moduleProject, reCheck, postResolving);
    }
}
