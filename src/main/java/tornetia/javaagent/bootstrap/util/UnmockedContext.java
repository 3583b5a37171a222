/*
 * Sets and tests the do-not-mock flag in the Context.
 */
package tornetia.javaagent.bootstrap.util;

import tornetia.io.opentelemetry.context.Context;

public class UnmockedContext {
    /**
     * Returns a new context that must be made current before isUnmockedContext can see the flag.
     */
    public static Context createUnmockedContext() {
        return Context.current().with(StringConstantsUtils.HT_DO_NOT_MOCK, "yes");
    }

    public static boolean isUnmockedContext(){
        return "yes".equals(Context.current().get(StringConstantsUtils.HT_DO_NOT_MOCK));
    }
}
