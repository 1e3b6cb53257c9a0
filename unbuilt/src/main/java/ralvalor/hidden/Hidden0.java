/*
 * Declares one native static method taking a caller class; both annotations keep its frame out of
 * ordinary stack traces.
 */
package ralvalor.hidden;

import java.lang.invoke.LambdaForm$Hidden;

import jdk.internal.vm.annotation.Hidden;

public class Hidden0 {
    @Hidden @LambdaForm$Hidden
    public native static void special_clinit_0_230(Class<?> callerClass);
}
