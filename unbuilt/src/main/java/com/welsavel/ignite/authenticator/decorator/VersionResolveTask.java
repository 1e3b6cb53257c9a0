/*
 * Reads the version of a connected service on whatever thread runs this task, parses the JSON
 * answer, stores the result on the component and then posts the callback to the shared handler.
 */
package com.welsavel.ignite.authenticator.decorator;

import com.welsavel.ignite.authenticator.entities.ServiceVersion;
import com.welsavel.ignite.authenticator.events.EventReporter;
import com.welsavel.ignite.authenticator.events.EventType;
import com.welsavel.ignite.authenticator.logger.IgniteLogger;
import com.welsavel.ignite.authenticator.parsers.ServiceVersionParser;
import com.welsavel.ignite.authenticator.utils.concurency.HandlerHolder;

import org.json.JSONObject;

public final class VersionResolveTask implements Runnable {
    public final IgniteAuthenticationComponent component;
    /**
     * Held as a Runnable, so the ResolveCallback passed in must itself be Runnable; it runs on the
     * handler's thread.
     */
    public final Runnable callback;

    public VersionResolveTask(IgniteAuthenticationComponent component, ResolveCallback callback) {
        this.component = component;
        this.callback = callback;
    }

    @Override
    public final void run() {
        IgniteAuthenticationComponent component = this.component;
        ServiceVersion version;
        // The labeled block lets a successful parse break out past the fallback; an exception from
        // the service call or the parsing is reported and logged, and control falls through to the
        // fallback.
        resolve: {
            if (component.isConnected()) {
                try {
                    String json = component.igniteService.version();
                    version = ServiceVersionParser.parse(new JSONObject(json));
                    break resolve;
                } catch (Exception e) {
                    EventReporter.reportError(EventType.ONE_DT_GENERAL_ERROR, e);
                    IgniteLogger.log("%s: resolveIgniteServiceVersion : unable to resolve version : %s",
                            new Object[]{"IgniteAuthenticationComponent", e.toString()});
                }
            }
            // Fallback when the service is not connected or its answer could not be read
            version = new ServiceVersion(false, "");
        }
        component.serviceVersion = version;
        // The callback is posted only after serviceVersion is set, so it reads the value just
        // stored.
        HandlerHolder.handler.post(this.callback);
    }
}
