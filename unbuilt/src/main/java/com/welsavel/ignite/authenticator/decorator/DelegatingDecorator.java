/*
 * Forwards each of its three queries straight to the delegate callback held by its ThreadPoster
 * superclass, passing the component and delegate to that superclass unchanged.
 */
package com.welsavel.ignite.authenticator.decorator;

import com.fyber.inneractive.sdk.ignite.IgniteCallback;

public final class DelegatingDecorator extends ThreadPoster {
    public DelegatingDecorator(IgniteAuthenticationComponent component, IgniteCallback delegate) {
        super(component, delegate);
    }

    @Override
    public final String queryValue() {
        return this.delegate.queryValue();
    }

    @Override
    public final String queryDetails() {
        return this.delegate.queryDetails();
    }

    @Override
    public final boolean queryFlag() {
        return this.delegate.queryFlag();
    }
}
