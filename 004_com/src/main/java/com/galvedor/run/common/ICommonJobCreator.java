package com.galvedor.run.common;

import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;

/**
 * Creates the {@link ICommonJobs} that run the steps of a build (downloads, archive extraction, external
 * processes). A local build creates plain {@link CommonJobs}; a remote build creates jobs whose output is sent
 * to the client that ordered the build.
 */
@FunctionalInterface
public interface ICommonJobCreator {

    /**
     * Creates a new job.
     *
     * @param monitor The progress monitor of the job
     * @param out     The adapter that receives the output of the job
     * @param verbose true to print what the job does
     * @return The new job
     */
    ICommonJobs createNewJob(IPropProgressMonitor monitor, IPrintAdapter out, boolean verbose);

}
