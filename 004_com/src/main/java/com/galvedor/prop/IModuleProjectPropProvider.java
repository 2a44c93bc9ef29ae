package com.galvedor.prop;

/**
 * Provides the Module project roots of an application for resolving references.
 */
public interface IModuleProjectPropProvider {

    /**
     * Gets the project name of an alias used in references.
     *
     * @param requester the property asking
     * @param alias     the alias
     * @return the project name, null if none
     */
    String getProjectName(GProp<?> requester, String alias);

    /**
     * Gets the root of a Module project.
     *
     * @param requester the property asking
     * @param rootName  the project name
     * @return the root, null if none
     */
    PropCnr getRootFromName(GProp<?> requester, String rootName);
}
