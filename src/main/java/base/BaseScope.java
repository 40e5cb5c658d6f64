/*
 * Abstract main-thread coroutine dispatcher that also supports delays, constructible only through
 * its marker-taking public constructor.
 */
package base;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class BaseScope extends MainCoroutineDispatcher implements Delay
{
    private BaseScope() {
    }

    public BaseScope(final DefaultConstructorMarker marker) {
        this();
    }
}
