package com.galvedor.prop;

/**
 * Implementation of the Extends Framework: a container (the extender) inherits the children of another container
 * (the extended one) that it doesn't override. Created by {@link PropExtenderFactory}.
 */
public interface IPropExtender {

    /**
     * Starts extending.
     *
     * @param extendsName the reference name of the extended container
     * @param extended    the extended container
     * @param extender    the container that extends it
     * @return true if the extender is running
     * @throws PropException if the extended container can't be used
     */
    boolean initialize(String extendsName, PropCnr extended, PropCnr extender) throws PropException;

    /**
     * Stops extending and releases the containers.
     */
    void dispose();
}
