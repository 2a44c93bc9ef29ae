package com.galvedor.prop;

/**
 * The application owning a property tree, given to the properties when they are prepared (see
 * {@link PropCnr#prepare(IAppOwner)}).
 */
public interface IAppOwner {

    /**
     * @return the ID of the application
     */
    String getAppID();

    /**
     * @return the class loader common to the Module projects of the application
     */
    ClassLoader getCommonClassLoader();

    /**
     * Gets the file or Jar resource of a reference.
     *
     * @param reference the reference, e.g. <code>"module:/assets/a.png"</code>
     * @return the file or resource, null if not found
     */
    Object getFileOrResource(String reference);
}
