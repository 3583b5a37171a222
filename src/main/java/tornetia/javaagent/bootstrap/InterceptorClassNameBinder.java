/*
 * Supplies the value of any delegation parameter marked with InterceptorClassName by pushing a
 * string constant into the generated bytecode. Each binder instance holds one name, fixed at
 * construction, so every method bound through that instance receives the same name, whatever the
 * source or target method. This is how intercept learns which delegate class to load without
 * looking anything up at run time.
 */
package tornetia.javaagent.bootstrap;

import tornetia.net.bytebuddy.description.annotation.AnnotationDescription;
import tornetia.net.bytebuddy.description.method.MethodDescription;
import tornetia.net.bytebuddy.description.method.ParameterDescription;
import tornetia.net.bytebuddy.implementation.Implementation;
import tornetia.net.bytebuddy.implementation.bind.MethodDelegationBinder;
import tornetia.net.bytebuddy.implementation.bind.annotation.TargetMethodAnnotationDrivenBinder;
import tornetia.net.bytebuddy.implementation.bytecode.StackManipulation;
import tornetia.net.bytebuddy.implementation.bytecode.assign.Assigner;
import tornetia.net.bytebuddy.implementation.bytecode.constant.TextConstant;

public class InterceptorClassNameBinder implements TargetMethodAnnotationDrivenBinder.ParameterBinder<InterceptorClassName> {
    private final String interceptorClassName;

    public InterceptorClassNameBinder(String interceptorClassName) {
        this.interceptorClassName = interceptorClassName;
    }

    @Override
    public Class<InterceptorClassName> getHandledType() {
        return InterceptorClassName.class;
    }

    @Override
    public MethodDelegationBinder.ParameterBinding<?> bind(AnnotationDescription.Loadable<InterceptorClassName> annotation, MethodDescription source, ParameterDescription target, Implementation.Target implementationTarget, Assigner assigner, Assigner.Typing typing) {
        // The name is embedded as a bytecode constant at instrumentation time.
        StackManipulation stackManipulation = new TextConstant(interceptorClassName);
        if (!stackManipulation.isValid()) {
            // Illegal tells Byte Buddy that this parameter can't be bound, so the target method is
            // rejected for this source method.
            return MethodDelegationBinder.ParameterBinding.Illegal.INSTANCE;
        }
        return new MethodDelegationBinder.ParameterBinding.Anonymous(stackManipulation);
    }
}
