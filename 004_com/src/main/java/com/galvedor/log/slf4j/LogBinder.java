package com.galvedor.log.slf4j;

import com.galvedor.ILog;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * Binds SLF4J, the logging API of Jetty and other libraries, to {@link ILog}: the SLF4J levels ERROR, WARN, INFO,
 * DEBUG and TRACE map to SEVERE, WARNING, INFO, FINER and FINEST. The debug and trace logging of Jetty is only
 * enabled in Jetty debug mode ({@link #setJettyDebug(boolean)}).
 */
public final class LogBinder {

    private static final String JETTY_LOGGER_PREFIX = "org.eclipse.jetty";

    private static volatile boolean jettyDebug;

    private LogBinder() {
    }

    /**
     * Makes SLF4J use this binding, unless another provider is explicitly configured with the system property
     * <code>slf4j.provider</code>. Must be called before the first SLF4J logger is created.
     */
    public static void init() {
        if (System.getProperty("slf4j.provider") == null) {
            System.setProperty("slf4j.provider", Provider.class.getName());
        }
    }

    /**
     * Enables or disables the debug and trace logging of Jetty.
     *
     * @param debug true to enable
     */
    public static void setJettyDebug(final boolean debug) {
        jettyDebug = debug;
    }

    /** The SLF4J service provider of the binding */
    public static final class Provider implements SLF4JServiceProvider {

        private final IMarkerFactory markerFactory = new BasicMarkerFactory();
        private final MDCAdapter mdcAdapter = new BasicMDCAdapter();
        private final LoggerFactory loggerFactory = new LoggerFactory();

        /** Created by SLF4J */
        public Provider() {
        }

        @Override
        public ILoggerFactory getLoggerFactory() {
            return loggerFactory;
        }

        @Override
        public IMarkerFactory getMarkerFactory() {
            return markerFactory;
        }

        @Override
        public MDCAdapter getMDCAdapter() {
            return mdcAdapter;
        }

        @Override
        public String getRequestedApiVersion() {
            return "2.0.99";
        }

        @Override
        public void initialize() {
        }
    }

    /** Creates one logger per name */
    private static final class LoggerFactory implements ILoggerFactory {

        private final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<>();

        @Override
        public Logger getLogger(final String name) {
            return loggers.computeIfAbsent(name, ILogLogger::new);
        }
    }

    /** A logger writing to ILog */
    private static final class ILogLogger extends LegacyAbstractLogger {

        private static final long serialVersionUID = 1L;

        private final boolean jetty;

        ILogLogger(final String name) {
            this.name = name;
            this.jetty = name.startsWith(JETTY_LOGGER_PREFIX);
        }

        private static int severity(final Level level) {
            switch (level) {
            case ERROR:
                return ILog.SEVERE;
            case WARN:
                return ILog.WARNING;
            case INFO:
                return ILog.INFO;
            case DEBUG:
                return ILog.FINER;
            default:
                return ILog.FINEST;
            }
        }

        private boolean isEnabled(final Level level) {
            if (jetty && !jettyDebug && (level == Level.DEBUG || level == Level.TRACE)) {
                return false;
            }
            return severity(level) <= ILog.getLogLevel();
        }

        @Override
        public boolean isTraceEnabled() {
            return isEnabled(Level.TRACE);
        }

        @Override
        public boolean isDebugEnabled() {
            return isEnabled(Level.DEBUG);
        }

        @Override
        public boolean isInfoEnabled() {
            return isEnabled(Level.INFO);
        }

        @Override
        public boolean isWarnEnabled() {
            return isEnabled(Level.WARN);
        }

        @Override
        public boolean isErrorEnabled() {
            return isEnabled(Level.ERROR);
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(final Level level, final Marker marker, final String messagePattern, final Object[] arguments, final Throwable throwable) {
            if (!isEnabled(level)) {
                return;
            }
            final String message = MessageFormatter.basicArrayFormat(messagePattern, arguments);
            if (throwable != null) {
                ILog.log(severity(level), name, message, throwable);
            } else {
                ILog.log(severity(level), name, message);
            }
        }
    }
}
