/*
 * Keeps one Let's Encrypt domain's certificate renewed. It reads the domain's settings and derives
 * a renewal time from the expiration date minus a configured number of days. A daemon Timer fires
 * at that time and then every RENEW_PERIOD milliseconds, and each tick starts at most one renewal
 * on a virtual thread. A renewal checks that the domain answers over plain HTTP, requests a
 * certificate challenge, handles changed terms of service, stores the new identity and reschedules
 * through processSettingsChanges. Disposing the server or the domain cancels the timer, and after
 * that processSettingsChanges does nothing.
 */
package com.galvedor.server.acme;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.PropException;
import com.galvedor.server.IServer;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LetsEncryptRenewal
{
    /**
     * Interval in milliseconds between timer firings after the first one; 1800000 ms is 30
     * minutes. It is public and not final, and it is read each time processSettingsChanges
     * schedules a renewal.
     */
    public static long RENEW_PERIOD = 1800000L;
    private final LetsEncryptDomain domain;
    private final ServerShell server;
    /**
     * Last seen settings, kept so processSettingsChanges can tell whether anything changed; all
     * start as null.
     */
    private String domainName, summary, termsUri;
    /**
     * Starts at 0, but the first processSettingsChanges call reschedules anyway because domainName
     * is still null then.
     */
    private int lastExpirationDayCount;
    private Date expirationDate;
    /**
     * Null while nothing is scheduled. A fresh Timer is created for each schedule because a
     * cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer renewTimer;
    private boolean disposed;
    /**
     * True while a renewal thread runs, so overlapping timer ticks do not start a second renewal.
     */
    private final AtomicBoolean renewing = new AtomicBoolean();

    LetsEncryptRenewal(ServerShell server, LetsEncryptDomain domain)
    {
        this.server = server;
        this.domain = domain;
        // disposeListener is already set here because field initializers run before the
        // constructor body.
        server.addDisposeListener(disposeListener);
        domain.addPropListener(event ->
        {
            // Only disposal is acted on; other property changes of the domain do not trigger
            // processSettingsChanges here.
            if (domain.isDisposed())
                dispose();
        });
        processSettingsChanges();
    }

    private final IServerDisposeListener disposeListener = new IServerDisposeListener()
    {
        @Override
        public void onDisposed(ServerShell sp)
        {
        }

        @Override
        public void onDispose(ServerShell sp)
        {
            dispose();
        }
    };

    private synchronized void dispose()
    {
        // The flag is never cleared, so every later processSettingsChanges call returns false
        // without creating a timer.
        disposed = true;
        cancelTimer();
    }

    /**
     * Returns false only when disposed or when nothing changed and a timer is still running;
     * otherwise it replaces the timer and returns true.
     */
    public synchronized boolean processSettingsChanges()
    {
        if (disposed)
            return false;
        boolean needRestart = false;
        String domainName = domain.getDomain();
        if (!domainName.equals(this.domainName))
        {
            this.domainName = domainName;
            needRestart = true;
        }
        String certificateDescription = domain.getDescription();
        // Example: domain "example.org" with description "main" gives "domain example.org, main";
        // a null description gives "domain example.org".
        String summary = "domain " + domainName + (certificateDescription != null ? (", " + certificateDescription) : "");
        if (!summary.equals(this.summary))
        {
            this.summary = summary;
            needRestart = true;
        }
        String tsUri = domain.getTermsOfServiceURI();
        // A null terms URI from the domain leaves the cached one as it is and forces no
        // reschedule.
        if (tsUri != null && !tsUri.equals(this.termsUri))
        {
            this.termsUri = tsUri;
            needRestart = true;
        }
        int expirationDayCount = domain.getExpirationDayCount();
        if (expirationDayCount != lastExpirationDayCount)
        {
            lastExpirationDayCount = expirationDayCount;
            cancelTimer();
            needRestart = true;
        }
        Date newExpirationDate = domain.getExpirationDate();
        // The running timer is kept only when nothing changed, an expiration date is known, a
        // timer exists and the date equals the cached one; a null expiration date always
        // reschedules.
        if (!needRestart && newExpirationDate != null && renewTimer != null && newExpirationDate.equals(expirationDate))
            return needRestart;
        expirationDate = newExpirationDate;
        cancelTimer();
        needRestart = true;
        Date newRenewal;
        if (newExpirationDate != null)
        {
            // Example: with expirationDayCount 30, renewal is 30 * 86400000 = 2592000000 ms (30
            // days) before expiry. If that moment has already passed, the Timer runs the task
            // immediately.
            newRenewal = new Date(newExpirationDate.getTime() - 86400000L * (long) expirationDayCount);
            ILog.INFO(getClass(), "Let's Encrypt certificate for domain \"" + domainName + "\" is scheduled for renewal on " + Utilities.formatDate(newRenewal).replace("  ", " at ") + " as it expires on " + Utilities.formatDate(expirationDate).replace("  ", " at "));
        } else
            newRenewal = new Date();
        scheduleRenewal(newRenewal, RENEW_PERIOD);
        return needRestart;
    }

    /**
     * index is the first firing time. The Timer is a daemon so it does not keep the JVM running on
     * its own.
     */
    private synchronized void scheduleRenewal(Date index, long period)
    {
        cancelTimer();
        renewTimer = new Timer(true);
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                startRenewal();
            }
        };
        renewTimer.scheduleAtFixedRate(task, index, period);
    }

    private synchronized void cancelTimer()
    {
        if (renewTimer != null)
        {
            renewTimer.cancel();
            renewTimer.purge();
            // A null field is what the other methods check to see whether a schedule exists.
            renewTimer = null;
        }
    }

    private void startRenewal()
    {
        // getAndSet returns the previous value, so only the tick that flips false to true starts a
        // thread; the others return at once.
        if (!renewing.getAndSet(true))
            VirtualThreads.getVirtualThreads().startThread(() ->
            {
                try
                {
                    performRenew();
                } catch (Throwable e)
                {
                    // Failures are only logged; the timer keeps firing, so the renewal is retried
                    // on the next tick.
                    ILog.SEVERE(getClass(), "Failed renewing Let's Encrypt certificate for domain \"" + domainName + "\"", e);
                } finally {
                    // Reset in finally so a failed renewal does not block later ones.
                    renewing.getAndSet(false);
                }
            }, "LetsEncryptRenewal-" + domainName,  3);
    }

    /**
     * Runs one renewal on the caller's thread, without the renewing guard used by startRenewal.
     */
    public boolean performRenew() throws Exception, IOException, URISyntaxException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, PropException
    {
        return renewCertificate(false);
    }

    /***
     * This method also accepts terms of service
     * @return the result of a repeated renewal when new terms of service were auto-accepted, otherwise false
     */
    private boolean renewCertificate(boolean alreadyRetried) throws Exception, IOException, URISyntaxException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, PropException
    {
        // modified says the server config must be saved; acceptedAgreement says a second pass is
        // needed.
        boolean modified = false, acceptedAgreement = false;
        // Called from startRenewal, this exception is logged and the renewal is retried on the
        // next tick.
        if (!server.getState().equals(IServer.State.STARTED))
            throw new IOException("Server is not yet started");
        Proxy proxy = null;
        URL url;
        // Reachability probe: the domain must answer on plain HTTP through the proxy the server
        // picks for that URL before any challenge is requested. The response body is never read,
        // and any failure is rethrown as an IOException.
        String testURL = "http://" + domainName + "/";
        try
        {
            URI testURI = new URI(testURL);
            url = testURI.toURL();
            proxy = server.getProxy(url);
            InputStream in = url.openConnection(proxy).getInputStream();
            if (in != null)
                in.close();
        } catch (MalformedURLException | URISyntaxException e)
        {
            throw new IOException("The URL " + testURL + " is not accessible", e);
        } catch (Exception e)
        {
            throw new IOException(proxy != null ? ("The URL " + testURL + " is not accessible through proxy " + proxy) : ("The URL " + testURL + " is not accessible"), e);
        }

        // Carries the cached terms URI into createCertificateChallenge and is read back afterwards
        // as the terms URI to compare.
        StringBuilder lastTermsUriOfServiceAgreementFromService = new StringBuilder();
        if (termsUri != null)
            lastTermsUriOfServiceAgreementFromService.append(termsUri);
        // One-element array passed to createCertificateChallenge as an out parameter.
        X509Certificate[] outArrayOfCertificates = new X509Certificate[1];
        String keyStorePassword = domain.getKeyStorePassword();
        // A null result means no new keystore was produced, so the identity and the schedule are
        // left alone.
        File ksfile = LetsEncrypt.createCertificateChallenge(server.getRootDirectory(), domainName, domain.getChallengeType(), lastTermsUriOfServiceAgreementFromService, null, keyStorePassword, outArrayOfCertificates);
        String s = lastTermsUriOfServiceAgreementFromService.toString();
        // On the retry pass or with auto-accept enabled, the new terms are accepted and cached.
        // Otherwise the domain is flagged as needing acceptance and termsUri stays unchanged, so
        // the warning is repeated on later renewals.
        if (!s.equals(termsUri))
            if (alreadyRetried || domain.isAutoAcceptTermsOfServiceEnabled())
            {
                // Only the first pass sets acceptedAgreement, so the retry cannot trigger a third
                // pass.
                if (!alreadyRetried)
                {
                    logTermsAutoAccepted(s);
                    acceptedAgreement = true;
                }
                termsUri = s;
                if (domain.acceptTermsOfService(s))
                    modified = true;
            } else
            {
                if (domain.setNeedToAcceptTermsOfServiceURI(s))
                    modified = true;
                warnTermsOfService(s);
            }
        if (ksfile != null)
        {
            if (domain.updateIdentity(ksfile, keyStorePassword))
                modified = true;
            // if expiration date changed, update schedule.
            cancelTimer();
            if (processSettingsChanges())
                modified = true;
        }
        // Config is saved once, after all changes from this pass.
        if (modified)
            server.saveServerConfig();
		/* If an auto-accept Terms of Service was performed,
		 * then request certificate again.
		 */
        return acceptedAgreement && renewCertificate(true);
    }

    private void warnTermsOfService(String s)
    {
        ILog.WARNING(getClass(), "Let's Encrypt requires a new Terms of Service agreement to be accepted for domain \"" + domainName + "\". Open ServerAdmin and accept the agreement, URI = " + s);
    }

    private void logTermsAutoAccepted(String s)
    {
        ILog.INFO(getClass(), "Let's Encrypt new Terms of Service agreement auto-accepted for domain \"" + domainName + "\", URI = " + s);
    }
}
