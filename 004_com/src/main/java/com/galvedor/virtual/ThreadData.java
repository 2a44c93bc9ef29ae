package com.galvedor.virtual;

import com.galvedor.Loggers;
import com.galvedor.SessionInfo;

/**
 * The data shared by the threads of a {@link VirtualThreadGroup}: the kind of the group, the session the threads work
 * for and the loggers they log with. The data of the current thread is given by
 * {@link VirtualThreadGroup#getCurrentThreadData()}.
 */
public class ThreadData {

    private final ThreadGroupType type;
    private final SessionInfo sessionInfo;
    private final Loggers loggers;

    /**
     * @param type the kind of thread group
     * @param sessionInfo the session of the threads, null if none
     * @param loggers the loggers of the threads, null for the default loggers
     */
    public ThreadData(final ThreadGroupType type, final SessionInfo sessionInfo, final Loggers loggers) {
        this.type = type;
        this.sessionInfo = sessionInfo;
        this.loggers = loggers;
    }

    /**
     * @return the session of the threads, null if none
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * @return the loggers of the threads, null for the default loggers
     */
    public Loggers getLoggers() {
        return loggers;
    }

    @Override
    public String toString() {
        return "ThreadData[" + type + ", session=" + sessionInfo + "]";
    }
}
