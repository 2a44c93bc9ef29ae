package com.galvedor.app.builder;

/**
 * An operation that adds one entry (a file or a directory) to the application jar built by the
 * <code>ApplicationDistributor</code>.
 * 
 */
public interface IOperation {
}
