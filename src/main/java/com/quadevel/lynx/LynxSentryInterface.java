/*
 * Reports to Sentry from native code. initialize sets up the Android SDK with a DSN, release and
 * environment, using the context that LynxActivity stores in onCreate, so it needs that to have
 * run. Messages are sent with a mapped level, and native stack text is wrapped in a Java
 * exception.
 */
package com.quadevel.lynx;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;

public class LynxSentryInterface
{
    public static void initialize(String dsn, String release, String environment)
    {
        SentryAndroid.init(LynxActivity.getContext(), options -> {
            options.setDsn(dsn);

            options.setRelease(release);

            options.setEnvironment(environment);
        });
    }

    /**
     * Maps 0 to 4 to DEBUG, INFO, WARNING, ERROR and FATAL; any other value, such as 7 or -1,
     * falls back to ERROR.
     */
    public static SentryLevel toSentryLevel(int level)
    {
        if(level == 0)
            return SentryLevel.DEBUG;
        if(level == 1)
            return SentryLevel.INFO;
        if(level == 2)
            return SentryLevel.WARNING;
        if(level == 3)
            return SentryLevel.ERROR;
        if(level == 4)
            return SentryLevel.FATAL;
        return SentryLevel.ERROR;
    }

    public static void sendExceptionStack(String message, String stack)
    {
        try
        {
            // Throws and catches at once so the text is captured as an exception; an empty part is
            // dropped, for example message x with an empty stack gives exception text x.
            if("".equals(message))
                throw new Exception(stack);
            if("".equals(stack))
                throw new Exception(message);
            throw new Exception(message + ": " + stack);
        }
        catch (Exception e)
        {
            Sentry.captureException(e);
        }
    }

    public static void sendMessage(String message, int level)
    {
        Sentry.captureMessage(message, toSentryLevel(level));
    }
}
