package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * A Module project was renamed (event ID {@value GEvent#PROJECT_NAME}): the references holding the project name must
 * be updated.
 */
public class ProjectNameEvent extends GEvent {

    private final String oldName;
    private final String newName;

    /**
     * @param project the renamed project
     * @param oldName the previous project name
     * @param newName the new project name
     */
    public ProjectNameEvent(final GProp<?> project, final String oldName, final String newName) {
        super(PROJECT_NAME, project, false);
        this.oldName = oldName;
        this.newName = newName;
    }

    /**
     * @return the previous project name
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * @return the new project name
     */
    public String getNewName() {
        return newName;
    }

    @Override
    public String toString() {
        return "ProjectNameEvent[" + oldName + " -> " + newName + "]";
    }
}
