package base;

import kotlin.jvm.internal.DefaultConstructorMarker;

import l6.q0_2;
import l6.w1_2;

public abstract class BaseScope extends w1_2 implements q0_2
{
    private BaseScope() {
    }

    /**
     * Subclasses must use this constructor. The marker value is ignored.
     */
    public BaseScope(final DefaultConstructorMarker marker) {
        this();
    }
}
